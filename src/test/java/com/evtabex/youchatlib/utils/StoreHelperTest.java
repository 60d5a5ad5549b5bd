/*
 * Stores messages with ChatMessage.insertToDb and checks StoreHelper's paging, its next-page
 * counts, and message updates and deletes on the database that XmppTestCase prepares. Rows for a
 * second peer are stored alongside, so each query shows that it keeps to one peer.
 */
package com.evtabex.youchatlib.utils;

import static org.junit.Assert.*;

import com.evtabex.youchatlib.SessionManager;
import com.evtabex.youchatlib.XmppTestCase;
import com.evtabex.youchatlib.models.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StoreHelperTest extends XmppTestCase {

    /**
     * Bodies and packet ids are numbered from 0 in insert order, so a body shows a row's place;
     * both peers reuse the same packet ids.
     */
    private static void storeMessages(String peer, int count) {
        for (int i = 0; i < count; i++) {
            ChatMessage message = new ChatMessage();
            message.packetId = "p" + i;
            message.from = peer;
            message.to = ALICE;
            message.body = "m" + i;
            message.insertToDb();
        }
    }

    private static String bodies(List<ChatMessage> messages) {
        List<String> bodies = new ArrayList<String>();
        for (ChatMessage message : messages) {
            bodies.add(message.body);
        }
        return String.join(",", bodies);
    }

    @Test
    public void historyPagesFromTheNewestOrTheOldestRow() {
        storeMessages(BOB, 25);
        storeMessages(CAROL, 3);

        // With false, page 0 holds the newest ten (m15 to m24), still listed oldest first; page 2
        // holds the five oldest rows and page 3 is empty.
        assertEquals("m15,m16,m17,m18,m19,m20,m21,m22,m23,m24", bodies(StoreHelper.getMessages(0, 10, BOB, false)));
        assertEquals("m5,m6,m7,m8,m9,m10,m11,m12,m13,m14", bodies(StoreHelper.getMessages(1, 10, BOB, false)));
        assertEquals("m0,m1,m2,m3,m4", bodies(StoreHelper.getMessages(2, 10, BOB, false)));
        assertEquals("", bodies(StoreHelper.getMessages(3, 10, BOB, false)));

        // With true, pages count from the oldest row: m0 to m9, then m10 to m19, then m20 to m24.
        assertEquals("m0,m1,m2,m3,m4,m5,m6,m7,m8,m9", bodies(StoreHelper.getMessages(0, 10, BOB, true)));
        assertEquals("m10,m11,m12,m13,m14,m15,m16,m17,m18,m19", bodies(StoreHelper.getMessages(1, 10, BOB, true)));
        assertEquals("m20,m21,m22,m23,m24", bodies(StoreHelper.getMessages(2, 10, BOB, true)));
        assertEquals("", bodies(StoreHelper.getMessages(3, 10, BOB, true)));
        assertEquals("m0,m1,m2", bodies(StoreHelper.getMessages(4, 10, CAROL, true)));
    }

    @Test
    public void nextPageCountAgreesWithThePages() {
        storeMessages(BOB, 25);
        storeMessages(CAROL, 10);

        // For 25 rows in pages of ten, the counts for pages 0 to 3 run 10, 10, 5, 0.
        assertEquals(10, StoreHelper.getNextPageMessageCount(0, 10, BOB));
        assertEquals(10, StoreHelper.getNextPageMessageCount(1, 10, BOB));
        assertEquals(5, StoreHelper.getNextPageMessageCount(2, 10, BOB));
        assertEquals(0, StoreHelper.getNextPageMessageCount(3, 10, BOB));
        // Carol's ten rows give 0 at page 0, while page 0 still returns all ten.
        assertEquals("every row fits on one page", 0, StoreHelper.getNextPageMessageCount(0, 10, CAROL));
        assertEquals(10, StoreHelper.getMessages(0, 10, CAROL, true).size());
    }

    @Test
    public void storedMessagesCanBeUpdatedDeletedAndOwned() {
        storeMessages(BOB, 2);
        // Ascending order, so this is the row holding m0.
        ChatMessage first = StoreHelper.getMessages(0, 10, BOB, true).get(0);

        first.isRead = 1;
        first.updateInDatabase();
        // Read back from the store, so the change was written, not just set on the object.
        assertEquals(1, StoreHelper.getMessages(0, 10, BOB, true).get(0).isRead);

        first.deleteFromDatabase();
        assertEquals("m1", bodies(StoreHelper.getMessages(0, 10, BOB, true)));
        // The static COUNT_ROW reads 1 once one of the two rows is gone.
        assertEquals(1, ChatMessage.COUNT_ROW);

        // The session's user name is set before isOwner is asked; with it, ALICE is the owner and
        // BOB is not.
        SessionManager.getInstance().setUserName(ALICE);
        assertTrue(ChatMessage.isOwner(ALICE));
        assertFalse(ChatMessage.isOwner(BOB));
    }
}
