/*
 * Base for stored rows: insertToDb writes the object, and readFromCursor returns a row object read
 * from the cursor's columns starting at offset.
 */
package com.evtabex.youchatlib.models;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A row of one of the library's tables. DBHelper builds each row read back through
 * readFromCursor of an instance made with the no-argument constructor.
 */
public abstract class BaseItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract void insertToDb();

	public abstract BaseItem readFromCursor(Cursor cursor, int offset);
}
