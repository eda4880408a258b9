package com.ixsatix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsatix.model.HCFriendData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The friends list that the friends screen's sync stores: a new list replaces the stored one, which
 * no job test reaches (their syncs only ever add friends).
 */
@RunWith(RobolectricTestRunner.class)
public class HCDataBaseTest {

	@After
	public void close() {
		HCDataBase.getInstance().closeDataBase();
	}

	private static HCFriendData friend(String id, String name) {
		HCFriendData friend = new HCFriendData();
		friend.setID(id);
		friend.setName(name);
		friend.setType(HCFriendData.FriendType.values()[0]);
		return friend;
	}

	@Test
	public void aNewFriendsListReplacesTheStoredOne() {
		HCDataBase db = HCDataBase.getInstance();
		db.openDataBase(RuntimeEnvironment.getApplication());
		ArrayList<HCFriendData> friends = new ArrayList<HCFriendData>();
		friends.add(friend("11", "Ann Lee"));
		friends.add(friend("12", "Bob Ray"));
		db.setFriends(friends);
		assertEquals("Ann Lee", db.getFriendByID("11").getName());

		friends.remove(0);
		db.setFriends(friends);
		assertNull(db.getFriendByID("11"));
		assertEquals("Bob Ray", db.getFriendByID("12").getName());
	}
}
