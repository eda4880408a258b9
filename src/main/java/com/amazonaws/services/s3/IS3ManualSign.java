/*
 * Contract that turns a caller-built canonical string into a SignInfo signature.
 */
package com.amazonaws.services.s3;

public interface IS3ManualSign {

    SignInfo signCannonicalString(String canonicalString);
}
