/*
 * Persists the app's settings, login state, filter choices and in-progress upload details in one
 * private SharedPreferences file, exposed as typed getters and setters. getInstance keeps one
 * shared instance and rebuilds it when the file has lost its active flag. On rebuild it records a
 * device UUID and the package version if the UUID is missing. Enum-valued settings are stored as
 * their constant names and turned back into enums with valueOf. Filter and file-manager settings
 * add a caller-supplied key suffix, so each screen keeps its own values. Each setter commits its
 * own single edit.
 */
package com.ixsatix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixsatix.R;

import java.util.Date;
import java.util.GregorianCalendar;

public class HCSettings {

  private static final String kApplicationInstallDate = "kApplicationInstallDate";
  private static final String kSettingsApplicationMode = "kSettingsApplicationMode";
  /**
   * Marker key that getInstance sets to true once setup has run; if the preferences file is
   * cleared it reads back as false, and getInstance then builds a fresh instance and re-records
   * the device UUID and version info.
   */
  private static final String kSettingsAreActive = "kSettingsAreActive";
  private static final String kShouldRefreshFeed = "kShouldRefreshFeed";
  
  /**
   * Integer codes stored under kSettingsApplicationMode; getApplicationMode returns
   * APPLICATION_MODE_STORE when nothing has been stored yet.
   */
  public static final int APPLICATION_MODE_STORE = 0;
  public static final int APPLICATION_MODE_SUBSCRIPTIONS = 1;

  public static final int SHORT_TEXT_LENGTH = 40;
  public static final int MEDIUM_TEXT_LENGTH = 128;
  public static final int LONG_TEXT_LENGTH = 256;
  /**
   * These are compile-time constant booleans, so Java inlines their values into any class that
   * reads them; changing one means recompiling those callers too.
   */
  public static final boolean TRANSCODING_ENABLED = false;
  public static final boolean CLIP_SHARING_TRANSCODING_ENABLED = false;
  public static final boolean USE_RESOLUTION_TERM_IN_TRANSCODING_INFO = true;
  public static final boolean IS_TEST_BUILD = false;
  private static final String kSessionCookie = "kSessionCookie";
  private static final String kOrientationWarningIsShown = "kOrientationWarningIsShown";
  private static final String kRumblefishBannerIsShown = "kRumblefishBannerIsShown";
  private static final String kC2DMRegistrationID = "kC2DMRegistrationID";
  private static final String kDeviceUUID = "kDeviceUUID";
  private static final String kApplicationURL = "kApplicationURL";
  /**
   * getApplicationURL returns this value until setApplicationURL stores another one.
   */
  public static final String kDefaultApplicationURL = "https://market.android.com/details?id=com.ixsatix";

  private static final String kMaxVideos = "kMaxVideos";
  private static final String kMaxVideoSize = "kMaxVideoSize";
  private static final String kMaxSingleFileSize = "kMaxSingleFileSize";
  private static final String kMaxMovieDuration = "kMaxMovieDuration";
  private static final String kMaxMusicDuration = "kMaxMusicDuration";
  private static final String kSubscriptionType = "kSubscriptionType";
  private static final String kVersionString = "kVersionString";
  private static final String kVersionCode = "kVersionCode";
  
  private static final String kCreateMenuStateMask = "kCreateMenuStateMask";
  /**
   * Each flag occupies a distinct bit, so flags combine with bitwise OR and are tested with AND;
   * for example CREATE_MENU_VIDEO | CREATE_MENU_EDIT = 0x0001 | 0x0004 = 0x0005, and (0x0005 &
   * CREATE_MENU_MUSIC) == 0 shows that music is not set.
   */
  public static final int CREATE_MENU_VIDEO = 0x0001;
  public static final int CREATE_MENU_MUSIC = 0x0002;
  public static final int CREATE_MENU_EDIT = 0x0004;
  public static final int CREATE_MENU_THEMES = 0x0008;
  public static final int CREATE_MENU_OPTIONS = 0x0010;

  private static final String kWasFriendInvite = "kWasFriendInvite";
  private static final String kFacebookfriendsSynchronized = "kFacebookfriendsSynchronized";

  private static final String kCreatedMoviesCount = "kCreatedMoviesCount";
 
  private static final String kApplicationSettingsNetworkOnlyUsingWifi = "kApplicationSettingsNetworkOnlyUsingWifi";
  
  private static final String kApplicationCurrentTheme = "kApplicationCurrentTheme";
  private static final String kUploadingType = "kUploadingType";

  private static final String kUploadingMovieOrientation = "kUploadingMovieOrientation";
  private static final String kUploadingMovieTranscodingType = "kUploadingMovieTranscodingType";
  private static final String kUploadingMovieFocusType = "kUploadingMovieFocusType";
  private static final String kDefaultTranscodingType = "kDefaultTranscodingType";
  private static final String kUploadingMovieRumblefishMediaID = "kUploadingMovieRumblefishMediaID";
  private static final String kUploadingMovieRumblefishLicenseTerms = "kUploadingMovieRumblefishLicenseTerms";
  private static final String kUploadingMovieCost = "kUploadingMovieCost";

  private static final String kUploadingMovieName = "kUploadingMovieName";
  private static final String kUploadingMovieTheme = "kUploadingMovieTheme";
  private static final String kUploadingMovieDuration = "kUploadingMovieDuration";
  private static final String kUploadingMovieSoundBalance = "kUploadingMovieSoundBalance";

