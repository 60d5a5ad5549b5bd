/*
 * Models a roster contact and stores it as a row of the USER SQLite table, with Android Parcel
 * support. A Smack RosterEntry is mapped into the TYPE_ and STATUS_ codes, and updateOrInsertToDb
 * then looks up the handle through DBHelper to choose between updating the existing row and
 * inserting a new one. The handle, not _id, is the key for update and delete, while Columns fixes
 * the column order that createTable emits and readFromCursor reads by offset.
 */
package com.evtabex.youchatlib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.evtabex.youchatlib.utils.ChatUtils;
import com.evtabex.youchatlib.utils.DBHelper;
import com.evtabex.youchatlib.utils.Logger;
import com.evtabex.youchatlib.utils.SQLColumn;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

public class User extends BaseItem implements Parcelable {
	private static final long serialVersionUID = 1L;
	
	public static int COUNT_ROW;
	
	public static final int TYPE_FRIEND=1;
	public static final int TYPE_SENT_INVITE=2;
	public static final int TYPE_RECEIVED_INVITE=3;
	public static final int TYPE_NONE=4;
	
	public static final int STATUS_SUBSCRIBE=1;
	public static final int STATUS_SUBSCRIPTION_PENDING=2;
	public static final int STATUS_UNSUBSCRIBE=3;
	public static final int STATUS_UNSUBSCRIPTION_PENDING=4;
	
	public static final String TABLENAME = "USER";
	    
	private Long _id;
	public String handle;
	public String fullName;
	public int type;
	public int status;
	
	public User(){
		
	}
	
	/**
	 * Subscription direction maps to type: both gives TYPE_FRIEND, from gives
	 * TYPE_RECEIVED_INVITE, to gives TYPE_SENT_INVITE, and anything else gives TYPE_NONE.
	 */
	public User(RosterEntry entry){
		this.fullName=entry.getName();
		
		Logger.i(entry.getUser(), ChatUtils.getUserId(entry.getUser()));
		// The handle is the user id from ChatUtils.getUserId, the same form ChatMessage stores in
		// to and from.
		this.handle=ChatUtils.getUserId(entry.getUser());
		
		if(entry.getType()==RosterPacket.ItemType.both)
			this.type=TYPE_FRIEND;
				
		else if(entry.getType()==RosterPacket.ItemType.from)
			this.type=TYPE_RECEIVED_INVITE;
			
		else if(entry.getType()==RosterPacket.ItemType.to)
			this.type=TYPE_SENT_INVITE;
			
		else this.type=TYPE_NONE;
		
		// Each pending state maps to its STATUS_ code; when the entry's status matches none of the
		// four, status stays 0, which equals none of the constants.
		if(entry.getStatus()==RosterPacket.ItemStatus.subscribe)
			this.status=STATUS_SUBSCRIBE;
				
		else if(entry.getStatus()==RosterPacket.ItemStatus.unsubscribe)
			this.status=STATUS_UNSUBSCRIBE;
		
		else if(entry.getStatus()==RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)
			this.status=STATUS_SUBSCRIPTION_PENDING;
		
		else if(entry.getStatus()==RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING)
			this.status=STATUS_UNSUBSCRIPTION_PENDING;
	}

	public User(Long _id, String handle, String fullName, int type, int status) {
		this._id = _id;
		this.handle = handle;
		this.fullName = fullName;
		this.type = type;
		this.status = status;
	}

	@Override
	public String toString() {
		return "User [handle=" + handle + ", fullName=" + fullName + ", type="
				+ type + "]";
	}

	public static class Columns{
		private static List<SQLColumn> mColumns =new ArrayList<SQLColumn>();
		public static final SQLColumn _ID = new SQLColumn(0, Long.class, "_id", true, "_ID");
		public static final SQLColumn HANDLE = new SQLColumn(1, String.class, "handle", false, "HANDLE");
		public static final SQLColumn TYPE = new SQLColumn(2, Integer.class, "type", false, "TYPE");
		public static final SQLColumn FULLNAME = new SQLColumn(3, String.class, "fullname", false, "FULLNAME");
		public static final SQLColumn STATUS = new SQLColumn(4, Integer.class, "status", false, "STATUS");
		
