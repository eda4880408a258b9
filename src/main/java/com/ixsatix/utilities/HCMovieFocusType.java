/*
 * Four named constants, declared with no fields, constructors or methods.
 */
package com.ixsatix.utilities;

public enum HCMovieFocusType {
	Balanced,
	People,
	Action,
	Voice
}
