/*
 * Holds a shared message string for when no internet connection exists.
 */
package com.ixsatix.utilities;

public class HCCustomErros
{
	public final static String NO_INTERNET = "No internet connectivity available.";
}
