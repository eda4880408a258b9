/*
 * Plain data holder for one license option's terms, region, rate and type id.
 */
package com.ixsatix.rumblefish.models;

public class HCLicenseData {
	public String licenseType;
	public String rights;
	public String term;
	public String region;
	public String rateString;
	public int licenseTypeID;
}
