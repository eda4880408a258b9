/*
 * Storage choice: HCMediaReader queries the internal MediaStore URIs for Internal and the external
 * ones otherwise.
 */
package com.ixsatix.utilities;

public enum HCPhoneStorage {
	Internal,
	External
}
