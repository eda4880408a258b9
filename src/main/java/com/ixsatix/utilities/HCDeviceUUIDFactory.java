package com.ixsatix.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this installation sends to the server as its device. It is a random UUID made on first
 * use and kept in its own SharedPreferences file, so it stays the same until the app's data is
 * cleared. HCSettings must not be used here: it asks for this id while it is being created.
 */
public class HCDeviceUUIDFactory {

  private static final String PREFS_FILE = "hcDeviceUUIDPrefs";
  private static final String PREFS_DEVICE_UUID = "kDeviceUUID";

  private final UUID uuid;

  public HCDeviceUUIDFactory(Context context) {
    synchronized (HCDeviceUUIDFactory.class) {
      SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      String stored = preferences.getString(PREFS_DEVICE_UUID, null);
      if (stored != null) {
        uuid = UUID.fromString(stored);
      } else {
        uuid = UUID.randomUUID();
        preferences.edit().putString(PREFS_DEVICE_UUID, uuid.toString()).commit();
      }
    }
  }

  /** For example "0f8fad5b-d9cb-469f-a165-70867728950e". */
  public String getDeviceUUIDString() {
    return uuid.toString();
  }
}