  private static final String kAutoLoginEmail = "kAutologinEmail";
  private static final String kAutoLoginName = "kAutologinName";
  private static final String kAutoPassword = "kAutologinPassword";

  private static final String HC_HighlightLoginStatus = "HCHighlightLoginStatus";
  private static final String HC_LoginType = "HCLogInType";
  private static final String HC_LoginCount = "HCLoginCount";
  private static final String HC_FacebookLoginName = "HCFacebook_login_name";
  private static final String HC_FacebookLoginID = "HCFacebookLoginID";
  private static final String HC_FacebookAccessToken = "HCFacebook_access_token";
  private static final String HC_FacebookCookies = "HCFacebookCookies";
  private static final String HC_TwitterAccessToken = "HCTwitterAccessToken";
  private static final String HC_TwitterAccessTokenSecret = "HCTwitterAccessTokenSecret";
  private static final String HC_TwitterLoginName = "HCTwitterLoginName";
  private static final String HC_NiconicoLoginName = "HC_NiconicoLoginName";
  private static final String HC_NiconicoPassword = "HC_NiconicoPassword";
  private static final String HC_NiconicoToken = "HC_NiconicoToken";

  private static final String HC_MixiAccessToken = "HC_MixiAccessToken";
  private static final String HC_MixiRefreshToken = "HC_MixiRefreshToken";
  private static final String HC_MixiExpiration = "HC_MixiExpiration";
  private static final String HC_MixiName = "HC_MixiName";
  private static final String HC_MixiID = "HC_MixiID";
  private static final String HC_YoutubeLoginName = "HCYoutubeLoginName";
  private static final String HC_YoutubePassword = "HCYoutubePassword";
  private static final String HC_YoutubeToken = "HCYoutubeToken";
  
  private static final String HC_LastOpenedTab = "HCLastOpenedTab";
  
  /**
   * feedStorageDays falls back to kFeedStorageMaxDays when unset, and setFeedStorageDays stores
   * whatever it is given, so callers must apply these bounds themselves.
   */
  public static final int kFeedStorageMinDays = 1;
  public static final int kFeedStorageMaxDays = 30;
  private static final String kFeedStorageAutomaticUpdates = "kFeedStorageAutomaticUpdates";
  private static final String kFeedStorageDays = "kFeedStorageDays";
  private static final String kFeedStorageCache = "kFeedStorageCache";
  /**
   * 1024 * 1024 * 1024 = 1073741824 is computed in int arithmetic and still fits, then widens to
   * long; the minimum below is 150 * 1024 * 1024 = 157286400.
   */
  public static final long kFeedStorageMaxCache = 1024 * 1024 * 1024;
  public static final long kFeedsStorageMinCache = 150 * 1024 * 1024;

  public static final String kTwitterConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
  public static final String kTwitterConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";

  /**
   * Prefixes, not full keys: each filter accessor appends its key argument, so with key "X" the
   * media type is stored under "HCFilterMediaTypeX", and different keys never share a value.
   */
  private static final String HC_FILTER_MEDIA_TYPE  = "HCFilterMediaType";
  private static final String HC_FILTER_MEDIA_ORDER  = "HCFilterMediaOrder";
  private static final String HC_FILTER_DATE_RANGE_TYPE  = "HCDateRangeType";
  private static final String HC_FILTER_DATE_FROM = "HCFilterDatefrom";
  private static final String HC_FILTER_DATE_TO = "HCFilterDateTo";
  private static final String HC_FILE_MANAGER_ORDER_TYPE  = "HC_FILE_MANAGER_ORDER_TYPE";
  private static final String HC_FILE_MANAGER_CLOUD_TYPE = "HC_FILE_MANAGER_CLOUD_TYPE";
  private static final String HC_FILE_MANAGER_SORT_TYPE = "HC_FILE_MANAGER_SORT_TYPE";

  private static final String HC_FILE_MANAGER_DATE_FROM = "HC_FILE_MANAGER_DATE_FROM";
  private static final String HC_FILE_MANAGER_DATE_TO = "HC_FILE_MANAGER_DATE_TO";


  /**
   * The shared instance returned by getInstance; it is replaced whenever the backing file is found
   * without its active flag.
   */
  private static HCSettings hsSettings = null;
  private final String kFacebookApplicationID = "YOUR_FACEBOOK_APP_ID";
  /**
   * Backing store for every accessor in this class, opened in MODE_PRIVATE under the file name
   * "hcSettingsPrefs".
   */
  private SharedPreferences preferences;

  public static final String MIXI_CONSUMER_KEY = "YOUR_MIXI_CONSUMER_KEY";
  public static final String MIXI_CONSUMER_SECRET = "YOUR_MIXI_CONSUMER_SECRET";

  /**
   * Private so that instances are created only through getInstance, which also runs the first-time
   * setup.
   */
  private HCSettings(Context context) {
    preferences = context.getSharedPreferences("hcSettingsPrefs", Context.MODE_PRIVATE);
  }

