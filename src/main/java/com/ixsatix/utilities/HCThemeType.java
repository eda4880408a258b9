/*
 * Eight named constants with no fields, constructors or methods.
 */
package com.ixsatix.utilities;

public enum HCThemeType {
	WhiteSheet,
	BlueVelvet,
	BlueGrade,
	RedAscent,
	GreenFelt,
	BlackIndustrial,
	Rusty,
	Steel
}