		/**
		 * The list order, with fullname before type, is what createTable emits and what
		 * readFromCursor reads by offset.
		 */
		public static List<SQLColumn> getColumns(){
			if (mColumns.isEmpty()){
				mColumns.add(_ID);
				mColumns.add(HANDLE);
				mColumns.add(FULLNAME);
				mColumns.add(TYPE);
				mColumns.add(STATUS);
			}
			return mColumns;
		}
	}
	
	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists){
		String constraint = ifNotExists? "IF NOT EXISTS " : "";
		String createQuery = "CREATE TABLE " + constraint + TABLENAME + " ";
		List<SQLColumn> columns = Columns.getColumns();
		
		createQuery += "(";
		for (SQLColumn column : columns) {
			createQuery += column.columnName + " " + column.type;
			if (column.primaryKey) createQuery += " PRIMARY KEY";
			if (columns.indexOf(column)!=columns.size()-1){
				createQuery += ", ";
			}
		}
		createQuery += ");";
		
		Logger.i("Message", "Query: " + createQuery);

		db.execSQL(createQuery);
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + TABLENAME;
		db.execSQL(sql);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in User(Parcel); _id is not written, so an unparceled
		// user has a null _id.
		dest.writeString(handle);
		dest.writeString(fullName);
		dest.writeInt(type);
		dest.writeInt(status);
	}
	
	 public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
		
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
	};
	
	public User(Parcel in) {
		handle = in.readString();
	    fullName = in.readString();
		type = in.readInt();
		status = in.readInt();
	}

	@Override
	public void insertToDb() {
		long rowId = DBHelper.getInstance().insert(TABLENAME, getContentValues());
		// The row id from the insert is kept in _id, because getContentValues leaves _id out and
		// the id comes from the insert itself.
		_id = rowId;
	}
	
	/**
	 * A row found by handle is updated in place, otherwise a new row is inserted; a null handle is
	 * looked up as the text "null".
	 */
	public void updateOrInsertToDb(){
		// The handle is escaped as an SQL literal since it is spliced into the clause
		String whereClause = Columns.HANDLE.columnName+"="+DatabaseUtils.sqlEscapeString(String.valueOf(handle));
		User user=DBHelper.getInstance().selectUnique(TABLENAME, getClass(), whereClause);
		if(user!=null){
			updateInDb();
		}else{
			insertToDb();
		}
	}
	
	public void updateInDb(){
		String where = " " + Columns.HANDLE.columnName+ "=?" ;
		// Matches on handle, so every row with this handle gets the four fields rewritten while
		// its _id is left as it was.
		long ret = DBHelper.getInstance().update(TABLENAME, getContentValues(), where, handle);
		Logger.i("YOUCHAT", "Updated: " + ret +" rows affected");
	}
	
	private ContentValues getContentValues(){
		ContentValues ret = new ContentValues();
		ret.put(Columns.HANDLE.columnName, handle);
		ret.put(Columns.FULLNAME.columnName, fullName);
		ret.put(Columns.TYPE.columnName, type);
		ret.put(Columns.STATUS.columnName, status);
		return ret;
	}
	
	public void deleteFromDatabase(){
		String where = " " + Columns.HANDLE.columnName+ "=?" ;
		// Deletes every row whose handle equals this user's handle.
		DBHelper.getInstance().delete(TABLENAME, where, handle);
	}

	@Override
	public User readFromCursor(Cursor cursor, int offset) {
		// Reads five consecutive columns from offset in Columns order: _id, handle, fullname,
		// type, status.
		return new User(
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
				cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3),
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4)
				);
	}

}
