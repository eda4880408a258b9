/*
 * Gives the two directions, reverse or forward, in which media filters order results.
 */
package com.ixsatix.utilities;

public enum HCMediaFilterOrder
{
	Reverse,
	Forward;
}
