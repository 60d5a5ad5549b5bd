/*
 * Covers StreamController's connection lifecycle against the local server: log-in over TLS with
 * callbacks on the main thread, failures reported through onError, saved-session log-in after a
 * fresh init, reconnect with the last credentials, log-out, and the keep-alive that logs in again
 * after a dropped connection but stops once the app logs out.
 */
package com.evtabex.youchatlib.controllers;

import static org.junit.Assert.*;

import com.evtabex.youchatlib.Config;
import com.evtabex.youchatlib.Settings;
import com.evtabex.youchatlib.XmppTestCase;
import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.utils.StoreHelper;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StreamControllerTest extends XmppTestCase {

    @Test
    public void connectLogsInOverTlsAppliesSettingsAndSavesTheHandle() throws Exception {
        Settings.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Settings, not Config, decides the roster mode: the Config value set afterwards is
        // ignored and the connection gets accept_all.
        Config.setSubscriptionMode(Roster.SubscriptionMode.reject_all);

        Recorder recorder = connect(ALICE, ALICE_PASSWORD, false);

        // onConnected precedes onAuthenticated, and nothing else is reported.
        assertEquals("[onConnected, onAuthenticated]", recorder.events.toString());
        assertTrue(recorder.onMainThread);
        XMPPConnection connection = libraryConnection();
        assertTrue(connection.isSecureConnection());
        assertFalse("stanzas are not logged", SmackConfiguration.DEBUG_ENABLED);
        assertEquals(Roster.SubscriptionMode.accept_all, connection.getRoster().getSubscriptionMode());
        YouChatManager manager = YouChatManager.getInstance();
        assertEquals(ALICE, manager.getLoggedInUserHandle());
        // With savePrefs false the handle is still known, but no session counts as saved.
        assertFalse("password saved only on request", manager.isSessionSaved());
    }

    @Test
    public void wrongPasswordOrUnreachableServerEndsInOnError() throws Exception {
        Recorder recorder = connect(ALICE, "wrong", true);
        // A wrong password still connects first, so onConnected arrives before an onError carrying
        // the SASL failure.
        assertEquals("[onConnected, onError]", recorder.events.toString());
        assertTrue(recorder.error instanceof SASLErrorException);
        assertTrue(recorder.onMainThread);
        assertFalse(YouChatManager.getInstance().isSessionSaved());

        restartLibrary();
        YouChatManager.init(RuntimeEnvironment.getApplication());
        // This address reaches no server in the test setup, so the connect itself fails and
        // onError is the only event.
        Settings.setServerUrl("127.0.0.2");
        recorder = connect(ALICE, ALICE_PASSWORD, true);
        assertEquals("[onError]", recorder.events.toString());
        assertTrue(recorder.error instanceof SmackException.ConnectionException);
    }

    @Test
    public void savedSessionLogsInAgainAfterANewInit() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        stopLibrary();
        restartLibrary();
        // The fresh init reads the saved handle and password back from preferences.
        YouChatManager.init(RuntimeEnvironment.getApplication());

        YouChatManager manager = YouChatManager.getInstance();
        assertTrue(manager.isSessionSaved());
        assertEquals(ALICE, manager.getLoggedInUserHandle());
        Recorder recorder = new Recorder();
        manager.getStreamController().connectUsingPrefs(recorder);
        assertTrue(await(() -> recorder.has("onAuthenticated"), 15000));
        // getUser returns the full JID; splitting at the slash leaves the bare JID without the
        // resource.
        assertEquals("alice@localhost", libraryConnection().getUser().split("/")[0]);
    }

    @Test
    public void reconnectLogsInWithTheLastCredentials() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        StreamController controller = YouChatManager.getInstance().getStreamController();
        Recorder out = new Recorder();
        controller.disconnectXmpp(out);
        assertTrue(await(() -> out.has("onDisconnected"), 5000));

        Recorder recorder = new Recorder();
        // reconnect takes no credentials, so it relies on those from the earlier log-in.
        controller.reconnect(recorder);
        assertTrue(await(() -> recorder.has("onAuthenticated"), 15000));
        assertTrue(libraryConnection().isAuthenticated());
    }

    @Test
    public void disconnectLogsOutAndSaysSoWhenAlreadyOut() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        XMPPConnection connection = libraryConnection();
        StreamController controller = YouChatManager.getInstance().getStreamController();

        Recorder recorder = new Recorder();
        controller.disconnectXmpp(recorder);
        assertTrue(await(() -> recorder.has("onDisconnected"), 5000));
        assertFalse(connection.isConnected());

        Recorder again = new Recorder();
        controller.disconnectXmpp(again);
        // A second disconnect while already out still reports onDisconnected, within the call, and
        // the connection field is then null.
        assertEquals("[onDisconnected]", again.events.toString());
        assertNull(libraryConnection());
    }

    @Test
    public void keepAliveLogsInAgainAndStopsAtLogOut() throws Exception {
        Settings.setContinuousPingInterval(1000);
        login(ALICE, ALICE_PASSWORD);
        XMPPConnection connection = libraryConnection();

        // Dropping the socket directly, not through disconnectXmpp, leaves the keep-alive running;
        // with a 1000 ms interval it logs in again within ten seconds.
        connection.disconnect();
        assertTrue("the ping logs in again", await(connection::isAuthenticated, 10000));

        Recorder recorder = new Recorder();
        YouChatManager.getInstance().getStreamController().disconnectXmpp(recorder);
        assertTrue(await(() -> recorder.has("onDisconnected"), 5000));
        // Idles four seconds, several ping intervals, to show that no ping reconnects after
        // disconnectXmpp.
        await(() -> false, 4000);
        assertFalse("logged in again after log-out", connection.isConnected());
    }

    @Test
    public void retryAfterAFailedLogInStillStoresIncomingMessages() throws Exception {
        // A failed attempt comes first, then a successful one, checking that the retry still sets
        // up incoming message handling so BOB's message is stored.
        assertTrue(connect(ALICE, "wrong", false).has("onError"));
        login(ALICE, ALICE_PASSWORD);

        sendFrom(peer(BOB, BOB_PASSWORD, Roster.SubscriptionMode.manual), ALICE, "after retry");

        assertTrue(await(() -> StoreHelper.getMessages(0, 10, BOB, false).size() == 1, 5000));
        assertEquals("after retry", StoreHelper.getMessages(0, 10, BOB, false).get(0).body);
    }
}
