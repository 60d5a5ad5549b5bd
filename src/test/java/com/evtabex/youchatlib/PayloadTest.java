/*
 * Checks that MsgExtension and MsgProvider round-trip: the extension serializes its JSON fields
 * inside a namespaced json element, the provider parses that element back, and the numeric type
 * maps by index to the names text, image, video and file. parse leaves a namespace-aware parser on
 * the root element, which is where parseExtension expects to start.
 */
package com.evtabex.youchatlib;

import static org.junit.Assert.*;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    private static MsgExtension parse(CharSequence xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml.toString()));
        // next moves from the start of the document to the json start tag.
        parser.next();
        return (MsgExtension) new MsgProvider().parseExtension(parser);
    }

    @Test
    public void extensionWritesJsonThatTheProviderReadsBack() throws Exception {
        MsgExtension text = new MsgExtension(0, "hi", null);
        text.setTime("1500000000");
        assertEquals("<json xmlns=\"urn:xmpp:json:0\" >{\"type\":\"text\",\"body\":\"hi\",\"time\":\"1500000000\"}</json>",
                text.toXML().toString());

        String[] names = {"text", "image", "video", "file"};
        for (int code = 0; code < names.length; code++) {
            MsgExtension written = new MsgExtension(code, null, "http://localhost/" + code);
            assertEquals(names[code], written.getJsonObject().getString("type"));
            MsgExtension read = parse(written.toXML());
            assertEquals(code, read.getType());
            assertEquals("http://localhost/" + code, read.getUrl());
        }
        assertEquals("1500000000", parse(text.toXML()).getTime());
        // A default-constructed extension serializes as an empty JSON object.
        assertEquals("{}", new MsgExtension().getJsonString());

        XmlPullParser parser = Xml.newPullParser();
        // This parser has namespaces off and the json element is empty; after parsing, the parser
        // must still sit on the json element rather than run on into the following body element.
        parser.setInput(new StringReader("<m><json xmlns=\"urn:xmpp:json:0\"/><body>{\"body\":\"next\"}</body></m>"));
        parser.nextTag();
        parser.nextTag();
        assertNull("an empty element has no body", ((MsgExtension) new MsgProvider().parseExtension(parser)).getBody());
        assertEquals("json", parser.getName());
    }
}
