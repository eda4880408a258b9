/*
 * Four named constants with no fields, constructors or methods of their own.
 */
package com.ixsatix.utilities;

public enum HCMovieOrientationType {
	NotDetected,
	Portrait,
	Landscape,
	Both
}
