/*
 * Subclasses the AWS SDK's S3 client, passing each constructor's arguments straight to the
 * matching superclass constructor. listMultipartUploads is overridden but only delegates to the
 * superclass.
 */
package com.ixsatix.api;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.MultipartUploadListing;

public class HCAmazonS3Client extends AmazonS3Client implements AmazonS3 {

    /**
     * The no-argument form leaves credential lookup to the SDK superclass.
     */
    public HCAmazonS3Client() {
        super();
    }

    public HCAmazonS3Client(AWSCredentials awsCredentials) {
        super(awsCredentials);
    }

    public HCAmazonS3Client(AWSCredentials awsCredentials, ClientConfiguration clientConfiguration) {
        super(awsCredentials, clientConfiguration);
    }

    /**
     * Return all uploads in progress
     */
    @Override
    public MultipartUploadListing listMultipartUploads(ListMultipartUploadsRequest request) {
        return super.listMultipartUploads(request);
    }
}
