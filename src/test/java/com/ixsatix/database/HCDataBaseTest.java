/*
 * Stores a friends list and a photo through the store returned by HCDataBase.getInstance() and
 * reads them back. Each test opens the store on the Robolectric application itself, and close()
 * shuts it after every test.
 */
package com.ixsatix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsatix.model.HCFriendData;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.MediaType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Rules of the store that no job test reaches: the friends list that the friends screen's sync
 * stores (their syncs only ever add friends), and a photo stored from a media file.
 */
@RunWith(RobolectricTestRunner.class)
public class HCDataBaseTest {

	/**
	 * Each test calls openDataBase on its own, so closing here after every test keeps one test's
	 * open store from carrying into the next.
	 */
	@After
	public void close() {
		HCDataBase.getInstance().closeDataBase();
	}

	private static HCFriendData friend(String id, String name) {
		HCFriendData friend = new HCFriendData();
		friend.setID(id);
		friend.setName(name);
		// Takes the first declared FriendType whatever it is; only a valid type is needed here.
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
		// Two friends, ids "11" and "12", are stored.
		db.setFriends(friends);
		assertEquals("Ann Lee", db.getFriendByID("11").getName());

		// Removing index 0 drops id "11", so storing the shortened list must delete that friend
		// rather than merge it with the stored one.
		friends.remove(0);
		db.setFriends(friends);
		assertNull(db.getFriendByID("11"));
		assertEquals("Bob Ray", db.getFriendByID("12").getName());
	}

	@Test
	public void aPhotoStoredFromAMediaFileKeepsItsAngle() {
		HCDataBase db = HCDataBase.getInstance();
		db.openDataBase(RuntimeEnvironment.getApplication());
		HCLocalMediaFile photo = new HCLocalMediaFile();
		photo.setMediaType(MediaType.Image);
		photo.setFilePath("/sdcard/DCIM/beach.jpg");
		photo.setDateTaken(Calendar.getInstance());
		photo.setDateAdded(Calendar.getInstance());
		photo.setVideoWidth(640);
		photo.setVideoHeight(480);
		// An angle of 90 is distinct from a default 0, so the read-back proves the angle was kept.
		photo.setImageAngle(90);
		db.addNewFilteredFile(photo);

		// get(0) expects the stored photo to be the first filtered file in the list.
		assertEquals(90, db.getAllFilteredFiles().get(0).getImageAngle());
	}
}
