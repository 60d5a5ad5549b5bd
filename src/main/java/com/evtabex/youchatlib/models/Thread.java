/*
 * Plain holder pairing a thread id with a one-to-one or group type.
 */
package com.evtabex.youchatlib.models;

public class Thread {
	public static enum ThreadType{
		ONE_TO_ONE,
		GROUP;
	}
	public int id;
	public ThreadType type;
}
