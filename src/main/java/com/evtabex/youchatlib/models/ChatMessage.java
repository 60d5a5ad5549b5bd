/*
 * Models one chat message and moves it between three forms: an XMPP Message carrying a JSON
 * extension (fromXmpp, toXmpp), an Android Parcel, and a row of the CHAT_MESSAGE SQLite table. The
 * Columns list fixes the column order that createTable emits and that readFromCursor reads by
 * offset, while getContentValues maps fields to column names for insert and update through
 * DBHelper. insertToDb records the new row id in _id, and updateInDatabase then needs that id to
 * find the row; deleteFromDatabase matches on packetId instead. Insert and delete both refresh the
 * static row count shared by all instances.
 */
package com.evtabex.youchatlib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evtabex.youchatlib.MsgExtension;
import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.utils.ChatUtils;
import com.evtabex.youchatlib.utils.DBHelper;
import com.evtabex.youchatlib.utils.Logger;
import com.evtabex.youchatlib.utils.SQLColumn;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class ChatMessage extends BaseItem implements Parcelable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Row count of CHAT_MESSAGE shared by all instances; it holds -1 until an insert or delete
	 * through this class re-reads it from DBHelper.
	 */
	public static int COUNT_ROW = -1;
	
	public static final int ATTACHMENT_TYPE_NO_ATTACHMENT = 0;
	public static final int ATTACHMENT_TYPE_IMAGE = 1;
	public static final int ATTACHMENT_TYPE_VIDEO = 2;
	public static final int ATTACHMENT_TYPE_FILE = 3;
	
	public static final String TABLENAME = "CHAT_MESSAGE";
	
	/**
	 * Row id; null for messages built by the no-argument or Parcel constructor until insertToDb
	 * assigns the returned row id.
	 */
	private Long _id;
	public String packetId;
	public String to;
	public String from;
	public String body;
	public int attachmentType;
	public String url;
	public long time;
	/**
	 * Status flags are kept as ints so they map straight to the Integer-typed columns; each starts
	 * at 0.
	 */
	public int isSent=0;
	public int isDelivered=0;
	public int isRead=0;

	public ChatMessage(){
		attachmentType = ATTACHMENT_TYPE_NO_ATTACHMENT;
	}
	
	/**
	 * Used by readFromCursor, with arguments in the same order as the Columns list.
	 */
	public ChatMessage(long _id, String packetId, String to, String from,
			String body, final int attachmentType, String url, long time, int isSent,
			int isDelivered, int isRead) {
		super();
		this._id = _id;
		this.packetId = packetId;
		this.to = to;
		this.from = from;
		this.body = body;
		this.attachmentType = attachmentType;
		this.url = url;
		this.time = time;
		this.isSent = isSent;
		this.isDelivered = isDelivered;
		this.isRead = isRead;
	}

	@Override
	public String toString() {
		return "ChatMessage [_id=" + _id + ", packetId=" + packetId + ", to="
				+ to + ", from=" + from + ", body=" + body
				+ ", attachmentType=" + attachmentType + ", url=" + url
				+ ", time=" + time + ", isSent=" + isSent + ", isDelivered="
				+ isDelivered + ", isRead=" + isRead + "]";
	}

	public static class Columns{
		/**
		 * Filled only on the first getColumns call; its order sets both the CREATE TABLE column
		 * order and the cursor offsets readFromCursor uses.
		 */
		private static List<SQLColumn> mColumns =new ArrayList<SQLColumn>();
		public static final SQLColumn _ID = new SQLColumn(0, Long.class, "_id", true, "_ID");
		public static final SQLColumn PACKET_ID = new SQLColumn(1, String.class, "packetId", false, "PACKET_ID");
		public static final SQLColumn TO = new SQLColumn(2, String.class, "to", false, "TO_");
		public static final SQLColumn FROM = new SQLColumn(3, String.class, "from", false, "FROM_");
		public static final SQLColumn BODY = new SQLColumn(4, String.class, "body", false, "BODY_");
		public static final SQLColumn ATTACHMENT_TYPE = new SQLColumn(5, Integer.class, "attachment_type", false, "ATTACHMENT_TYPE");
		public static final SQLColumn URL = new SQLColumn(5, String.class, "url", false, "URL_");
		public static final SQLColumn TIME = new SQLColumn(6, Long.class, "time", false, "TIME");
		public static final SQLColumn IS_SENT = new SQLColumn(7, Integer.class, "isSent", false, "IS_SENT");
		public static final SQLColumn IS_DELIVERED = new SQLColumn(8, Integer.class, "isDelivered", false, "IS_DELIVERED");
		public static final SQLColumn IS_READ = new SQLColumn(9, Integer.class, "isRead", false, "IS_READ");
		
		public static List<SQLColumn> getColumns(){
			if (mColumns.isEmpty()){
				mColumns.add(_ID);
				mColumns.add(PACKET_ID);
				mColumns.add(TO);
				mColumns.add(FROM);
				mColumns.add(BODY);
				mColumns.add(ATTACHMENT_TYPE);
				mColumns.add(URL);
				mColumns.add(TIME);
				mColumns.add(IS_SENT);
				mColumns.add(IS_DELIVERED);
				mColumns.add(IS_READ);
			}
			return mColumns;
		}
	}
	
	/**
	 * True when user equals the logged-in handle from YouChatManager; user must be non-null
	 * because equals is called on it.
	 */
	public static boolean isOwner(String user){
		if (user.equals(YouChatManager.getInstance().getLoggedInUserHandle())) return true;
		return false;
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
			// A separator follows every column but the last, found by list position, so three
			// columns give "a t1, b t2, c t3".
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
		// Write order must match the reads in ChatMessage(Parcel) exactly; _id is not written, so
		// an unparceled message has a null _id.
		dest.writeString(packetId);
		dest.writeString(to);
		dest.writeString(from);
		dest.writeString(body);
		
		dest.writeInt(attachmentType);
		dest.writeString(url);
		dest.writeLong(time);
		dest.writeInt(isSent);
		dest.writeInt(isDelivered);
		dest.writeInt(isRead);
	}
	
	 public static final Parcelable.Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
		
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}
	};
	
	public ChatMessage(Parcel in) {
		packetId = in.readString();
	    to = in.readString();
		from = in.readString();
		body = in.readString();
		attachmentType = in.readInt();
		url = in.readString();
		time = in.readLong();
		isSent = in.readInt();
		isDelivered = in.readInt();
		isRead = in.readInt();
	}
	
	@Override
	public void insertToDb() {
		// The returned row id is kept in _id so updateInDatabase can later address this row.
		long rowId = DBHelper.getInstance().insert(TABLENAME, getContentValues());
		_id = rowId;
		Logger.i("YOUCHAT", "Inserted: rowId " + rowId);
		COUNT_ROW = DBHelper.getInstance().getRowCount(TABLENAME);
	}
	
	public void updateInDatabase(){
		String where = " " + Columns._ID.columnName+ "=?" ;
		// Matches on _id, so the message must have been inserted or read from a cursor first; all
		// columns, _id included, are rewritten.
		long ret = DBHelper.getInstance().update(TABLENAME, getContentValues(), where, _id+"");
		Logger.i("YOUCHAT", "Updated: " + ret +" rows affected");
	}
	
	
	private ContentValues getContentValues(){
		ContentValues ret = new ContentValues();
		ret.put(Columns._ID.columnName, _id);
		ret.put(Columns.PACKET_ID.columnName, packetId);
		ret.put(Columns.TO.columnName, to);
		ret.put(Columns.FROM.columnName, from);
		ret.put(Columns.BODY.columnName, body);
		ret.put(Columns.ATTACHMENT_TYPE.columnName, attachmentType);
		ret.put(Columns.URL.columnName, url);
		ret.put(Columns.TIME.columnName, time);
		ret.put(Columns.IS_SENT.columnName, isSent);
		ret.put(Columns.IS_DELIVERED.columnName, isDelivered);
		ret.put(Columns.IS_READ.columnName, isRead);
		return ret;
	}
	
	public void deleteFromDatabase(){
		// Deletes by packetId rather than _id, so every row sharing this packet id is removed.
		String where = " " + Columns.PACKET_ID.columnName+ "=?" ;
		DBHelper.getInstance().delete(TABLENAME, where, packetId);
		COUNT_ROW = DBHelper.getInstance().getRowCount(TABLENAME);
	}

	@Override
	public ChatMessage readFromCursor(Cursor cursor, int offset) {
		// Reads eleven consecutive columns in Columns order starting at offset; with offset 0, _id
		// is read at 0 and isRead at 10.
		return new ChatMessage(
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5),
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
				cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7),
				cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8),
				cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9),
				cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10)
				);
	}

	public static ChatMessage fromXmpp(Message msg) {
		ChatMessage message=new ChatMessage();
		message.packetId=msg.getPacketID();
		// Sender and receiver are stored as the user ids returned by ChatUtils.getUserId, the form
		// toXmpp turns back into JIDs.
		message.to=ChatUtils.getUserId(msg.getTo());
		message.from=ChatUtils.getUserId(msg.getFrom());
		
		// Content, type and time come only from the JSON extension under this namespace, not from
		// the XMPP message body.
		MsgExtension ext = (MsgExtension) msg.getExtension("urn:xmpp:json:0");
		Logger.i("YOUCHAT", "Got JSON: " + ext.getJsonString());
		
		message.attachmentType = ext.getType();
		// When the extension body is null or empty, the url is stored as body so the text is not
		// blank; a body of "hi" is kept as is.
		message.body = TextUtils.isEmpty(ext.getBody())? ext.getUrl(): ext.getBody();
		// The extension time is parsed as a long and scaled by 1000, so "1700" becomes 1700000; a
		// null or non-numeric time makes parseLong throw NumberFormatException.
		message.time = Long.parseLong(ext.getTime());
		message.time *= 1000; 
		message.url = ext.getUrl();
		
		return message;
	}

	public Message toXmpp() {
		Message msg = new Message();
		MsgExtension msgExt;
		String url = null;
		// Text messages send the body with a null url; every attachment type sends only the url
		// with a null body.
		if (attachmentType == ATTACHMENT_TYPE_NO_ATTACHMENT){
			msgExt = new MsgExtension(attachmentType, body, url);
		}else{
			url = this.url;
			msgExt = new MsgExtension(attachmentType, null, url);
		}
		
		msg.addExtension(msgExt);
		
		// Stored user ids are turned back into JIDs with ChatUtils.getJid before sending.
		msg.setTo(ChatUtils.getJid(to));
		msg.setFrom(ChatUtils.getJid(from));
		msg.setType(Message.Type.chat);
		return msg;
	}
}
