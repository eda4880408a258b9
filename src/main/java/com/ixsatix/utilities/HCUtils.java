package com.ixsatix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.InputFilter;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.FeedbackActivity;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.ixsatix.HCMediaFilesWatcher;
import com.ixsatix.R;
import com.ixsatix.database.HCDataBase;
import com.ixsatix.model.HCLocalMediaFile;
import com.ixsatix.model.HCServerMediaFile;
import com.ixsatix.model.MediaFile;
import com.ixsatix.model.MediaType;
import com.sylelix.ffmpeg.EncoderFFMPEG;
import com.sylelix.ffmpeg.VideoAffineTransform;

import org.example.android.oauth.OAuthToken;
import org.example.android.oauth.OAuthTokenStore;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: dialogs and theming, text and dates, device and network
 * state, the app's folders on external storage, and media file facts (type, rotation,
 * orientation, durations).
 */
public final class HCUtils {

  private static final String TAG = "HCUtils";

  /** Filter dates are stored and shown in this form; getDatefromString reads it back. */
  private static final String DATE_PATTERN = "MM-dd-yyyy";
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  /** The app's own folder on external storage; caches and temp files live below it. */
  private static final String APP_FOLDER = "Android/data/com.ixsatix/files/";

  private static final String[] FACEBOOK_PERMISSIONS = {"publish_stream", "offline_access"};

  /** Seconds an image or title card lasts in a movie, as HCTitleText's fixed duration. */
  private static final int STILL_SECONDS = 4;
  /** The recommended length takes at most this many seconds from each clip. */
  private static final int HIGHLIGHT_SECONDS_PER_CLIP = 10;
  /** The shortest movie still shows every item for this many seconds. */
  private static final int MIN_SECONDS_PER_ITEM = 1;
  /** Balanced scales down to 480 pixels wide and Performance to 360, see UploadTask. */
  private static final int BALANCED_MAX_WIDTH = 480;
  private static final int PERFORMANCE_MAX_WIDTH = 360;
  /** Free space a download must leave on the card. */
  private static final long STORAGE_RESERVE_BYTES = 50L * 1024 * 1024;

  private static final String[] VIDEO_EXTENSIONS = {
    "mp4", "m4v", "3gp", "3g2", "mov", "avi", "mkv", "webm", "wmv", "mpg", "mpeg", "flv"};
  private static final String[] MPEG4_EXTENSIONS = {"mp4", "m4v", "3gp", "3g2", "mov"};
  private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

  /** String ids of the theme names, in HCThemeType order. */
  private static final int[] THEME_NAMES = {
    R.string.theme_white, R.string.theme_blue_velvet, R.string.theme_blue_grate,
    R.string.theme_red_ascent, R.string.theme_green_felt, R.string.theme_black_industrial,
    R.string.theme_rusty, R.string.theme_steel};

  private HCUtils() {
  }

  //**************************************************************************** DIALOGS AND UI

