/*
 * Runs the library end to end as an app would, taking the login, the peer and the message texts
 * from system properties. It connects, then waits while idling Robolectric's main looper so the
 * library's callbacks can run. Once authenticated, it adds the peer to the roster, subscribes to
 * it, opens a message controller and sends each text. It then waits, prints the roster state and
 * the stored history, and disconnects. The callbacks set the flags that waitFor polls; if the
 * login fails, the run prints the stored roster entries and stops.
 */
package com.evtabex.youchatlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtabex.youchatlib.Callbacks;
import com.evtabex.youchatlib.Settings;
import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.controllers.MessageController;
import com.evtabex.youchatlib.controllers.RosterController;
import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.utils.StoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library started as an app starts it, with Robolectric as the Android host, against the
 * server of scripts/xmpp-server:
 * mvn test -Dtest=ChatExample -Duser=alice -Dpassword=alicepass -Dpeer=bob -Dmessages="hi|how are you"
 * Optional: -Durl=... sends one more message as an image attachment; -Dwait=seconds to receive.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Read once, then used both as the prefix of every printed line and as the sender of every
     * message built here.
     */
    private final String user = System.getProperty("user", "alice");
    /**
     * Set inside the callbacks and read by the conditions given to waitFor; connectDone is set on
     * success and on error, so the first wait ends either way.
     */
    private volatile boolean connectDone, authenticated, disconnected;

    private void print(String line) {
        System.out.println("[" + user + "] " + line);
    }

    /** Lets the main looper run the library's callbacks until the condition holds or time is up. */
    private static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The loop checks the condition and idles the looper every 50 ms, and the last idle runs
        // callbacks posted at the very end, even after a timeout.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String password = System.getProperty("password", "alicepass");
        String peer = System.getProperty("peer", "bob");
        String messages = System.getProperty("messages", "hi");
        String url = System.getProperty("url");
        // The property is in seconds, so the default "5" gives 5000 ms.
        long waitMillis = 1000L * Long.parseLong(System.getProperty("wait", "5"));

        YouChatManager.init(RuntimeEnvironment.getApplication());
        Settings.setServerUrl("localhost");
        YouChatManager manager = YouChatManager.getInstance();

        manager.getStreamController().connect(user, password, true, new Callbacks.ConnectChatCallback() {
            @Override public void onConnected() { print("onConnected"); }
            @Override public void onAuthenticated() { print("onAuthenticated"); authenticated = connectDone = true; }
            @Override public void onError(Exception e) { print("onError: " + e); connectDone = true; }
        });
        // Waits up to 20 s for either connect callback.
        waitFor(() -> connectDone, 20000);
        RosterController roster = manager.getRosterController();
        if (!authenticated) {
            // The roster controller is checked for null here, and an empty list is printed if it
            // is null.
            print("users kept in the store: " + (roster == null ? "[]" : roster.getAllEntries()));
            return;
        }

        roster.addUser(peer);
        roster.subscribeToUser(peer);
        // The peer's invite may wait at the server, or not be sent yet: the server takes this
        // answer for it either way, so the two runs end as contacts.
        roster.acceptSubscription(peer);

        MessageController controller = manager.createMessageControllerForUser(peer, new Callbacks.MessageCallback() {
            @Override public void onMessageReceived(ChatMessage msg) { print("onMessageReceived: " + text(msg)); }
            @Override public void onMessageSent(ChatMessage msg) { print("onMessageSent: " + text(msg)); }
            @Override public void onMessageFailed(ChatMessage msg, Exception e) { print("onMessageFailed: " + text(msg) + " " + e); }
        });
        // The pipe is escaped because split takes a regex, so "hi|how are you" sends two messages;
        // trailing empty pieces are dropped by split.
        for (String body : messages.split("\\|")) {
            controller.sendMessage(message(peer, ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT, body, null));
        }
        if (url != null) {
            // This message has a null body, so text() prints its URL.
            controller.sendMessage(message(peer, ChatMessage.ATTACHMENT_TYPE_IMAGE, null, url));
        }

        // The condition is never true, so this always waits the full waitMillis, letting incoming
        // messages be delivered.
        waitFor(() -> false, waitMillis);

        print("contacts: " + roster.getContacts());
        print("sent invites: " + roster.getSentInvites());
        print("received invites: " + roster.getReceivedInvites());
        print("neutral: " + roster.getNeutralUsers());
        print(peer + " available: " + roster.isUserAvailable(peer));
        // The first page of ten stored messages with the peer, in the order the false flag
        // selects.
        for (ChatMessage stored : StoreHelper.getMessages(0, 10, peer, false)) {
            print("history: " + stored.from + " -> " + stored.to + ": " + text(stored));
        }

        // Both callbacks set the flag, so the final wait ends on success or error within 10 s.
        manager.getStreamController().disconnectXmpp(new Callbacks.DisconnectChatCallback() {
            @Override public void onDisconnected() { print("onDisconnected"); disconnected = true; }
            @Override public void onError(Exception e) { print("onError: " + e); disconnected = true; }
        });
        waitFor(() -> disconnected, 10000);
    }

    /** The body, or the URL of an attachment. */
    private static String text(ChatMessage msg) {
        // The body is preferred; the URL is used only when there is no body.
        return msg.body != null ? msg.body : msg.url;
    }

    private ChatMessage message(String peer, int attachmentType, String body, String url) {
        ChatMessage msg = new ChatMessage();
        msg.from = user;
        msg.to = peer;
        msg.attachmentType = attachmentType;
        msg.body = body;
        msg.url = url;
        return msg;
    }
}
