/*
 * Keeps the app's persistent settings in the private "applock" SharedPreferences file behind one
 * process-wide instance. Each setter writes one key with apply(), which updates the in-memory
 * values at once and writes to disk in the background without reporting failure. Each getter
 * checks whether its key exists and returns a fixed default when it does not, so callers get a
 * usable value, such as "PIN" for the lock type or true for the manager switch. Besides the fixed
 * keys, per-package lock states are stored under the package name itself.
 */
package com.evdelia.applockmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
  private static final String PIN = "pin";
  private static final String PREFERENCES_NAME = "applock";
  private static final String APP_LOCK_MANAGE_ENABLE_DISABLE = "app_lock_enable_disable";
  private static final String APP_LOCK_BG_COLOR = "APP_LOCK_BG_COLOR";
  private static final String APP_LOCK_ACCESSIBILITY_SERVICE = "APP_LOCK_ACCESSIBILITY_SERVICE";
  private boolean accessServiceRunning;
  private String phoneNumber;
  /**
   * The one shared instance, created lazily by getInstance.
   */
  private static SharedPrefUtils sharedPrefUtils;
  private final Context context;
  private SharedPreferences sharedPrefs;
  public static final String CURRENTPACKAGENAME = "currentpackagename";
  public static final String AUTO_SCREEN_LOCK = "AUTO_SCREEN_LOCK";
  public static final String LOCK_TYPE = "lock_type";
  public static final String APP_LOCK_MANAGER_NEW_FEATURES = "new_feature";
  public static final String APP_LOCK_REMOTE_LOCK_SETUP = "remote_lock_setup";
    public static final String APP_LOCK_REMOTE_LOCK_PHONE_NUMBER_TYPE = "remote_lock_phone_number_type";
  public static final String APP_LOCK_REMOTE_LOCK_PHONE_NUMBER = "remote_phone_number";
  public static final String APP_LOCK_REMOTE_LOCK_PASSC_CODE = "remote_phone_pass_code";
  public static final String APP_LOCK_BLOCK_MESSAGES = "APP_LOCK_BLOCK_MESSAGES";
  public static final String APP_LOCK_REMOTE_LOCK = "REMOTE_LOCK";
    public static final String APP_LOCK_BLOCK_CALLS = "block_all_calls";
    private boolean newFeatureUpdateShown;
    private boolean remoteLockSetup;
  private boolean allowRemoteLock;
  private boolean blockAllCalls;
  private String remoteLockPhoneNumberType;
  private String lockScreenBgColor;
  private Object lockType;

  /**
   * Private, so instances come only through getInstance.
   */
  private SharedPrefUtils(Context context) {
    this.context = context;
    sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }


  /**
   * The first call creates the instance with the context it is given. Later calls return that same
   * instance and ignore their argument, so the first caller's context is the one held from then
   * on.
   */
  public static SharedPrefUtils getInstance(Context context) {
    if (sharedPrefUtils == null) {
      sharedPrefUtils = new SharedPrefUtils(context);
    }
    return sharedPrefUtils;
  }

  public void setPin(String pin) {
    sharedPrefs.edit().putString(PIN, pin).apply();
  }

  /**
   * Returns the empty string when no PIN has been saved, as is the case before SetupPinActivity
   * finishes its confirmation step.
   */
  public String getPin() {
    if (sharedPrefs.contains(PIN)) {
      return sharedPrefs.getString(PIN, "");
    }
    return "";
  }

  /**
   * The package name itself is the key, so these entries share one namespace with the fixed keys
   * of this class.
   */
  public void setPackageLockStatus(String packageName, String lockStatus) {
    sharedPrefs.edit().putString(packageName, lockStatus).apply();
  }

  /**
   * An unknown package gives the empty string, not either lock status value.
   */
  public String getPackageLockStatus(String packageName) {
    if (sharedPrefs.contains(packageName)) {
      return sharedPrefs.getString(packageName, "");
    }
    return "";
  }

  /**
   * Keeps a single package name under a fixed key; each call replaces the previous one.
   */
  public void setCurrentPackageName(String packageName) {
    sharedPrefs.edit().putString(CURRENTPACKAGENAME, packageName).apply();
  }

  public String getCurrentPackageName() {
    if (sharedPrefs.contains(CURRENTPACKAGENAME)) {
      return sharedPrefs.getString(CURRENTPACKAGENAME, "");
    }
    return "";
  }

  public void setAppLockManageEnableDisable(boolean status) {
    sharedPrefs.edit().putBoolean(APP_LOCK_MANAGE_ENABLE_DISABLE, status).apply();
  }

  /**
   * Defaults to true, so the manager counts as enabled until the switch is first turned off.
   */
  public boolean getAppLockManageEnableDisable() {
    if (sharedPrefs.contains(APP_LOCK_MANAGE_ENABLE_DISABLE)) {
      return sharedPrefs.getBoolean(APP_LOCK_MANAGE_ENABLE_DISABLE, true);
    }
    return true;
  }

  /**
   * Off by default. SettingsActivity writes it from the auto screen lock check box.
   */
  public boolean isAutoScreenLockFeatureEnabled(){
    if(sharedPrefs.contains(AUTO_SCREEN_LOCK)){
      return sharedPrefs.getBoolean(AUTO_SCREEN_LOCK, false);
    }
    return false;
  }

  public void setAutoScreenLockFeatureEnabled(boolean status){
    sharedPrefs.edit().putBoolean(AUTO_SCREEN_LOCK, status).apply();
  }

  /**
   * Defaults to "PIN". SettingsActivity writes only "PIN" or "Fingerprint".
   */
  public String getLockType(){
    if(sharedPrefs.contains(LOCK_TYPE)){
      return sharedPrefs.getString(LOCK_TYPE, "PIN");
    }
    return "PIN";
  }

  public void setLockType(String lockType){
    sharedPrefs.edit().putString(LOCK_TYPE, lockType).apply();
  }

  /**
   * False until set, so a caller sees the new-feature notice as not yet shown.
   */
  public boolean getNewFeatureUpdateShown(){
    if(sharedPrefs.contains(APP_LOCK_MANAGER_NEW_FEATURES)){
      return sharedPrefs.getBoolean(APP_LOCK_MANAGER_NEW_FEATURES, false);
    }
    return false;
  }

  public void setNewFeatureUpdateShown(boolean status){
    sharedPrefs.edit().putBoolean(APP_LOCK_MANAGER_NEW_FEATURES, status).apply();
  }

  public void setBlockAllCalls(boolean status){
    sharedPrefs.edit().putBoolean(APP_LOCK_BLOCK_CALLS, status).apply();
  }

  /**
   * Off until set, like the other blocking and remote-lock flags below.
   */
  public boolean getBlockAllCalls(){
    if(sharedPrefs.contains(APP_LOCK_BLOCK_CALLS)){
      return sharedPrefs.getBoolean(APP_LOCK_BLOCK_CALLS, false);
    }
    return false;
  }

  public boolean getAllowRemoteLock(){
    if(sharedPrefs.contains(APP_LOCK_REMOTE_LOCK)){
      return sharedPrefs.getBoolean(APP_LOCK_REMOTE_LOCK, false);
    }
    return false;
  }

  public void setAllowRemoteLock(boolean status){
    sharedPrefs.edit().putBoolean(APP_LOCK_REMOTE_LOCK, status).apply();
  }

  public boolean getRemoteLockSetup(){
    if(sharedPrefs.contains(APP_LOCK_REMOTE_LOCK_SETUP)){
      return sharedPrefs.getBoolean(APP_LOCK_REMOTE_LOCK_SETUP, false);
    }
    return false;
  }

  public void setRemoteLockSetup(boolean status){
    sharedPrefs.edit().putBoolean(APP_LOCK_REMOTE_LOCK_SETUP, status).apply();
  }

  public void setRemoteLockPhoneNumberType(String status){
    sharedPrefs.edit().putString(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER_TYPE, status).apply();
  }

  /**
   * Defaults to "Any" when no type has been saved.
   */
  public String getRemoteLockPhoneNumberType(){
    if(sharedPrefs.contains(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER_TYPE)){
      return sharedPrefs.getString(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER_TYPE, "Any");
    }
    return "Any";
  }

  public void setPhoneNumber(String phoneNumber){
    sharedPrefs.edit().putString(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER, phoneNumber).apply();
  }

  public void setPassCode(String passCode) {
    sharedPrefs.edit().putString(APP_LOCK_REMOTE_LOCK_PASSC_CODE, passCode).apply();
  }

  /**
   * The phone number and pass code both return the empty string when nothing has been saved.
   */
  public String getPhoneNumber(){
    if(sharedPrefs.contains(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER)){
      return sharedPrefs.getString(APP_LOCK_REMOTE_LOCK_PHONE_NUMBER, "");
    }
    return "";
  }

  public String getPassCode(){
    if(sharedPrefs.contains(APP_LOCK_REMOTE_LOCK_PASSC_CODE)){
      return sharedPrefs.getString(APP_LOCK_REMOTE_LOCK_PASSC_CODE, "");
    }
    return "";
  }

  public void setLockScreenBgColor(String color){
    sharedPrefs.edit().putString(APP_LOCK_BG_COLOR, color).apply();
  }

  /**
   * Returns the color string saved from the picker result in SettingsActivity, or the fixed
   * default color string when none was saved.
   */
  public String getLockScreenBgColor(){
    if(sharedPrefs.contains(APP_LOCK_BG_COLOR)){
      return sharedPrefs.getString(APP_LOCK_BG_COLOR, "#4DB6AC");
    }
    return "#4DB6AC";
  }

  /**
   * Stores only a flag. Nothing here checks whether any service is actually running, so the value
   * is whatever was last written.
   */
  public void setAccessServiceRunning(boolean serviceRunning){
    sharedPrefs.edit().putBoolean(APP_LOCK_ACCESSIBILITY_SERVICE, serviceRunning).apply();
  }

  public boolean getAccessServiceRunning(){
    if(sharedPrefs.contains(APP_LOCK_ACCESSIBILITY_SERVICE)){
      return sharedPrefs.getBoolean(APP_LOCK_ACCESSIBILITY_SERVICE, false);
    }
    return false;
  }

  /**
   * Off until set.
   */
  public boolean getBlockAllMessagesStatus() {
    if(sharedPrefs.contains(APP_LOCK_BLOCK_MESSAGES)){
      return sharedPrefs.getBoolean(APP_LOCK_BLOCK_MESSAGES, false);
    }
    return false;
  }

  public void setBlockAllMessagesStatus(boolean status){
    sharedPrefs.edit().putBoolean(APP_LOCK_BLOCK_MESSAGES, status).apply();
  }
}
