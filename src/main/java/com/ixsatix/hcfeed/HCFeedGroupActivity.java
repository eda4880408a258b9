/*
 * Hosts the feed screens as an activity group and starts HCFeedActivity under the tag
 * "feedActivity" when created.
 */
package com.ixsatix.hcfeed;

import android.os.Bundle;

import com.ixsatix.HCActivityGroupTemplate;

public class HCFeedGroupActivity 
extends HCActivityGroupTemplate
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		startActivity(HCFeedActivity.class, "feedActivity", false);
	}
}
