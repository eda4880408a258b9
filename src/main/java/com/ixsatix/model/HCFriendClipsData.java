/*
 * Adds a clip count to a friend record. The copying constructor takes the id, name, type and both
 * flags from another record, and leaves thumbURL to be rebuilt lazily.
 */
package com.ixsatix.model;

public class HCFriendClipsData extends HCFriendData {

	private int clipsCount;

	
	public int getClipsCount() {
		return clipsCount;
	}

	public void setClipsCount(int clipsCount) {
		this.clipsCount = clipsCount;
	}

	public HCFriendClipsData() {
		super();
	}
	
	
	public HCFriendClipsData(HCFriendData data, int clipsCount) {
		super.setID(data.getID());
		super.setName(data.getName());
		super.setType(data.getType());
		super.setHCFriend(data.isHCFriend());
		super.setBlocked(data.isBlocked());
		this.clipsCount = clipsCount;
	}
	
}
