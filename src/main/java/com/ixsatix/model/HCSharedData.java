/*
 * Records which destinations a media item was shared to as bits in one int mask, along with a
 * description, a file hash id and the server uuid the data belongs to. Each constant is a distinct
 * power of two, so a setter sets or clears only its own bit and leaves the rest untouched.
 */
package com.ixsatix.model;

public class HCSharedData {

	/**
	 * The bit values are not in declaration order but never overlap; HASBEENSHARED is bit 15, well
	 * above the destination bits.
	 */
	public final static int FACEBOOK = 1;
	public final static int YOUTUBE = 2;
	public final static int HC_FEED = 4;
	public final static int HC_CLIPS = 64;
	public final static int EMAIL = 8;
	public final static int TWITTER = 16;
	public final static int SMS = 32;
	public final static int MIXI = 128;
	public final static int NICONICO = 256;
	public final static int HASBEENSHARED = 32768;
	
	/**
	 * Holds every flag at once, e.g. flags 1 and 8 together give 9; setSharedMask replaces all
	 * bits in one step.
	 */
	private int sharedMask;
	
	private String description;
	private int fileHashID;
	/**
	 * Set from the server uuid when sharing data is merged from a JSON record.
	 */
	private String hcUUID;
	
	public int getFileHashID() {
		return fileHashID;
	}
	public void setFileHashID(int fileHashID) {
		this.fileHashID = fileHashID;
	}
	
	public String getHcUUID() {
		return hcUUID;
	}
	public void setHcUUID(String hcUUID) {
		this.hcUUID = hcUUID;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSharedOnFacebook() {
		return (sharedMask&FACEBOOK) != 0;
	}
	public void setSharedOnFacebook(boolean isSharedOnFacebook) {
		// Setting ORs the bit in and clearing ANDs with its complement, so a mask of 9 cleared for
		// bit 1 becomes 8.
		if(isSharedOnFacebook)
			sharedMask|=FACEBOOK;
		else
			sharedMask&=~FACEBOOK;
	}
	
	public boolean isSharedOnYouTube() {
		return (sharedMask&YOUTUBE) != 0;
	}
	public void setSharedOnYouTube(boolean isSharedOnYouTube) {
		if(isSharedOnYouTube)
			sharedMask|=YOUTUBE;
		else
			sharedMask&=~YOUTUBE;
	}
	
	public boolean isSharedOnHighlightCamFeed() {
		return (sharedMask&HC_FEED) != 0;
	}
	public void setSharedOnHighlightCamFeed(boolean isSharedOnHighlightCamFeed) {
		if(isSharedOnHighlightCamFeed)
			sharedMask|=HC_FEED;
		else
			sharedMask&=~HC_FEED;
	}
	
	public boolean isSharedOnHighlightCamClips() {
		return (sharedMask&HC_CLIPS) != 0;
	}
	public void setSharedOnHighlightCamClips(boolean isSharedOnHighlightCamClips) {
		if(isSharedOnHighlightCamClips)
			sharedMask|=HC_CLIPS;
		else
			sharedMask&=~HC_CLIPS;
	}
	
	public boolean isSharedOnEmail() {
		return (sharedMask&EMAIL) != 0;
	}
	public void setSharedOnEmail(boolean isSharedOnEmail) {
		if(isSharedOnEmail)
			sharedMask|=EMAIL;
		else
			sharedMask&=~EMAIL;
	}
	
	public boolean hasBeenShared() {
		return (sharedMask&HASBEENSHARED) != 0;
	}
	public void setHasBeenShared(boolean hasBeenShared) {
		if(hasBeenShared)
			sharedMask|=HASBEENSHARED;
		else
			sharedMask&=~HASBEENSHARED;
	}
	
	public boolean isSharedOnTwitter() {
		return (sharedMask&TWITTER) != 0;
	}
	public void setSharedOnTwitter(boolean isSharedOnTwitter) {
		if(isSharedOnTwitter)
			sharedMask|=TWITTER;
		else
			sharedMask&=~TWITTER;
	}
	
	public boolean isSharedOnSMS() {
		return (sharedMask&SMS) != 0;
	}
	public void setSharedOnSMS(boolean isSharedOnSMS) {
		if(isSharedOnSMS)
			sharedMask|=SMS;
		else
			sharedMask&=~SMS;
	}
	
	public boolean isSharedOnMixi() {
		return (sharedMask&MIXI) != 0;
	}
	public void setSharedOnMixi(boolean sharedOnMixi) {
		if(sharedOnMixi)
			sharedMask|=MIXI;
		else
			sharedMask&=~MIXI;
	}
	
	public boolean isSharedOnNicoNico() {
		return (sharedMask&NICONICO) != 0;
	}
	public void setSharedOnNicoNico(boolean sharedOnNico) {
		if(sharedOnNico)
			sharedMask|=NICONICO;
		else
			sharedMask&=~NICONICO;
	}
	
	/**
	 * True when any bit is set and the mask is positive, so the HASBEENSHARED bit alone counts; a
	 * mask with the sign bit set through setSharedMask reads as not shared.
	 */
	public boolean isShared(){
		return sharedMask > 0;
	}
	
	public int getSharedMask() {
		return sharedMask;
	}
	public void setSharedMask(int sharedMask) {
		this.sharedMask = sharedMask;
	}
	
}