  /**
   * An alert with a single OK button, not yet shown. A null title leaves the title bar out. A
   * given handler receives message 1 when OK is pressed.
   */
  public static AlertDialog getAlertDialog(Context context, CharSequence title, CharSequence message,
      Handler handler) {
    AlertDialog dialog = new AlertDialog.Builder(context).create();
    if (title != null) {
      dialog.setTitle(title);
    }
    dialog.setMessage(message);
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok),
        handler != null ? Message.obtain(handler, 1) : null);
    return dialog;
  }

  /** The same alert from string resources; a title id of 0 means no title. */
  public static AlertDialog getAlertDialog(Context context, int titleResId, int messageResId) {
    CharSequence title = titleResId != 0 ? context.getText(titleResId) : null;
    return getAlertDialog(context, title, context.getText(messageResId), null);
  }

  /** A question with two buttons. Each Runnable, when not null, runs when its button is pressed. */
  public static AlertDialog getAlertDialog(Context context, int titleResId, int messageResId,
      int positiveLabelResId, int negativeLabelResId, Runnable onPositive, Runnable onNegative) {
    AlertDialog dialog = new AlertDialog.Builder(context).create();
    if (titleResId != 0) {
      dialog.setTitle(context.getText(titleResId));
    }
    dialog.setMessage(context.getText(messageResId));
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(positiveLabelResId),
        runOnClick(onPositive));
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(negativeLabelResId),
        runOnClick(onNegative));
    return dialog;
  }

  private static DialogInterface.OnClickListener runOnClick(final Runnable action) {
    return new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        if (action != null) {
          action.run();
        }
      }
    };
  }

  public static void showToast(Context context, String text, int duration) {
    Toast.makeText(context, text, duration).show();
  }

  /**
   * Logs in to Facebook the way HCFacebookLoginActivity does. On success the token, name and id
   * are stored in HCSettings and onSuccess runs on the UI thread. The "me" request runs on a
   * worker thread.
   */
  public static void showFacebookLoginDialog(final Activity activity, final Runnable onSuccess) {
    final Facebook facebook = Util.getFacebookClient();
    String applicationId = HCSettings.getInstance(activity).getFacebookApplicationId();
    facebook.authorize(activity, applicationId, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
      public void onComplete(Bundle values) {
        // As in HCFacebookLoginActivity, an empty result or one with a post_id is no login.
        if (values.isEmpty() || values.containsKey("post_id")) {
          return;
        }
        new Thread(new Runnable() {
          public void run() {
            storeFacebookLogin(activity, facebook, onSuccess);
          }
        }).start();
      }

      public void onFacebookError(FacebookError e) {
      }

      public void onError(DialogError e) {
      }

      public void onCancel() {
      }
    });
  }

  private static void storeFacebookLogin(final Activity activity, Facebook facebook, Runnable onSuccess) {
    try {
      JSONObject me = new JSONObject(facebook.request("me"));
      String facebookName = me.getString("name");
      String facebookID = me.getString("id");
      HCSettings settings = HCSettings.getInstance(activity);
      settings.setFacebookAccessToken(facebook.getAccessToken());
      settings.setFacebookName(facebookName);
      settings.setFacebookID(facebookID);
      updateCrittercismUserName(activity);
      if (onSuccess != null) {
        activity.runOnUiThread(onSuccess);
      }
    } catch (Exception e) {
      Log.w(TAG, "Facebook profile request failed", e);
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Toast.makeText(activity, R.string.you_are_not_logged_in_to_facebook, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * WhiteSheet has a light background, so its labels are dark grey without shadow. The other
   * themes are dark and get white labels with a black shadow.
   */
  public static void applyThemeToTextViews(HCThemeType theme, TextView... views) {
    boolean lightTheme = HCThemeType.WhiteSheet.equals(theme);
    for (TextView view : views) {
      if (lightTheme) {
        view.setTextColor(Color.DKGRAY);
        view.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
      } else {
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(1, 1, 1, Color.BLACK);
      }
    }
  }

  public static String getThemeNameForType(HCThemeType theme, Context context) {
    return context.getString(THEME_NAMES[theme.ordinal()]);
  }

  /** Adds a length limit to the filters the field already has. */
  public static void setMaxCharsToEditText(EditText editText, int maxChars) {
    InputFilter[] current = editText.getFilters();
    InputFilter[] filters = Arrays.copyOf(current, current.length + 1);
    filters[current.length] = new InputFilter.LengthFilter(maxChars);
    editText.setFilters(filters);
  }

  /**
   * A blank row (R.layout.empty_list) after the data rows that fills what those rows leave of the
   * list height, as FeedInlineListAdapter does for the feed. Every row before it is taken to be
   * cellHeight high. At position 0 there are no rows and the spacer collapses.
   */
  public static View getEmptyView(Context context, int position, ViewGroup parent, int cellHeight) {
    View result = LayoutInflater.from(context).inflate(R.layout.empty_list, parent, false);
    View spacer = result.findViewById(R.id.lt_empty);
    ViewGroup.LayoutParams params = spacer.getLayoutParams();
    int height = 0;
    if (position > 0) {
      int divider = parent instanceof ListView ? ((ListView) parent).getDividerHeight() : 0;
      height = parent.getHeight() - parent.getPaddingTop() - position * (cellHeight + divider);
    }
    params.height = Math.max(height, 0);
    spacer.setLayoutParams(params);
    return result;
  }

  public static int pxFromDP(Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  //**************************************************************************** TEXT AND DATES

  /** For example 512 gives "512 B" and 12900000 gives "12.3 MB". */
  public static String getSize(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    String[] units = {"KB", "MB", "GB", "TB"};
    double value = bytes / 1024.0;
    int unit = 0;
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit]);
  }

  /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. 65000 gives "1:05". */
  public static String getTime(long millis) {
    long seconds = Math.max(millis, 0) / 1000;
    long hours = seconds / 3600;
    long minutes = (seconds / 60) % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }

  public static String getFormattedDateString(Date date) {
    return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
  }

  /** Reads text made by getFormattedDateString; other text gives null. */
  public static Date getDatefromString(String text) {
    try {
      return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
    } catch (ParseException e) {
      return null;
    }
  }

  public static Date beginningOfDayForDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  public static Date endOfDayForDate(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(beginningOfDayForDate(date));
    calendar.add(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    return calendar.getTime();
  }

  public static Date getOneDayPreviousDate() {
    return dateFromNow(Calendar.DAY_OF_MONTH, -1);
  }

  public static Date getOneWeekPreviousDate() {
    return dateFromNow(Calendar.DAY_OF_MONTH, -7);
  }

  public static Date getOneMonthPreviousDate() {
    return dateFromNow(Calendar.MONTH, -1);
  }

  private static Date dateFromNow(int field, int amount) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(field, amount);
    return calendar.getTime();
  }

  /** Milliseconds since today's midnight. */
  public static long getCurrentDayMillis() {
    Date now = new Date();
    return now.getTime() - beginningOfDayForDate(now).getTime();
  }

  /** The first word of a full name: "Mary Ann Smith" gives "Mary". */
  public static String getNameFromFacebookName(String fullName) {
    if (fullName == null) {
      return "";
    }
    String name = fullName.trim();
    int space = name.indexOf(' ');
    return space < 0 ? name : name.substring(0, space);
  }

  /** The rest of a full name: "Mary Ann Smith" gives "Ann Smith", a single word gives "". */
  public static String getLastNameFromFacebookName(String fullName) {
    if (fullName == null) {
      return "";
    }
    String name = fullName.trim();
    int space = name.indexOf(' ');
    return space < 0 ? "" : name.substring(space + 1).trim();
  }

  /**
   * The extension without the dot, ignoring a URL's query and fragment:
   * "http://host/a.MP4?x=1" gives "MP4". Without an extension the result is "".
   */
  public static String getPathExtention(String pathOrUrl) {
    String path = pathOrUrl;
    int cut = indexOfAny(path, '?', '#');
    if (cut >= 0) {
      path = path.substring(0, cut);
    }
    String name = path.substring(path.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  private static int indexOfAny(String text, char first, char second) {
    int a = text.indexOf(first);
    int b = text.indexOf(second);
    if (a < 0) {
      return b;
    }
    return b < 0 ? a : Math.min(a, b);
  }

  public static boolean isEmailValid(String email) {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
  }

  /**
   * True if the title is an automatic movie name, R.string.minimovie_template with any number
   * (see HCSettings.getDefaultMovieName).
   */
  public static boolean isDefaultMinimovieName(Context context, String title) {
    if (title == null) {
      return false;
    }
    String marker = "1234567890";
    String sample = String.format(context.getString(R.string.minimovie_template), Long.parseLong(marker));
    int at = sample.indexOf(marker);
    if (at < 0) {
      return title.equals(sample);
    }
    String prefix = sample.substring(0, at);
    String suffix = sample.substring(at + marker.length());
    if (!title.startsWith(prefix) || !title.endsWith(suffix)
        || title.length() <= prefix.length() + suffix.length()) {
      return false;
    }
    return title.substring(prefix.length(), title.length() - suffix.length()).matches("\\d+");
  }

  //**************************************************************************** APP, DEVICE, ACCOUNT

  public static String getApplicationVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w(TAG, "own package not found", e);
      return "";
    }
  }

  public static String getDeviceUUID(Context context) {
    return new HCDeviceUUIDFactory(context).getDeviceUUIDString();
  }

  /** The guest account of this installation: the device id at a non-deliverable domain. */
  public static String getGuestLoginEmail(Context context) {
    return getDeviceUUID(context).replace("-", "") + "@guest.invalid";
  }

  /**
   * A fixed password per installation: random on first use and kept in its own SharedPreferences
   * file, so it can't be worked out from the guest e-mail.
   */
  public static String getGuestLoginPassword(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("hcGuestLoginPrefs", Context.MODE_PRIVATE);
    String stored = preferences.getString("kGuestPassword", null);
    if (stored != null) {
      return stored;
    }
    byte[] random = new byte[8];
    new SecureRandom().nextBytes(random);
    StringBuilder password = new StringBuilder();
    for (byte b : random) {
      password.append(String.format(Locale.US, "%02x", b));
    }
    preferences.edit().putString("kGuestPassword", password.toString()).commit();
    return password.toString();
  }


  /**
   * Hands the name of the signed-in user to the crash-report feedback screen: the Facebook name,
   * else the account e-mail, else null.
   */
  public static void updateCrittercismUserName(Context context) {
    HCSettings settings = HCSettings.getInstance(context);
    String name = settings.getFacebookName();
    if (name == null || name.length() == 0) {
      name = settings.getAutoLoginEmail();
    }
    FeedbackActivity.setUserName(name == null || name.length() == 0 ? null : name);
  }

  public static void logoutFromMixi(Context context) {
    HCSettings settings = HCSettings.getInstance(context);
    settings.setMixiAccessToken(null);
    settings.setMixiRefreshToken(null);
    settings.setMixiExpiration(0L);
    settings.setMixiName(null);
    settings.setMixiID(null);
    new OAuthTokenStore(context).setToken(new OAuthToken());
  }

  /** mixi and niconico are offered for a Japanese language or country setting. */
  @SuppressWarnings("deprecation")
  public static boolean shouldShowJapaneeseServices(Context context) {
    Locale locale = context.getResources().getConfiguration().locale;
    return "ja".equals(locale.getLanguage()) || "JP".equals(locale.getCountry());
  }

  /**
   * File management deals with local media and server files of an account, so it needs mounted
   * external storage and a login that is not a guest.
   */
  public static boolean shouldShowFileManagement(Context context) {
    HCSettings settings = HCSettings.getInstance(context);
    return isExternalStorageMounted() && settings.getLoginType() == HCLoginType.HighlightCam;
  }

  /** Any network connected or connecting. */
  @SuppressWarnings("deprecation")
  public static boolean hasAnyConnection(Context context) {
    NetworkInfo[] networks = connectivity(context).getAllNetworkInfo();
    if (networks != null) {
      for (NetworkInfo network : networks) {
        if (network != null && network.isConnectedOrConnecting()) {
          return true;
        }
      }
    }
    return false;
  }

  /** The active network is connected and usable. */
  @SuppressWarnings("deprecation")
  public static boolean isInternetAvailable(Context context) {
    NetworkInfo active = connectivity(context).getActiveNetworkInfo();
    return active != null && active.isAvailable() && active.isConnected();
  }

  public static boolean isNetworkWIFI(Context context) {
    return isActiveNetworkOfType(context, ConnectivityManager.TYPE_WIFI);
  }

  public static boolean isNetworkCellular(Context context) {
    return isActiveNetworkOfType(context, ConnectivityManager.TYPE_MOBILE);
  }

  @SuppressWarnings("deprecation")
  private static boolean isActiveNetworkOfType(Context context, int type) {
    NetworkInfo active = connectivity(context).getActiveNetworkInfo();
    return active != null && active.getType() == type && active.isConnected();
  }

  private static ConnectivityManager connectivity(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  //**************************************************************************** STORAGE

  public static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @SuppressWarnings("deprecation")
  public static File getExternalStorageDirectory() {
    return Environment.getExternalStorageDirectory();
  }

  /** The storage root as the data of the media mount broadcasts, e.g. "file:///sdcard". */
  public static String getExternalStoragePath() {
    return "file://" + getExternalStorageDirectory().getPath();
  }

  @SuppressWarnings("deprecation")
  public static long getAvailableSDCardSpace() {
    StatFs stat = new StatFs(getExternalStorageDirectory().getPath());
    return (long) stat.getAvailableBlocks() * stat.getBlockSize();
  }

  /** The public movies folder, where movies saved to the media library go. */
  public static String getMoviesDirectory() {
    return withSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
  }

  /** Downloaded server media: feed movies and clips. It is the folder the feed cache prunes. */
  public static String getMediaDownloadingDirectory() {
    return withSlash(appDirectory("media"));
  }

  public static String getThumbsCacheDirectory() {
    return withSlash(appDirectory("thumbs"));
  }

  public static String getSamplesCacheDirectory() {
    return withSlash(appDirectory("samples"));
  }

  public static File getTempDirectory() {
    return appDirectory("temp");
  }

  /** The temp folder without a trailing separator; callers add "/" + name. */
  public static String getTempDirectoryPath() {
    return getTempDirectory().getPath();
  }

  /** Made on first use, so a file name can be appended at once. */
  private static File appDirectory(String name) {
    File directory = new File(getExternalStorageDirectory(), APP_FOLDER + name);
    directory.mkdirs();
    return directory;
  }

  private static String withSlash(File directory) {
    if (!directory.exists()) {
      directory.mkdirs();
    }
    return directory.getPath() + "/";
  }

  /**
   * The public camera, pictures and movies folders, searched with their subfolders. Paths have no
   * trailing separator, because HCMediaFilesWatcher appends "/%".
   */
  public static ArrayList<String> getDirectoriesForMediaFilesSearch() {
    ArrayList<String> directories = new ArrayList<String>();
    String[] types = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
      Environment.DIRECTORY_MOVIES};
    for (String type : types) {
      directories.add(Environment.getExternalStoragePublicDirectory(type).getPath());
    }
    return directories;
  }

  public static long getMinFeedCache() {
    return HCSettings.kFeedsStorageMinCache;
  }

  /** What the feed cache already holds plus 90% of the free space, and never below the minimum. */
  public static long getMaxFeedCache() {
    long possible = getDirectorySize(new File(getMediaDownloadingDirectory()))
        + getAvailableSDCardSpace() / 10 * 9;
    return Math.max(possible, getMinFeedCache());
  }

  /**
   * Deletes downloaded media older than days, then the oldest files until the rest fit in
   * maxBytes.
   */
  public static void updateMediaCacheDirectory(int days, long maxBytes) {
    File[] files = new File(getMediaDownloadingDirectory()).listFiles();
    if (files == null) {
      return;
    }
    long oldestKept = System.currentTimeMillis() - days * DAY_MILLIS;
    List<File> kept = new ArrayList<File>();
    for (File file : files) {
      if (!file.isFile()) {
        continue;
      }
      if (file.lastModified() < oldestKept) {
        file.delete();
      } else {
        kept.add(file);
      }
    }
    Collections.sort(kept, new Comparator<File>() {
      public int compare(File first, File second) {
        return Long.valueOf(second.lastModified()).compareTo(first.lastModified());
      }
    });
    long total = 0;
    for (File file : kept) {
      total += file.length();
      if (total > maxBytes) {
        file.delete();
      }
    }
  }

  private static long getDirectorySize(File directory) {
    long size = 0;
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        size += file.isFile() ? file.length() : getDirectorySize(file);
      }
    }
    return size;
  }

  /** Downloading file would push the feed cache over the size chosen in the feed settings. */
  public static boolean willDownloadPassCacheLimit(Context context, HCServerMediaFile file) {
    long cached = getDirectorySize(new File(getMediaDownloadingDirectory()));
    return cached + file.getSize() > HCSettings.getInstance(context).feedStorageCacheSize();
  }

  /** Downloading file would leave less than STORAGE_RESERVE_BYTES free on the card. */
  public static boolean willDownloadHitTotalLimit(HCServerMediaFile file) {
    return file.getSize() + STORAGE_RESERVE_BYTES > getAvailableSDCardSpace();
  }

  /** A movie can be refunded until it has been shared anywhere. */
  public static boolean canRefundServerMediaFile(HCServerMediaFile file) {
    return !HCDataBase.getInstance().getSharedDataForMediaFile(file).hasBeenShared();
  }

  /** Serializes object to a file of that name in the temp folder. */
  public static void saveObject(Serializable object, String name) {
    try {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempFile(name)));
      try {
        out.writeObject(object);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "cannot save " + name, e);
    }
  }

  /** The object saveObject stored under name, or null when there is none or it cannot be read. */
  public static Object loadObject(String name) {
    File file = tempFile(name);
    if (!file.exists()) {
      return null;
    }
    try {
      FileInputStream fileIn = new FileInputStream(file);
      try {
        ObjectInputStream in = new ObjectInputStream(fileIn);
        return in.readObject();
      } finally {
        fileIn.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "cannot load " + name, e);
      return null;
    }
  }

  public static void deleteTempFile(String name) {
    tempFile(name).delete();
  }

  private static File tempFile(String name) {
    return new File(getTempDirectory(), name);
  }

  public static void scanFile(String path, Context context) {
    MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
  }

  @SuppressWarnings("deprecation")
  public static void scanDirectory(String publicDirType, Context context) {
    scanDirectoryAtPath(Environment.getExternalStoragePublicDirectory(publicDirType).getPath(), context);
  }

  /** Hands every visible file below path to the media scanner. */
  public static void scanDirectoryAtPath(String path, Context context) {
    ArrayList<String> paths = new ArrayList<String>();
    collectFiles(new File(path), paths);
    if (!paths.isEmpty()) {
      MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
    }
  }

  private static void collectFiles(File directory, List<String> paths) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isHidden() || file.getName().startsWith(".")) {
        continue;
      }
      if (file.isDirectory()) {
        collectFiles(file, paths);
      } else {
        paths.add(file.getPath());
      }
    }
  }

  //**************************************************************************** MEDIA FILES

  public static boolean isImageFile(String path) {
    return hasExtension(path, IMAGE_EXTENSIONS);
  }

  public static boolean isVideoFile(String path) {
    return hasExtension(path, VIDEO_EXTENSIONS);
  }

  public static boolean isMPEG4VideoFile(String path) {
    return hasExtension(path, MPEG4_EXTENSIONS);
  }

  private static boolean hasExtension(String path, String[] extensions) {
    if (path == null) {
      return false;
    }
    return Arrays.asList(extensions).contains(getPathExtention(path).toLowerCase(Locale.US));
  }

  public static boolean isLocalMPEG4VideoFile(MediaFile file) {
    return file instanceof HCLocalMediaFile
        && isMPEG4VideoFile(((HCLocalMediaFile) file).getFilePath());
  }

  /**
   * A stable key for a file: path and size for a local file, the uuid for a server file, the
   * content and creation time for anything else. A cut also counts its bounds.
   */
  public static int getHashIDFromMediaFile(MediaFile file) {
    Object identity;
    if (file instanceof HCLocalMediaFile) {
      identity = Arrays.asList(((HCLocalMediaFile) file).getFilePath(), file.getSize());
    } else if (file instanceof HCServerMediaFile) {
      identity = ((HCServerMediaFile) file).getUUID();
    } else {
      Calendar added = file.getDateAdded();
      identity = Arrays.asList(file.getMediaType(), file.getTitle(), file.getTitleText(),
          added != null ? added.getTimeInMillis() : 0L);
    }
    if (file.isVideoCut()) {
      identity = Arrays.asList(identity, file.getVideoCutStart(), file.getVideoCutEnd());
    }
    return identity != null ? identity.hashCode() : 0;
  }

  /**
   * Decodes an image no smaller than maxWidth x maxHeight where the file allows, sampled down by
   * powers of two, then turned by angle degrees. Null if the file is no image.
   */
  public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight, int angle) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }
    int sample = 1;
    while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
      sample *= 2;
    }
    options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
    if (bitmap == null || angle % 360 == 0) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    if (rotated != bitmap) {
      bitmap.recycle();
    }
    return rotated;
  }

  /**
   * A new width x height thumbnail: src turned by angle, scaled to cover the box, centred and
   * cropped, with corners rounded by cornerRadius. It shares no pixels with src, which callers
   * recycle. Null for a null src.
   */
  public static Bitmap getBitmapToFitThumb(Bitmap src, int width, int height, int cornerRadius, int angle) {
    if (src == null) {
      return null;
    }
    boolean turned = angle % 180 != 0;
    float srcWidth = turned ? src.getHeight() : src.getWidth();
    float srcHeight = turned ? src.getWidth() : src.getHeight();
    float scale = Math.max(width / srcWidth, height / srcHeight);

    Matrix matrix = new Matrix();
    matrix.postTranslate(-src.getWidth() / 2f, -src.getHeight() / 2f);
    matrix.postRotate(angle);
    matrix.postScale(scale, scale);
    matrix.postTranslate(width / 2f, height / 2f);

    Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(thumb);
    Path corners = new Path();
    corners.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
    canvas.clipPath(corners);
    canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    return thumb;
  }

  /** The EXIF orientation as 0, 90, 180 or 270 degrees; 0 when the file has none. */
  public static int getImageRotationAngle(String imagePath) {
    try {
      int orientation = new ExifInterface(imagePath).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      Log.w(TAG, "cannot read EXIF of " + imagePath, e);
      return 0;
    }
  }

  /**
   * The rotation of a clip. An uncut local MPEG-4 file keeps it in its own display matrix, which
   * UploadTask copies to the upload; cuts and server clips keep it in the transcoding angle,
   * which UploadTask applies.
   */
  public static int getVideoRotationAngle(MediaFile file) {
    if (rotationIsInFile(file)) {
      try {
        return getAngleFromTransform(EncoderFFMPEG.getTransformMatrix(((HCLocalMediaFile) file).getFilePath()));
      } catch (Exception e) {
        Log.w(TAG, "cannot read the matrix of " + ((HCLocalMediaFile) file).getFilePath(), e);
      }
    }
    return file.getTranscodingRotationAngle();
  }

  public static void setVideoRotationAngle(MediaFile file, int angle) {
    if (rotationIsInFile(file)) {
      String path = ((HCLocalMediaFile) file).getFilePath();
      try {
        EncoderFFMPEG.setTransformMatrix(path,
            getRotationTransform(file.getVideoWidth(), file.getVideoHeight(), angle));
        return;
      } catch (Exception e) {
        Log.w(TAG, "cannot write the matrix of " + path, e);
      }
    }
    file.setTranscodingRotationAngle(angle);
  }

  private static boolean rotationIsInFile(MediaFile file) {
    return !file.isVideoCut() && isLocalMPEG4VideoFile(file);
  }

  /**
   * The MP4 display matrix that turns a width x height picture clockwise by angle, e.g. 90 gives
   * (0, 1, -1, 0, height, 0). Angles other than 90, 180 and 270 give the identity.
   */
  public static VideoAffineTransform getRotationTransform(int width, int height, int angle) {
    switch (((angle % 360) + 360) % 360) {
      case 90:
        return new VideoAffineTransform(0, 1, -1, 0, height, 0);
      case 180:
        return new VideoAffineTransform(-1, 0, 0, -1, width, height);
      case 270:
        return new VideoAffineTransform(0, -1, 1, 0, 0, width);
      default:
        return new VideoAffineTransform();
    }
  }

  /** The inverse of getRotationTransform: the angle of the matrix, rounded to 0, 90, 180 or 270. */
  public static int getAngleFromTransform(VideoAffineTransform transform) {
    if (transform == null) {
      return 0;
    }
    double degrees = Math.toDegrees(Math.atan2(transform.b, transform.a));
    int angle = (int) Math.round(degrees / 90.0) * 90;
    return ((angle % 360) + 360) % 360;
  }

  /** Portrait when the file is taller than wide once its rotation is applied, else Landscape. */
  public static HCMovieOrientationType detectFileOrientation(MediaFile file) {
    int width = file.getVideoWidth();
    int height = file.getVideoHeight();
    if (rotationOf(file) % 180 != 0) {
      int swap = width;
      width = height;
      height = swap;
    }
    return height > width ? HCMovieOrientationType.Portrait : HCMovieOrientationType.Landscape;
  }

  private static int rotationOf(MediaFile file) {
    return MediaType.Video.equals(file.getMediaType()) ? getVideoRotationAngle(file) : file.getImageAngle();
  }

  /**
   * Portrait or Landscape when all files of known size agree, Both when they mix, NotDetected when
   * no file has a size (title cards have none).
   */
  public static HCMovieOrientationType detectMovieOrientation(ArrayList<MediaFile> files) {
    HCMovieOrientationType result = HCMovieOrientationType.NotDetected;
    for (MediaFile file : files) {
      if (file.getVideoWidth() <= 0 || file.getVideoHeight() <= 0) {
        continue;
      }
      HCMovieOrientationType orientation = detectFileOrientation(file);
      if (result == HCMovieOrientationType.NotDetected) {
        result = orientation;
      } else if (result != orientation) {
        return HCMovieOrientationType.Both;
      }
    }
    return result;
  }

  public static boolean isFirstItemPortrait(ArrayList<MediaFile> files) {
    return !files.isEmpty()
        && detectFileOrientation(files.get(0)) == HCMovieOrientationType.Portrait;
  }

  /**
   * The best quality that still adds detail: High when some clip is wider than Balanced makes it
   * (or its size is unknown), Balanced when one is wider than Performance makes it, else
   * Performance. Without clips nothing is transcoded and High is allowed.
   */
  public static HCMovieTranscodingType detectMovieMaxTranscoding(ArrayList<MediaFile> files) {
    int widest = 0;
    boolean anyVideo = false;
    for (MediaFile file : files) {
      if (!MediaType.Video.equals(file.getMediaType())) {
        continue;
      }
      anyVideo = true;
      int size = Math.max(file.getVideoWidth(), file.getVideoHeight());
      if (size <= 0) {
        return HCMovieTranscodingType.High;
      }
      widest = Math.max(widest, size);
    }
    if (!anyVideo || widest > BALANCED_MAX_WIDTH) {
      return HCMovieTranscodingType.High;
    }
    return widest > PERFORMANCE_MAX_WIDTH ? HCMovieTranscodingType.Balanced : HCMovieTranscodingType.Performance;
  }

  /** All the footage in seconds: each clip (or its cut) in full, each still STILL_SECONDS. */
  public static int detectMovieTotalDuration(ArrayList<MediaFile> files) {
    int total = 0;
    for (MediaFile file : files) {
      total += itemSeconds(file);
    }
    return total;
  }

  /** The recommended length: up to HIGHLIGHT_SECONDS_PER_CLIP from each clip, stills in full. */
  public static int detectMovieDefaultDuration(ArrayList<MediaFile> files) {
    int total = 0;
    for (MediaFile file : files) {
      total += Math.min(itemSeconds(file), HIGHLIGHT_SECONDS_PER_CLIP);
    }
    return total;
  }

  /** The shortest movie: MIN_SECONDS_PER_ITEM for each item that lasts that long. */
  public static int detectMovieMinDuration(ArrayList<MediaFile> files) {
    int total = 0;
    for (MediaFile file : files) {
      total += Math.min(itemSeconds(file), MIN_SECONDS_PER_ITEM);
    }
    return total;
  }

  private static int itemSeconds(MediaFile file) {
    if (!MediaType.Video.equals(file.getMediaType())) {
      return STILL_SECONDS;
    }
    long millis = file.isVideoCut() ? file.getVideoCutEnd() - file.getVideoCutStart() : file.getDuration();
    return (int) (Math.max(millis, 0) / 1000);
  }

  /**
   * Forgets the movie being built: the selected clips and songs, the uploadingMovie* settings
   * (including theme and cost) and the create menu's progress marks.
   */
  public static void clearAllCurrentMovieData(Context context) {
    HCMediaFilesWatcher watcher = HCMediaFilesWatcher.getInstance();
    watcher.getSelectedMediaFiles().clear();
    watcher.setSelectedLocalSong(null);
    watcher.setSelectedRumblefishSong(null);

    HCSettings settings = HCSettings.getInstance(context);
    settings.forgetUploadingMovieSettings();
    settings.setUploadingMovieTheme(null);
    settings.setUploadingMovieCost(0);
    settings.setCreateMovieMenuStateMask(0);
  }
}
