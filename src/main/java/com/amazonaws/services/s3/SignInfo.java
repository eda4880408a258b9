/*
 * Holds the result of signing: an access key, a signature string and an optional signing time.
 * Only the key and the signature have setters, so the time is fixed at construction.
 */
package com.amazonaws.services.s3;

import java.util.Date;

public class SignInfo {
    private String accessKey;
    private String signsignature;
    private Date signTime;

    /**
     * Leaves signTime null, so getSignTime returns null for objects built with this constructor.
     */
    public SignInfo(String accessKey, String signsignature) {
        this.accessKey = accessKey;
        this.signsignature = signsignature;
    }

    public SignInfo(String accessKey, String signsignature, Date signTime) {
        this.accessKey = accessKey;
        this.signsignature = signsignature;
        this.signTime = signTime;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSignsignature() {
        return signsignature;
    }

    public void setSignsignature(String signsignature) {
        this.signsignature = signsignature;
    }

    public Date getSignTime() {
        return signTime;
    }
}
