/*
 * Two named constants with no fields, constructors or methods.
 */
package com.ixsatix.utilities;

public enum HCUploadType {
	Movie,
	Clip
}
