/*
 * Carries a chat message's type, body, attachment URL and time as a JSON object inside a <json
 * xmlns="urn:xmpp:json:0"> element of an XMPP stanza. Outgoing messages build it with a
 * constructor and setters, and toXML then serialises it through getJsonObject. MsgProvider
 * rebuilds incoming ones with the string constructor. The type is kept as the string "image",
 * "video", "file" or "text", and setType(int) and getType convert between it and the ChatMessage
 * attachment constants.
 */
package com.evtabex.youchatlib;

import android.text.TextUtils;

import com.evtabex.youchatlib.models.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgExtension implements EmbeddedPacketExtension {

	public static final String NAMESPACE = "urn:xmpp:json:0";
	public static final String ELEMENT_NAME = "json";

	public static final String KEY_TYPE = "type";
	public static final String KEY_BODY = "body";
	public static final String KEY_URL = "url";
	public static final String KEY_TIME = "time";

	String type, body, url, time;

	/**
	 * Any int other than the image, video or file constant, including the no-attachment one,
	 * becomes "text".
	 */
	public MsgExtension(int typeInt, String body, String url) {
		if(typeInt == ChatMessage.ATTACHMENT_TYPE_IMAGE) {
			this.type = "image";
		} else if (typeInt == ChatMessage.ATTACHMENT_TYPE_VIDEO){
			this.type = "video";
		} else if (typeInt == ChatMessage.ATTACHMENT_TYPE_FILE){
			this.type = "file";
		} else {
			this.type = "text";
		}
		this.body = body;
		this.url = url;
	}

	public MsgExtension(String type, String body, String url) {
		this.type = type;
		this.body = body;
		this.url = url;
	}

	public MsgExtension() {

	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		// The JSON string is appended as the element text, with &, < and > escaped, e.g.
		// <json xmlns="urn:xmpp:json:0" >{"type":"text","body":"hi"}</json>.
		String xml = "<" + getElementName();
		xml += " xmlns=\"" + getNamespace() + "\" >";
		xml += getJsonString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml += "</" + getElementName() + ">";
		return xml;
	}

	@Override
	public String toString() {
		return toXML().toString();
	}

	public String getJsonString() {
		return getJsonObject().toString();
	}

	/**
	 * Null or empty fields are left out, so a text message with only a body gives
	 * {"type":"text","body":"hi"}. If a JSONException is caught, the object is returned only
	 * partly filled.
	 */
	public JSONObject getJsonObject() {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			if(!TextUtils.isEmpty(type)) {
				jsonObj.put(KEY_TYPE, type);
			}
			if(!TextUtils.isEmpty(body)) {
				jsonObj.put(KEY_BODY, body);
			}
			if(!TextUtils.isEmpty(url)) {
				jsonObj.put(KEY_URL, url);
			}
			if(!TextUtils.isEmpty(time)) {
				jsonObj.put(KEY_TIME, time);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Returns a new one-element list that holds this same instance.
	 */
	public List<PacketExtension> getExtensions() {
		List<PacketExtension> extensions = new ArrayList<PacketExtension>();
		extensions.add(this);
		return extensions;
	}

	/**
	 * 0 = text, 1 = image, 2 = video, 3 = file.
	 */
	public int getType() {
		// Any other string, including "text", maps to the no-attachment constant. The type must
		// already be set, because a null type throws NullPointerException here.
		if (type.equals("image")) {
			return ChatMessage.ATTACHMENT_TYPE_IMAGE;
		} else if (type.equals("video")) {
			return ChatMessage.ATTACHMENT_TYPE_VIDEO;
		} else if (type.equals("file")) {
			return ChatMessage.ATTACHMENT_TYPE_FILE;
		}
		return ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setType(int typeInt) {
		if(typeInt == ChatMessage.ATTACHMENT_TYPE_IMAGE) {
			this.type = "image";
		} else if (typeInt == ChatMessage.ATTACHMENT_TYPE_VIDEO){
			this.type = "video";
		} else if (typeInt == ChatMessage.ATTACHMENT_TYPE_FILE){
			this.type = "file";
		} else {
			this.type = "text";
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getTime() {
		return time;
	}

	/**
	 * MessageController stores whole seconds since the epoch here, as a decimal string.
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
