/*
 * Rebuilds a MsgExtension from an incoming json element. It walks pull-parser events to the
 * element's text, parses that text as JSON and copies the type, body, url and time. A parse or
 * JSON error is printed and leaves those fields null, so an extension object is still returned.
 */
package com.evtabex.youchatlib;

import com.evtabex.youchatlib.utils.Logger;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MsgProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) {
		Logger.i("YOUCHAT", "In PacketExtension: ");

		String type = null;
		String body = null;
		String url = null;
		String time = null;

		boolean insideJsonTag = false;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// Only a json start tag arms the flag, so text in other elements before it is
					// skipped.
					if (tag.equals(MsgExtension.ELEMENT_NAME))
						insideJsonTag = true;

				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(MsgExtension.ELEMENT_NAME)) {
					// An empty json element ends here, so the stanzas after it are left alone.
					break;
				} else if (eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					if(insideJsonTag){
						JSONObject jsonObj = new JSONObject(text);
						// optString returns an empty string, not null, for a missing key, so
						// absent fields come back as "".
						type = jsonObj.optString(MsgExtension.KEY_TYPE);
						body = jsonObj.optString(MsgExtension.KEY_BODY);
						url = jsonObj.optString(MsgExtension.KEY_URL);
						time = jsonObj.optString(MsgExtension.KEY_TIME);
						// Only the first text event inside the element is read.
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		MsgExtension extension = new MsgExtension(type, body, url);
		extension.setTime(time);

		Logger.i("YOUCHAT", "Created extension: " + extension.toString());

		return extension;
	}
}
