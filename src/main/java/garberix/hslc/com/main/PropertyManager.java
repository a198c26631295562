/*
 * Wraps the app's default SharedPreferences behind a lazily created process-wide instance that
 * MyPhoneAPI and WebViewInterface share through getInstatnce. One Editor is kept, and every setter
 * commits synchronously, so each write is on disk when the setter returns. Getters fall back to an
 * empty string, false or 0 for missing keys.
 */
package garberix.hslc.com.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressLint("CommitPrefEdits")
public class PropertyManager {
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    public PropertyManager(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPrefs.edit();
    }
    /**
     * Creates the instance on the first call only; later contexts are ignored, so callers pass the
     * application context.
     */
    static public PropertyManager getInstatnce(Context context){
        if (propertyManager == null) {
            propertyManager = new PropertyManager(context);
        }
        return propertyManager;
    }
    public static PropertyManager propertyManager;
    public boolean isLogin() {
        return mPrefs.getBoolean("LOGIN_YN", false);
    }
    /**
     * A null personNo removes PERSON_NO, so getPersonNo then returns an empty string.
     */
    public void setLogin(boolean login, String personNo) {
        mEditor.putBoolean("LOGIN_YN", login);
        mEditor.putString("PERSON_NO", personNo);
        mEditor.commit();
    }
    /**
     * Also stores the phone number, in the same commit as the login fields.
     */
    public void setLogin(boolean login, String personNo, String phonNo) {
        mEditor.putBoolean("LOGIN_YN", login);
        mEditor.putString("PERSON_NO", personNo);
        mEditor.putString("PHONE_NO", phonNo);
        mEditor.commit();
    }
    public String getPersonNo() {
        return mPrefs.getString("PERSON_NO", "");
    }
    public String getPhoneNo() { return mPrefs.getString("PHONE_NO", ""); }
    public String getToken() { return mPrefs.getString("FCM_TOKEN", ""); }
    public boolean isAgreePhoneinfo() {
        return mPrefs.getBoolean("PHONE_INFO_AGREE", false);
    }
    public void setAgreePhoneinfo(boolean agree) {
        mEditor.putBoolean("PHONE_INFO_AGREE", agree);
        mEditor.commit();
    }

    public String getString(String key) {
        return mPrefs.getString(key, "");
    }
    public void setProperty(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }
    public int getInt(String key){  return mPrefs.getInt(key,0); }
    public void setProperty(String key, int value){
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public boolean getBoolean(String key){  return mPrefs.getBoolean(key,false); }
    public void setProperty(String key, boolean value){
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

}