  /**
   * Returns the shared instance, creating it on the first call or after the preferences were
   * wiped. With a null context it never creates or replaces anything: it returns the existing
   * instance, even a stale one, or null if none exists yet.
   */
  public final static HCSettings getInstance(Context context) {
    if (hsSettings != null) {
      boolean settingsCurrentlyActive = hsSettings.preferences.getBoolean(kSettingsAreActive, false);
      // The context check means a wiped file is only detected when a new instance can actually be
      // built; otherwise the old instance is kept.
      if (settingsCurrentlyActive == false && context != null) {
        // Settings file was wiped, create a new instance
        hsSettings = null;
      }
    }
    if (hsSettings == null && context != null) {
      hsSettings = new HCSettings(context);

      // A missing UUID means this is the first run or the file was cleared, so the version code
      // and name are stored only on that path and not on every rebuild.
      if (hsSettings.deviceUUID() == null) {
        String deviceID = HCUtils.getDeviceUUID(context);
        hsSettings.commitPrefs(kDeviceUUID, deviceID);
        
        try {
          PackageManager manager = context.getPackageManager();
          PackageInfo info = null;
          info = manager.getPackageInfo(context.getPackageName(), 0);
          hsSettings.setVersionCode(info.versionCode);
          hsSettings.setVersionString(info.versionName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // The flag is written only after setup, so the next call sees true and reuses this instance
      // instead of rebuilding it.
      hsSettings.preferences.edit().putBoolean(kSettingsAreActive, true).commit();
    }
    return hsSettings;
  }


  /**
   * Returns false without reading preferences, independent of whatever getApplicationMode has
   * stored.
   */
  public boolean isSubscriptionMode(){
    return false;
  }
  
  /**
   * The level is stored as its enum constant name and defaults to Bronze. Enum.valueOf throws
   * IllegalArgumentException if the stored string no longer matches any constant, for example
   * after a constant is renamed; the same applies to every enum getter in this class.
   */
  public final HCSubscriptionLevel getSubscriptionLevel() {
    String key = kSubscriptionType;
    String defaultValue = HCSubscriptionLevel.Bronze.toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    return HCSubscriptionLevel.valueOf(stringRepresentation);
  }

  public void setSubscriptionLevel(HCSubscriptionLevel value) {
    commitPrefs(kSubscriptionType, value.toString());
  }
 
  public final String getVersionString() {
    return preferences.getString(kVersionString, "");
  }

  public void setVersionString(String value) {
    commitPrefs(kVersionString, value);
  }
  public int getVersionCode(){
    return preferences.getInt(kVersionCode, 0);
  }

  public void setVersionCode(int value) {
    preferences.edit().putInt(kVersionCode, value).commit();
  }
  
  /**
   * Per-key sort order for the file manager, defaulting to Reverse; the stored key is
   * HC_FILE_MANAGER_ORDER_TYPE followed by the argument, and the sort and cloud type accessors
   * below follow the same pattern.
   */
  public final HCMediaFilterOrder getFileManagerOrderType(String key){
    String defaultValue = HCMediaFilterOrder.Reverse.toString();
    String stringRepresentation = preferences.getString(HC_FILE_MANAGER_ORDER_TYPE + key, defaultValue);
    return HCMediaFilterOrder.valueOf(stringRepresentation);
  }

  public void setFileManagerOrderType(HCMediaFilterOrder value, String key){
    commitPrefs(HC_FILE_MANAGER_ORDER_TYPE + key, value.toString());
  }

  public final HCFilterSortType getFileManagerSortType(String key){
    String defaultValue = HCFilterSortType.DATE.toString();
    String stringRepresentation = preferences.getString(HC_FILE_MANAGER_SORT_TYPE + key, defaultValue);
    return HCFilterSortType.valueOf(stringRepresentation);

  }

  public void setFileManagerSortType(HCFilterSortType value, String key){
    commitPrefs(HC_FILE_MANAGER_SORT_TYPE + key, value.toString());
  }

  public final HCFilterCloudType getFileManagerCloudType(String key){
    String defaultValue = HCFilterCloudType.MINIMOVIES.toString();
    String stringRepresentation = preferences.getString(HC_FILE_MANAGER_CLOUD_TYPE + key, defaultValue);
    return HCFilterCloudType.valueOf(stringRepresentation);
  }

  public void setFileManagerCloudType(HCFilterCloudType value, String key){
    commitPrefs(HC_FILE_MANAGER_CLOUD_TYPE + key, value.toString());
  }

  /**
   * The default start is a fixed date built with GregorianCalendar, whose month argument is
   * zero-based (0 is January). It is formatted and then parsed back through HCUtils, so stored
   * values must use the same string format that setFileManagerDateFrom callers pass in.
   */
  public final Date getFileManagerDateFrom(String key){
    GregorianCalendar c = new GregorianCalendar(2000, 0, 1);
    String defaultValue = HCUtils.getFormattedDateString(c.getTime());
    String stringRepresentation = preferences.getString(HC_FILE_MANAGER_DATE_FROM + key, defaultValue);
    return HCUtils.getDatefromString(stringRepresentation);
  }
  
  public final void setFileManagerDateFrom(String value, String key){
    commitPrefs(HC_FILE_MANAGER_DATE_FROM + key, value);
  }
  
  /**
   * Defaults to today's formatted date, and any stored value is pushed to the end of its day by
   * HCUtils.endOfDayForDate, so the whole last day is included in the range.
   */
  public final Date getFileManagerDateTo(String key){
    Date date = new Date();
    String defaultValue = HCUtils.getFormattedDateString(date);
    String stringRepresentation = preferences.getString(HC_FILE_MANAGER_DATE_TO + key, defaultValue);
    Date d = HCUtils.getDatefromString(stringRepresentation);
    return HCUtils.endOfDayForDate(d);
  }
  
  public final void setFileManagerDateTo(String value, String key){
    commitPrefs(HC_FILE_MANAGER_DATE_TO + key, value);
  }

  public int getApplicationMode(){
    return preferences.getInt(kSettingsApplicationMode, APPLICATION_MODE_STORE);
  }

  public void setApplicationMode(int value){
    preferences.edit().putInt(kSettingsApplicationMode, value).commit();
  }

  public void setSessionCookie(String value){
    preferences.edit().putString(kSessionCookie, value).commit();
  }

  public String getSessionCookie() {
    return preferences.getString(kSessionCookie, null);
  }
  
  public boolean isOrientationWarningShown(){
    return preferences.getBoolean(kOrientationWarningIsShown, false);
  }

  public void setOrientationWarningShown(boolean value) {
    preferences.edit().putBoolean(kOrientationWarningIsShown, value).commit();
  }

  public boolean isRumbleBannerShown(){
    return preferences.getBoolean(kRumblefishBannerIsShown, false);
  }

  public void setRumbleBannerShown(boolean isShown) {
    preferences.edit().putBoolean(kRumblefishBannerIsShown, isShown).commit();
  }
  
  public boolean shouldRefreshFeed(){
    return preferences.getBoolean(kShouldRefreshFeed, false);
  }

  public void setShouldRefreshFeed(boolean shouldRefresh) {
    preferences.edit().putBoolean(kShouldRefreshFeed, shouldRefresh).commit();
  }
  
  /**
   * Records the formatted current date only when no install date exists, so later calls leave the
   * first value unchanged.
   */
  public void checkForFirstStartUp(){
    String firstStartUpTimeStamp = preferences.getString(kApplicationInstallDate, null);
    if (firstStartUpTimeStamp == null){
      preferences.edit().putString(kApplicationInstallDate, HCUtils.getFormattedDateString(new Date())).commit();
    }
  }
  
  public String getC2DMRegistrationID() {
    return preferences.getString(kC2DMRegistrationID, null);
  }
  
  public String getPushToken() {
    return preferences.getString(kC2DMRegistrationID, null);
  }

  public void setC2DMRegistrationID(String registrationID) {
    preferences.edit().putString(kC2DMRegistrationID, registrationID).commit();
  }

  public String deviceUUID() {
    return preferences.getString(kDeviceUUID, null);
  }

  public String getApplicationURL() {
    return preferences.getString(kApplicationURL, kDefaultApplicationURL);
  }

  public void setApplicationURL(String applicationURL) {
    preferences.edit().putString(kApplicationURL, applicationURL).commit();
  }

  /**
   * Defaults to 99 when unset; the size and duration getters below follow the same pattern, each
   * with its own fixed default.
   */
  public int getMaxVideos() {
    return preferences.getInt(kMaxVideos, 99);
  }

  public void setMaxVideos(int maxVideos) {
    preferences.edit().putInt(kMaxVideos, maxVideos).commit();
  }

  /**
   * The default needs the L suffix because it exceeds Integer.MAX_VALUE; the next getter's
   * default, 2147483648L, is exactly one more than Integer.MAX_VALUE and needs it for the same
   * reason.
   */
  public long getMaxVideoSize() {
    return preferences.getLong(kMaxVideoSize, 5368709120L);
  }

  public void setMaxVideoSize(long maxVideoSize) {
    preferences.edit().putLong(kMaxVideoSize, maxVideoSize).commit();
  }
  
  public long getMaxSingleFileSize(){
    return preferences.getLong(kMaxSingleFileSize, 2147483648L);
  }

  public void setMaxSingleFileSize(long maxFileSize) {
    preferences.edit().putLong(kMaxSingleFileSize, maxFileSize).commit();
  }

  public int getMaxMovieDuration() {
    return preferences.getInt(kMaxMovieDuration, 1800);
  }

  public void setMaxMovieDuration(int maxMovieDuration) {
    preferences.edit().putInt(kMaxMovieDuration, maxMovieDuration).commit();
  }

  public int getMaxMusicDuration() {
    return preferences.getInt(kMaxMusicDuration, 2400);
  }

  public void setMaxMusicDuration(int maxMusicDuration) {
    preferences.edit().putInt(kMaxMusicDuration, maxMusicDuration).commit();
  }

  public boolean wasFriendInvitation() {
    return preferences.getBoolean(kWasFriendInvite, false);
  }

  public void setWasFriendInvitation(boolean value) {
    preferences.edit().putBoolean(kWasFriendInvite, value).commit();
  }
  
  public boolean areFacebookFriendsSynchronized() {
    return preferences.getBoolean(kFacebookfriendsSynchronized, false);
  }

  public void setFacebookFriendsSynchronized(boolean value) {
    preferences.edit().putBoolean(kFacebookfriendsSynchronized, value).commit();
  }
  
  /**
   * Reads the count, adds one and writes it back in a separate commit; for example, a stored 4
   * becomes 5. The same key feeds getUploadedMoviesCount and the default movie names.
   */
  public void incrementCreatedMoviesCount(){
    int oldValue = preferences.getInt(kCreatedMoviesCount, 0);
    oldValue++;
    preferences.edit().putInt(kCreatedMoviesCount, oldValue).commit();
  }

  
  /**
   * Returns 0 when unset, meaning no CREATE_MENU_* bit is set.
   */
  public int getCreateMovieMenuStateMask() {
    return preferences.getInt(kCreateMenuStateMask, 0);
  }

  public void setCreateMovieMenuStateMask(int value) {
    preferences.edit().putInt(kCreateMenuStateMask, value).commit();
  }

  /**
   * Removes the in-progress upload keys through one editor, so a single commit at the end writes
   * them all together. The cost and theme keys are not among those removed, so they keep their
   * last values.
   */
  void forgetUploadingMovieSettings(){
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(kUploadingMovieOrientation);
    editor.remove(kUploadingMovieFocusType);
    editor.remove(kUploadingMovieName);
    editor.remove(kUploadingMovieDuration);
    editor.remove(kUploadingMovieTranscodingType);
    editor.remove(kUploadingMovieSoundBalance);
    editor.remove(kUploadingMovieRumblefishMediaID);
    editor.remove(kUploadingMovieRumblefishLicenseTerms);
    editor.remove(kUploadingType).commit();
 }

  /**
   * Defaults to WhiteSheet when no theme has been stored.
   */
  public final HCThemeType currentTheme() {
    String key = kApplicationCurrentTheme;
    String defaultValue = HCThemeType.WhiteSheet.toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    HCThemeType value = HCThemeType.valueOf(stringRepresentation);

    return value;
  }

  public final void setCurrentTheme(final HCThemeType theme) {
    commitPrefs(kApplicationCurrentTheme, theme.toString());
  }
  
  /**
   * Defaults to true. The setter takes a boxed Boolean and putBoolean needs a primitive, so
   * passing null throws NullPointerException on unboxing; the same holds for
   * setFeedStorageAutomaticUpdates.
   */
  public Boolean shouldUploadUsingWIFI() {
    return preferences.getBoolean(kApplicationSettingsNetworkOnlyUsingWifi, true);
  }

  public final void setShouldUploadUsingWIFI(final Boolean value) {
    preferences.edit().putBoolean(kApplicationSettingsNetworkOnlyUsingWifi, value).commit();
  }

  
  /**
   * Defaults to Movie when no upload type is stored; forgetUploadingMovieSettings removes this
   * key, so after that call the getter returns Movie again.
   */
  public final HCUploadType uploadingType() {
    String defaultType = HCUploadType.Movie.toString();
    String stringRepresentation = preferences.getString(kUploadingType, defaultType);
    HCUploadType value = HCUploadType.valueOf(stringRepresentation);
    return value;
  }

  public final void setUploadingType(final HCUploadType type) {
    commitPrefs(kUploadingType, type.toString());
  }

  public Boolean feedStorageAutomaticUpdates() {
    return preferences.getBoolean(kFeedStorageAutomaticUpdates, true);
  }

  public void setFeedStorageAutomaticUpdates(final Boolean value) {
    preferences.edit().putBoolean(kFeedStorageAutomaticUpdates, value).commit();
  }
  
  /**
   * A stored value of -1 marks the setting as unset. The upper bound comes from
   * HCUtils.getMaxFeedCache at each call, so a stored size can become invalid later and trigger
   * the fallback. The fallback result is returned but never stored.
   */
  public long feedStorageCacheSize() {
    long maxSize = preferences.getLong(kFeedStorageCache, -1);
    long maxPossible = HCUtils.getMaxFeedCache();
    // Unset or too large: fall back to 90% of the free SD card space
    if (maxPossible < maxSize || maxSize < 0){
      // Dividing before multiplying truncates first: for 1005 available units this gives (1005 /
      // 10) * 9 = 100 * 9 = 900.
      maxSize = (HCUtils.getAvailableSDCardSpace() / 10) * 9;
    }

    return maxSize;
  }

  public void setFeedStorageCacheSize(long feedStorageCacheSize) {
    preferences.edit().putLong(kFeedStorageCache, feedStorageCacheSize).commit();
  }

  /**
   * Returns kFeedStorageMaxDays (30) when no value has been stored.
   */
  public int feedStorageDays() {
    return preferences.getInt(kFeedStorageDays, kFeedStorageMaxDays);
  }

  public void setFeedStorageDays(int feedStorageDays) {
    preferences.edit().putInt(kFeedStorageDays, feedStorageDays).commit();
    
  }

  public String uploadingMovieRumblefishMediaID() {
    return preferences.getString(kUploadingMovieRumblefishMediaID, null);
  }

  public void setUploadingMovieRumblefishMediaID(String rumblefishMediaID) {
    preferences.edit().putString(kUploadingMovieRumblefishMediaID, rumblefishMediaID).commit();
  }

  public String uploadingMovieRumblefishLicenseTerms() {
    return preferences.getString(kUploadingMovieRumblefishLicenseTerms, null);
  }

  public void setUploadingMovieRumblefishLicenseTerms(String rumblefishLicenseTerms) {
    preferences.edit().putString(kUploadingMovieRumblefishLicenseTerms, rumblefishLicenseTerms).commit();
  }

  /**
   * Clears only the media ID and license terms keys, committing both removals in one write; other
   * upload keys are left alone.
   */
  public void clearRumblefishMediaSettingsForMovie() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(kUploadingMovieRumblefishMediaID);
    editor.remove(kUploadingMovieRumblefishLicenseTerms).commit();
  }

  public int uploadingMovieCost() {
    return preferences.getInt(kUploadingMovieCost, 0);
  }

  public void setUploadingMovieCost(int cost) {
    preferences.edit().putInt(kUploadingMovieCost, cost).commit();
  }

  public int uploadingMovieDuration() {
    return preferences.getInt(kUploadingMovieDuration, 0);
  }

  public void setUploadingMovieDuration(int duration) {
    preferences.edit().putInt(kUploadingMovieDuration, duration).commit();
  }

  /**
   * The fallback name uses the created-movie count plus one, so with 4 created movies an unnamed
   * upload is offered the template filled with 5. A stored name always takes priority.
   */
  public String uploadingMovieName(final Context context) {
    int moviesCount = preferences.getInt(kCreatedMoviesCount, 0);
    moviesCount++;
    String name = preferences.getString(kUploadingMovieName, getDefaultMovieName(context, moviesCount));
    return name;
  }

  public int getUploadedMoviesCount(){
    return preferences.getInt(kCreatedMoviesCount, 0);
  }
  
  /**
   * Fills the minimovie_template string resource with String.format, so that template must contain
   * one format specifier that accepts an int.
   */
  public String getDefaultMovieName(final Context context, final int moviesCount) {
    String movieTemplateString = context.getString(R.string.minimovie_template);
    String name = String.format(movieTemplateString, moviesCount);
    return name;
  }

  /**
   * Uses the same count-plus-one rule as uploadingMovieName, but ignores any stored upload name.
   */
  public String getDefaultMovieName(final Context context) {
    int moviesCount = preferences.getInt(kCreatedMoviesCount, 0);
    moviesCount++;
    
    return getDefaultMovieName(context, moviesCount);
  }
  
  public void setUploadingMovieName(String uploadingMovieName) {
    preferences.edit().putString(kUploadingMovieName, uploadingMovieName).commit();
  }

  public String uploadingMovieTheme() {
    return preferences.getString(kUploadingMovieTheme, null);
  }

  public void setUploadingMovieTheme(String theme) {
    preferences.edit().putString(kUploadingMovieTheme, theme).commit();
 }

  /**
   * Returns 0.0f when no balance has been stored.
   */
  public float uploadingMovieSoundBalance() {
    return preferences.getFloat(kUploadingMovieSoundBalance, 0.0f);
  }

  public void setUploadingMovieSoundBalance(float balance) {
    preferences.edit().putFloat(kUploadingMovieSoundBalance, balance).commit();
 }

  /**
   * Defaults to NotDetected when no orientation has been stored.
   */
  public final HCMovieOrientationType uploadingMovieOrientation() {
    String key = kUploadingMovieOrientation;
    String defaultValue = HCMovieOrientationType.NotDetected.toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    HCMovieOrientationType value = HCMovieOrientationType.valueOf(stringRepresentation);
    
    return value;
  }

  public final void setUploadingMovieOrientation(final HCMovieOrientationType orientation) {
    commitPrefs(kUploadingMovieOrientation, orientation.toString());
  }

  /**
   * The default comes from defaultVideoTranscodingType, so when neither key is set the result is
   * High, and changing that default changes uploads that have no explicit type.
   */
  public final HCMovieTranscodingType uploadingMovieTranscodingType() {
    String key = kUploadingMovieTranscodingType;
    String defaultValue = defaultVideoTranscodingType().toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    HCMovieTranscodingType value = HCMovieTranscodingType.valueOf(stringRepresentation);
    return value;
  }

  public final void setUploadingMovieTranscodingType(final HCMovieTranscodingType transcodingType) {
    commitPrefs(kUploadingMovieTranscodingType, transcodingType.toString());
  }
  
  public final HCMovieFocusType uploadingMovieFocusType() {
    String key = kUploadingMovieFocusType;
    String defaultValue = HCMovieFocusType.Balanced.toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    HCMovieFocusType value = HCMovieFocusType.valueOf(stringRepresentation);
    return value;
  }

  public final void setUploadingMovieFocusType(final HCMovieFocusType transcodingType) {
    commitPrefs(kUploadingMovieFocusType, transcodingType.toString());
  }
  
  
  /**
   * Defaults to High; uploadingMovieTranscodingType reads this value as its own fallback.
   */
  public final HCMovieTranscodingType defaultVideoTranscodingType() {
    String key = kDefaultTranscodingType;
    String defaultValue = HCMovieTranscodingType.High.toString();
    String stringRepresentation = preferences.getString(key, defaultValue);
    HCMovieTranscodingType value = HCMovieTranscodingType.valueOf(stringRepresentation);
    return value;
  }

  public final void setDefaultVideoTranscodingType(final HCMovieTranscodingType transcodingType) {
    commitPrefs(kDefaultTranscodingType, transcodingType.toString());
  }

  /**
   * Same scheme as getFileManagerDateFrom, but under the HC_FILTER_DATE_FROM prefix, so the filter
   * and file-manager date ranges for the same key stay separate.
   */
  public final Date defaultFilterDateFrom(String key){
    GregorianCalendar c = new GregorianCalendar(2000, 0, 1);
    String defaultValue = HCUtils.getFormattedDateString(c.getTime());
    String stringRepresentation = preferences.getString(HC_FILTER_DATE_FROM + key, defaultValue);
    return HCUtils.getDatefromString(stringRepresentation);
  }

  public final void setDefaultFilterDateFrom(String value, String key){
    commitPrefs(HC_FILTER_DATE_FROM + key, value);
  }

  /**
   * Stored or default dates are moved to the end of their day, so a range ending on a given date
   * includes that whole day.
   */
  public final Date defaultFilterDateTo(String key){
    Date date = new Date();
    String defaultValue = HCUtils.getFormattedDateString(date);
    String stringRepresentation = preferences.getString(HC_FILTER_DATE_TO + key, defaultValue);
    Date d = HCUtils.getDatefromString(stringRepresentation);
    return HCUtils.endOfDayForDate(d);
  }

  public final void setDefaultFilterDateTo(String value, String key){
    commitPrefs(HC_FILTER_DATE_TO + key, value);
  }

  /**
   * Relative range types start from a date computed back from now; every other type, including
   * Custom, uses the stored custom start date. The result is always moved to the beginning of its
   * day.
   */
  public final Date currentFilterDateFrom(String key){
    HCFilterDateRangeType rangeType = defaultDateRangeType(key);
    Date date = null;
    if (rangeType.equals(HCFilterDateRangeType.OneDay)){
      date = HCUtils.getOneDayPreviousDate();
    }else if (rangeType.equals(HCFilterDateRangeType.OneWeek)){
      date = HCUtils.getOneWeekPreviousDate();
    }else if (rangeType.equals(HCFilterDateRangeType.OneMonth)){
      date =  HCUtils.getOneMonthPreviousDate();
    }else{
      date = defaultFilterDateFrom(key);
    }
  
    return HCUtils.beginningOfDayForDate(date);
  }
  
  /**
   * Only Custom uses the stored end date, which defaultFilterDateTo already extends to the end of
   * the day; every other range ends at the end of today.
   */
  public final Date currentFilterDateTo(String key){
    HCFilterDateRangeType rangeType = defaultDateRangeType(key);
    Date date = null;
    if (rangeType.equals(HCFilterDateRangeType.Custom)){
      date = defaultFilterDateTo(key);
    }else{
      date = HCUtils.endOfDayForDate(new Date());
    }
    return date;
  }
      
  
  /**
   * Defaults to Reverse, the same default as the file-manager order.
   */
  public final HCMediaFilterOrder defaultMediaFilterOrder(String key){
    String defaultValue = HCMediaFilterOrder.Reverse.toString();
    String stringRepresentation = preferences.getString(HC_FILTER_MEDIA_ORDER + key, defaultValue);
    return HCMediaFilterOrder.valueOf(stringRepresentation);
  }

  public final void setDefaultMediaFilterOrder(HCMediaFilterOrder description, String key){
    commitPrefs(HC_FILTER_MEDIA_ORDER + key, description.toString());
  }
  
  
  /**
   * Defaults to All when no media type is stored for this key.
   */
  public final HCFilterMediaType defaultMediaFilterType(String key){
    String defaultValue = HCFilterMediaType.All.toString();
    String stringRepresentation = preferences.getString(HC_FILTER_MEDIA_TYPE + key, defaultValue);
    return HCFilterMediaType.valueOf(stringRepresentation);    
  }

  public final void setDefaultMediaFilterType(HCFilterMediaType type, String key){
    commitPrefs(HC_FILTER_MEDIA_TYPE + key, type.toString()); 
  }

  /**
   * Defaults to Custom, so until a range type is saved, currentFilterDateFrom and
   * currentFilterDateTo use the stored or default custom dates.
   */
  public final HCFilterDateRangeType defaultDateRangeType(String key){
    String defaultValue = HCFilterDateRangeType.Custom.toString();
    String stringRepresentation = preferences.getString(HC_FILTER_DATE_RANGE_TYPE + key, defaultValue);
    HCFilterDateRangeType value = HCFilterDateRangeType.valueOf(stringRepresentation);

    return value;    
  }

  public final void setDefaultDateRangeType(HCFilterDateRangeType type, String key){
    commitPrefs(HC_FILTER_DATE_RANGE_TYPE + key, type.toString()); 
  }

  public final void setLoginType(HCLoginType loginType){
    commitPrefs(HC_LoginType, loginType.toString());
  } 

  /**
   * Returns Guest when no login type has been stored.
   */
  public final HCLoginType getLoginType(){
    String type = preferences.getString(HC_LoginType, HCLoginType.Guest.toString());
    return HCLoginType.valueOf(type);
  }

  /**
   * Stored as a boolean that getHCLoggedInStatus reads back, defaulting to false.
   */
  public final void setHCLoggedInStatus(boolean isLoggedin){
    commitPrefs(HC_HighlightLoginStatus, isLoggedin);
  }

  public final boolean getHCLoggedInStatus(){
   return preferences.getBoolean(HC_HighlightLoginStatus, false);
  }
  /**
   * Returns tab index 0 when no tab has been stored.
   */
  public final int getLastOpenedTab(){
   return preferences.getInt(HC_LastOpenedTab, 0);
  }

  public final void setLastOpenedTab(int tabIndex){
    commitPrefs(HC_LastOpenedTab, tabIndex);
  }

  /**
   * Stores the count as given; any incrementing is up to the caller, unlike
   * incrementCreatedMoviesCount.
   */
  public final void setLoginCount(int count){
    commitPrefs(HC_LoginCount, count);
  }

  public final int getLoginCount(){
    return preferences.getInt(HC_LoginCount, 0);
  }

   /**
    * These auto-login getters return "" rather than null when unset, unlike the token getters
    * further down.
    */
   public final String getAutoLoginEmail(){
   return preferences.getString(kAutoLoginEmail, "");
  }    
   
   public final String getAutoLoginName(){
	   return preferences.getString(kAutoLoginName, "");
  }
    
  public final String getAutoLoginPword(){
    return preferences.getString(kAutoPassword, "");
  }  

  public final void setAutoLoginEmail(String autoLoginEmail){
	  commitPrefs(kAutoLoginEmail, autoLoginEmail);
 }

  public final void setAutoLoginPword(String autoLoginPword){
    commitPrefs(kAutoPassword, autoLoginPword);
  }
	  public final void setAutoLoginName(String autoLoginName){
	  commitPrefs(kAutoLoginName, autoLoginName);
  } 
  
  public final String getFacebookAccessToken(){
   return preferences.getString(HC_FacebookAccessToken, null);
  }

  public final void setFacebookAccessToken(final String token){
    commitPrefs(HC_FacebookAccessToken, token);
  }

  public final String getFacebookName(){
    return preferences.getString(HC_FacebookLoginName, "");
   }

  /**
   * A null name is stored as "", so stored values are never null; the ID and cookie setters below
   * do the same.
   */
  public final void setFacebookName(final String facebookName) {
    commitPrefs(HC_FacebookLoginName, facebookName == null ? "" : facebookName);
  }

  public final String getFacebookID(){
    return preferences.getString(HC_FacebookLoginID, "");
   }

  public final void setFacebookID(final String facebookName) {
      commitPrefs(HC_FacebookLoginID, facebookName == null ? "" : facebookName);
  }
  
  public String getFacebookApplicationId(){
	  return kFacebookApplicationID; 
  }
  
  public final String getFacebookCookies(){
	  return preferences.getString(HC_FacebookCookies, "");
  }
  public final void setFacebookCookies(final String cookies) {
	  commitPrefs(HC_FacebookCookies, cookies == null ? "" : cookies);
  }
  
  /**
   * The token, secret and name getters from here on return null when unset, so callers must check
   * for null before using them.
   */
  public final String getTwitterAccessToken(){
    return preferences.getString(HC_TwitterAccessToken, null);
  }

  public final void setTwitterAccessToken(String token){
    commitPrefs(HC_TwitterAccessToken, token);
  }

  public final String getTwitterAccessTokenSecret(){
    return preferences.getString(HC_TwitterAccessTokenSecret, null);
  }
  public final void setTwitterAccessSecret(String secret){
     commitPrefs(HC_TwitterAccessTokenSecret, secret);
  }
  public final String getTwitterName(){
    return preferences.getString(HC_TwitterLoginName, null);
  }

  public final void setTwitterName(String name) {
    commitPrefs(HC_TwitterLoginName, name);
  }

  
  
  public final String getNicoNicoLogin(){
    return preferences.getString(HC_NiconicoLoginName, null);
  }


  public final void setNicoNicoLogin(final String login) {
    commitPrefs(HC_NiconicoLoginName, login);
  }

  
  public final String getNicoNicoPassword(){
    return preferences.getString(HC_NiconicoPassword, null);
  }
  public final void setNicoNicoPassword(String secret){
    commitPrefs(HC_NiconicoPassword, secret);
  }

  
  public final String getNicoNicoToken(){
    return preferences.getString(HC_NiconicoToken, null);
  }
  public final void setNicoNicoToken(String token){
    commitPrefs(HC_NiconicoToken, token);
  }

  
  public final String getMixiAccessToken(){
    return preferences.getString(HC_MixiAccessToken, null);
  }
  public final void setMixiAccessToken(String token){
    commitPrefs(HC_MixiAccessToken, token);
  }

  public final String getMixiRefreshToken(){
    return preferences.getString(HC_MixiRefreshToken, null);
  }
  public final void setMixiRefreshToken(String token){
    commitPrefs(HC_MixiRefreshToken, token);
  }

  /**
   * Returns 0L when unset. The setter passes a long, so Java overload resolution picks the long
   * variant of commitPrefs.
   */
  public final long getMixiExpiration(){
    return preferences.getLong(HC_MixiExpiration, 0L);
  }
  public final void setMixiExpiration(long time){
    commitPrefs(HC_MixiExpiration, time);
  }

  
  
  public final String getMixiName(){
    return preferences.getString(HC_MixiName, null);
  }
  public final void setMixiName(String name){
    commitPrefs(HC_MixiName, name);
  }

  
  public final String getMixiID(){
    return preferences.getString(HC_MixiID, null);
  }
  public final void setMixiID(String mixiID){
    commitPrefs(HC_MixiID, mixiID);
  }

  
  
  public final String getYoutubeLogin(){
    return preferences.getString(HC_YoutubeLoginName, null);
  }


  public final void setYoutubeLogin(final String login) {
    commitPrefs(HC_YoutubeLoginName, login);
  }

  
  public final String getYoutubePassword(){
    return preferences.getString(HC_YoutubePassword, null);
  }
  public final void setYoutubePassword(String secret){
    commitPrefs(HC_YoutubePassword, secret);
  }

  
  public final String getYoutubeToken(){
    return preferences.getString(HC_YoutubeToken, null);
  }
  public final void setYoutubeToken(String token){
    commitPrefs(HC_YoutubeToken, token);
  }

  
  
  //**************************************************************************** PRIVATE HELPERS
  private void commitPrefs(String key, String value){
    // Each commitPrefs overload opens a fresh editor and commits synchronously, so every setter
    // that uses them performs its own write; batching several keys needs a single editor, as in
    // forgetUploadingMovieSettings.
    preferences.edit().putString(key, value).commit();
  }
  
  private void commitPrefs(String key, boolean value){
    preferences.edit().putBoolean(key, value).commit();
  }
  
  private void commitPrefs(String key, int value){
    preferences.edit().putInt(key, value).commit();
  }

  /**
   * Selected for long arguments such as expiration times, while int arguments such as tab indexes
   * and login counts resolve to the int overload above, so each value is stored with the matching
   * getInt or getLong type.
   */
  private void commitPrefs(String key, long value){
    preferences.edit().putLong(key, value).commit();
  }

  
}
