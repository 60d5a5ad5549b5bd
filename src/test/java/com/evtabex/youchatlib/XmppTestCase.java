/*
 * Shared base for the library's integration tests. Before each test it clears YouChatManager's
 * statics, resets Settings to a local server with no ping and manual subscriptions, and inits the
 * library. After each test it logs the library out if connected and closes every peer connection
 * the test opened. Helpers drive the library's connect path, wait on callbacks by pumping the
 * Robolectric main looper, and open plain Smack connections for the other accounts, so tests can
 * send and receive stanzas around the library.
 */
package com.evtabex.youchatlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtabex.youchatlib.controllers.StreamController;
import com.evtabex.youchatlib.models.ChatMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does, against the Prosody that scripts/xmpp-server runs on
 * localhost, and gives each test a fresh YouChatManager, store and settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class XmppTestCase {

    protected static final String ALICE = "alice", ALICE_PASSWORD = "alicepass";
    protected static final String BOB = "bob", BOB_PASSWORD = "bobpass";
    protected static final String CAROL = "carol", CAROL_PASSWORD = "carolpass";

    /**
     * Connections opened through peer, all disconnected by stopLibrary; clearRoster's connection
     * is closed early and again there.
     */
    private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

    @Before
    public void startLibrary() throws Exception {
        restartLibrary();
        // Settings are static and outlive a test, so each value is set again here; clearing the
        // suffix first lets setServerUrl seed it, so handles map to handle@localhost.
        Settings.JABBER_ID_SUFFIX = null;
        Settings.setServerUrl("localhost");
        // Zero keeps the keep-alive ping off; tests that need it set their own interval before
        // logging in.
        Settings.setContinuousPingInterval(0);
        Settings.setSubscriptionMode(Roster.SubscriptionMode.manual);
        YouChatManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopLibrary() throws Exception {
        // getInstance is null after restartLibrary until init runs again, and the log-out step is
        // then skipped.
        if (YouChatManager.getInstance() != null) {
            XMPPConnection connection = libraryConnection();
            if (connection != null && connection.isConnected()) {
                Recorder recorder = new Recorder();
                YouChatManager.getInstance().getStreamController().disconnectXmpp(recorder);
                // Waits so the connection is down before the next test's init; the result is
                // ignored, so a slow log-out does not fail the test.
                await(() -> recorder.has("onDisconnected"), 5000);
            }
        }
        for (XMPPConnection peer : peers) {
            peer.disconnect();
        }
    }

    /** Makes the next YouChatManager.init start from nothing, as in a new process. */
    protected static void restartLibrary() throws Exception {
        setStatic(YouChatManager.class, "mChatManager", null);
        setStatic(YouChatManager.class, "isInited", false);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The connection StreamController holds, or null. */
    protected static XMPPConnection libraryConnection() throws Exception {
        // Read reflectively by the field name mConnection, so renaming that field breaks every
        // test that uses this helper.
        Field field = StreamController.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        return (XMPPConnection) field.get(YouChatManager.getInstance().getStreamController());
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    protected static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling the main looper each round delivers the callbacks the library posts to the
            // main thread; without it a Recorder would never see them under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked before the clock, so it gets one more check after the
            // deadline; with millis 0 the looper is still idled once.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Sleeping 20 ms between rounds lets network threads make progress without a busy
                // spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in through StreamController.connect and waits for the outcome. */
    protected static Recorder connect(String handle, String password, boolean savePrefs) {
        Recorder recorder = new Recorder();
        YouChatManager.getInstance().getStreamController().connect(handle, password, savePrefs, recorder);
        // Waits up to 15 seconds for either outcome; on timeout the recorder is returned anyway,
        // so callers must check its events.
        await(() -> recorder.has("onAuthenticated") || recorder.has("onError"), 15000);
        return recorder;
    }

    protected static Recorder login(String handle, String password) {
        // Passes savePrefs true so the session is saved; the assertion message lists every
        // callback seen if the log-in fails.
        Recorder recorder = connect(handle, password, true);
        assertTrue(recorder.events.toString(), recorder.has("onAuthenticated"));
        return recorder;
    }

    /** A plain Smack connection of a second account, closed after the test. */
    protected XMPPTCPConnection peer(String handle, String password, Roster.SubscriptionMode mode) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        // The provider registration is static in Smack, so repeating it for each peer replaces the
        // same entry; it lets this connection parse incoming json elements into MsgExtension.
        ProviderManager.addExtensionProvider(MsgExtension.ELEMENT_NAME, MsgExtension.NAMESPACE, new MsgProvider());
        connection.connect();
        // The mode is set before login so that incoming subscribe requests are handled by it from
        // the start.
        connection.getRoster().setSubscriptionMode(mode);
        connection.login(handle, password, "peer");
        peers.add(connection);
        return connection;
    }

    /** Sends a chat message carrying a MsgExtension, in a chat of its own. */
    protected static void sendFrom(XMPPConnection peer, String toHandle, String body) throws Exception {
        // A random thread id makes every call a separate chat, so the library sees a new thread
        // each time.
        ChatManager.getInstanceFor(peer).createChat(toHandle + "@localhost", UUID.randomUUID().toString(), null)
                .sendMessage(payload(toHandle, body));
    }

    /** A chat message to the handle carrying a MsgExtension, with no thread. */
    protected static Message payload(String toHandle, String body) {
        Message message = new Message(toHandle + "@localhost", Message.Type.chat);
        MsgExtension extension = new MsgExtension(0, body, null);
        // The time is written as whole seconds in text; MessageControllerTest compares it with a
        // stored time in milliseconds.
        extension.setTime("" + System.currentTimeMillis() / 1000L);
        message.addExtension(extension);
        return message;
    }

    /** Empties an account's roster and drops its pending requests, so roster tests start afresh. */
    protected void clearRoster(String handle, String password) throws Exception {
        XMPPTCPConnection connection = peer(handle, password, Roster.SubscriptionMode.manual);
        for (String other : new String[] {ALICE, BOB, CAROL}) {
            // Sending unsubscribed to every test account, this one included, cancels pending
            // inbound requests and any subscription they held to this account.
            Presence refusal = new Presence(Presence.Type.unsubscribed);
            refusal.setTo(other + "@localhost");
            connection.sendPacket(refusal);
        }
        Roster roster = connection.getRoster();
        for (RosterEntry entry : roster.getEntries()) {
            roster.removeEntry(entry);
        }
        connection.disconnect();
    }

    /** Records every callback it gets, by name. */
    public static class Recorder implements Callbacks.ConnectChatCallback, Callbacks.DisconnectChatCallback,
            Callbacks.MessageCallback {
        /**
         * Copy-on-write lists and volatile fields, because callbacks may arrive on other threads
         * while the test thread reads them.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();
        public final List<ChatMessage> messages = new CopyOnWriteArrayList<ChatMessage>();
        public volatile Exception error;
        public volatile boolean onMainThread = true;

        private void record(String event) {
            // AND-ing keeps onMainThread false once any callback has run off the main looper.
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        public boolean has(String event) {
            return events.contains(event);
        }

        @Override public void onConnected() { record("onConnected"); }
        @Override public void onAuthenticated() { record("onAuthenticated"); }
        @Override public void onDisconnected() { record("onDisconnected"); }
        @Override public void onError(Exception e) { error = e; record("onError"); }
        @Override public void onMessageReceived(ChatMessage msg) { messages.add(msg); record("onMessageReceived"); }
        @Override public void onMessageSent(ChatMessage msg) { messages.add(msg); record("onMessageSent"); }
        @Override public void onMessageFailed(ChatMessage msg, Exception e) { error = e; messages.add(msg); record("onMessageFailed"); }
    }
}
