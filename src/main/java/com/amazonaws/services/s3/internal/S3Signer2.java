package com.amazonaws.services.s3.internal;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AbstractAWSSigner;
import com.amazonaws.services.s3.SignInfo;
import com.ixsatix.s3.SigningManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Request signer for signing Amazon S3 requests using the S3 AWS signer
 * protocol.
 */
public class S3Signer2 extends AbstractAWSSigner {

    /**
     * Shared logger for client reporting
     */
    private static final Log log = LogFactory.getLog(S3Signer.class);

    /**
     * The HTTP verb (GET, PUT, HEAD, DELETE) the request to be signed is
     * using.
     */
    private final String httpVerb;

    /**
     * The resource path being requested in the request to be signed.
     */
    private final String resourcePath;

    /**
     * Constructs a new AWS S3 request signer that will calculate the signature
     * over the given parameters.
     *
     * @param httpVerb
     *            The HTTP verb (GET, POST, PUT, etc) for the request to be
     *            signed.
     * @param resourcePath
     *            The resource path being requested in the request to be signed.
     */
    public S3Signer2(String httpVerb, String resourcePath) {
        this.httpVerb = httpVerb;
        this.resourcePath = resourcePath;

        // The fields are assigned before this check. Only null is rejected; an empty path is
        // accepted.
        if (resourcePath == null)
            throw new IllegalArgumentException(
                    "Parameter resourcePath is empty");
    }

    /**
     * With null credentials the request is left as it is, with no Date or Authorization header
     * added.
     */
    @Override
    public void sign(Request<?> request, AWSCredentials credentials)
            throws AmazonClientException {
        if (credentials == null) {
            log.debug("Canonical string will not be signed, as no AWS Secret Key was provided");
            return;
        }

        // A Date header must be present before the canonical string is built. It is swapped
        // afterwards for the time the signer reports.
        request.addHeader("Date", "<time>");

        String canonicalString = RestUtils.makeS3CanonicalString(httpVerb,
                resourcePath, request, null);
        System.out.println("canonical = " + canonicalString);

        log.debug("Calculated string to sign:\n\"" + canonicalString + "\"");

        // The returned SignInfo must carry a sign time, so it has to be built with the
        // three-argument constructor.
        SignInfo signature = SigningManager.getInstance().signCannonicalString(canonicalString);
        request.getHeaders().remove("Date");
        request.addHeader("Date",  ServiceUtils.formatRfc822Date(signature.getSignTime()));
        // The header takes the form "AWS <accessKey>:<signature>".
        request.addHeader("Authorization", "AWS " + signature.getAccessKey() + ":" + signature.getSignsignature());
    }
}
