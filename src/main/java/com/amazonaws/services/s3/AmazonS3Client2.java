package com.amazonaws.services.s3;

import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.Signer;
import com.amazonaws.services.s3.internal.S3Signer2;
import com.amazonaws.services.s3.internal.ServiceUtils;

/**
 * S3 client whose requests are signed by the app server (S3Signer2 through SigningManager), so
 * no secret key is kept on the device and the credentials passed in only have to be non-null.
 */
public class AmazonS3Client2 extends AmazonS3Client {

    /**
     * The S3 service the uploads go to.
     */
    private static final String S3_ENDPOINT = "s3.amazonaws.com";

    public AmazonS3Client2(AWSCredentials awsCredentials) {
        super(awsCredentials);
        setEndpoint(S3_ENDPOINT);
    }

    /**
     * Signs over the same resource as the stock signer: "/bucket/key" with the key URL-encoded.
     */
    @Override
    protected Signer createSigner(Request<?> request, String bucketName, String key) {
        String resourcePath = "/" + ((bucketName != null) ? bucketName + "/" : "")
                + ((key != null) ? ServiceUtils.urlEncode(key) : "");
        return new S3Signer2(request.getHttpMethod().toString(), resourcePath);
    }
}
