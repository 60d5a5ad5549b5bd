/*
 * Checks YouChatManager's lifecycle and its server settings: getInstance is null until init, init
 * creates both tables, the JID suffix comes from the server URL only while none is set, and
 * ThreadController keeps the threads it makes per user.
 */
package com.evtabex.youchatlib;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.evtabex.youchatlib.utils.ChatUtils;
import com.evtabex.youchatlib.utils.DBHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class YouChatManagerTest extends XmppTestCase {

    @Test
    public void initOpensTheStoreAndGetInstanceIsNullBeforeIt() throws Exception {
        restartLibrary();
        assertNull(YouChatManager.getInstance());

        YouChatManager.init(RuntimeEnvironment.getApplication());

        YouChatManager manager = YouChatManager.getInstance();
        assertNotNull(manager);
        assertSame(manager, YouChatManager.getInstance());
        Cursor tables = DBHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?)",
                new String[] {"CHAT_MESSAGE", "USER"});
        assertEquals(2, tables.getCount());
        tables.close();
    }

    @Test
    public void serverUrlSeedsTheSuffixOnlyWhileNoneIsSet() {
        Settings.JABBER_ID_SUFFIX = null;
        Settings.setServerUrl("localhost");
        assertEquals("bob@localhost", ChatUtils.getJid("bob"));

        // Once setJabberIdSuffix has run, a later setServerUrl leaves the suffix alone, so bob
        // maps to chat.localhost.
        Settings.setJabberIdSuffix("chat.localhost");
        Settings.setServerUrl("127.0.0.1");
        assertEquals("bob@chat.localhost", ChatUtils.getJid("bob"));

        // Config.setServerUrl leaves Settings.SERVER_URL at the value Settings last set.
        Config.setServerUrl("other.localhost");
        assertEquals("127.0.0.1", Settings.SERVER_URL);
    }

    @Test
    public void threadControllerAddsAThreadForAUser() {
        login(ALICE, ALICE_PASSWORD);

        // Needs a logged-in session first; the returned thread is named with the handle and kept
        // in mThreads.
        Thread thread = YouChatManager.getInstance().getmThreadController().createThreadForUserId(BOB);

        assertEquals(BOB, thread.getName());
        assertTrue(YouChatManager.getInstance().getmThreadController().mThreads.contains(thread));
    }
}
