/*
 * Holds one shared tag string for log calls.
 */
package com.evtabex.youchatlib.utils;

public class Constants {

    public final static String LOG_TAG = "YOUCHAT";

}
