package com.ixsatix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatix.model.HCFriendData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HCDataBaseTest {

	@After
	public void close() {
		HCDataBase.getInstance().closeDataBase();
	}

	private static HCFriendData friend(String id, String name, boolean hcFriend, boolean blocked) {
		HCFriendData friend = new HCFriendData();
		friend.setID(id);
		friend.setName(name);
		friend.setHCFriend(hcFriend);
		friend.setBlocked(blocked);
		friend.setType(HCFriendData.FriendType.values()[0]);
		return friend;
	}

	@Test
	public void opensTablesAndReadsBackStoredFriends() {
		HCDataBase db = HCDataBase.getInstance();
		assertTrue(db.openDataBase(RuntimeEnvironment.getApplication()));
		assertTrue(HCDataBase.isDBOpen());

		ArrayList<HCFriendData> friends = new ArrayList<HCFriendData>();
		friends.add(friend("11", "Ann Lee", true, false));
		friends.add(friend("12", "Bob Ray", true, true));
		friends.add(friend("13", "Cy Dee", false, false));
		db.setFriends(friends);

		assertEquals("Ann Lee", db.getFriendByID("11").getName());
		assertEquals(3, db.getFriends(false, false).size());
		assertEquals(1, db.getFriends(true, true).size());
		assertTrue(db.getBlockedFriends().contains("12"));

		// A new list replaces the stored one.
		friends.remove(0);
		db.setFriends(friends);
		assertNull(db.getFriendByID("11"));
	}
}
