/*
 * Persists the login handle and password as strings in one private preferences file; each getter
 * returns null until its setter has run. Every call resolves the file through
 * YouChatManager.mAppContext, which must be set before any method here is used.
 */
package com.evtabex.youchatlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged in user's handle and password in the app's SharedPreferences, so a saved
 * session outlives a new YouChatManager.init.
 */
public class SessionManager {

    private static final String PREFS_NAME = "youchat_session";
    private static final String KEY_USER_HANDLE = "user_handle";
    private static final String KEY_PASSWORD = "password";

    private static SessionManager mSessionManager;

    public static SessionManager getInstance() {
        if (mSessionManager == null) {
            mSessionManager = new SessionManager();
        }
        return mSessionManager;
    }

    private SharedPreferences getPrefs() {
        return YouChatManager.mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setUserName(String handle) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getter called right after already sees the new value.
        getPrefs().edit().putString(KEY_USER_HANDLE, handle).apply();
    }

    public String getUserHandle() {
        return getPrefs().getString(KEY_USER_HANDLE, null);
    }

    public void setPassword(String password) {
        getPrefs().edit().putString(KEY_PASSWORD, password).apply();
    }

    public String getPassword() {
        return getPrefs().getString(KEY_PASSWORD, null);
    }
}
