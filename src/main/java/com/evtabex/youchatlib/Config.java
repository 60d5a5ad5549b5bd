/*
 * Holds process-wide static connection settings: server address, Jabber ID suffix, keep-alive ping
 * interval and roster subscription mode, each with a setter. The setters only assign fields, so a
 * new value matters only to code that reads the field afterwards.
 */
package com.evtabex.youchatlib;

import android.text.TextUtils;

import org.jivesoftware.smack.Roster;

public class Config {
    public static String SERVER_URL;
    static String JABBER_ID_SUFFIX;

    /**
     * Milliseconds, so the default is 15 seconds.
     */
    public static long CONTINOUS_PING_INTERVAL = 15000L;

    public static Roster.SubscriptionMode SUBSCRIPTION_MODE = Roster.SubscriptionMode.manual;

    /**
     * The suffix follows the URL only while it is unset or empty: with no suffix,
     * setServerUrl("a") gives suffix "a", and a later setJabberIdSuffix("b") replaces it with "b".
     */
    public static final void setServerUrl(String url){
        SERVER_URL = url;
        if (TextUtils.isEmpty(JABBER_ID_SUFFIX)) {
            JABBER_ID_SUFFIX = url;
        }
    }

    public static final void setJabberIdSuffix(String suffix){
        JABBER_ID_SUFFIX = suffix;
    }

    public static final String getJabberIdSuffix(){
        return JABBER_ID_SUFFIX;
    }

    public static void setContinuousPingInterval(long intervalInMilli){
        CONTINOUS_PING_INTERVAL = intervalInMilli;
    }

    public static void setSubscriptionMode(Roster.SubscriptionMode subscriptionMode){
        SUBSCRIPTION_MODE = subscriptionMode;
    }
}
