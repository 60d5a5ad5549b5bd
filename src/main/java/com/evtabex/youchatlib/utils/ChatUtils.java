/*
 * Builds a Jabber id by appending an at-sign and configured suffix, and recovers the user id.
 */
package com.evtabex.youchatlib.utils;

import com.evtabex.youchatlib.Settings;

public class ChatUtils {

    public static String getJid(String uid) {
        return uid + "@" + Settings.getJabberIdSuffix();
    }

    public static String getUserId(String jabberId) {
        // Keeps the text before the first at-sign, or the whole string when none exists.
        return jabberId.split("@")[0];
    }

}
