/*
 * Five named constants; their ordinal order follows the declaration, Bronze first.
 */
package com.ixsatix.utilities;

public enum HCSubscriptionLevel {
	Bronze,
	Silver,
	Gold,
	Platinum,
	Diamond
}
