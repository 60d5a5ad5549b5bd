/*
 * Exercises MessageController end to end against the local server. Sending stores a row, emits
 * onMessageSent and delivers a MsgExtension that a peer connection can read; sending with no
 * connection emits onMessageFailed and leaves the row unsent. Incoming messages are stored and
 * passed to the controller for their sender until deleteInstance, after which they are still
 * stored but no longer reported. message builds an outgoing ChatMessage from ALICE.
 */
package com.evtabex.youchatlib.controllers;

import static org.junit.Assert.*;

import com.evtabex.youchatlib.MsgExtension;
import com.evtabex.youchatlib.XmppTestCase;
import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.utils.StoreHelper;

import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

public class MessageControllerTest extends XmppTestCase {

    private static ChatMessage message(String to, int attachmentType, String body, String url) {
        ChatMessage msg = new ChatMessage();
        msg.from = ALICE;
        msg.to = to;
        msg.attachmentType = attachmentType;
        msg.body = body;
        msg.url = url;
        return msg;
    }

    @Test
    public void sendStoresTheMessageAndDeliversItsJsonPayload() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        XMPPTCPConnection bob = peer(BOB, BOB_PASSWORD, Roster.SubscriptionMode.manual);
        // The collector is made before anything is sent, so both messages queue for nextResult in
        // arrival order.
        PacketCollector inbox = bob.createPacketCollector(new PacketTypeFilter(Message.class));
        Recorder recorder = new Recorder();
        MessageController controller = YouChatManager.getInstance().createMessageControllerForUser(BOB, recorder);

        // The body holds characters that are special in XML, checking that they survive escaping
        // into the json element.
        controller.sendMessage(message(BOB, ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT, "fish & chips <3", null));
        controller.sendMessage(message(BOB, ChatMessage.ATTACHMENT_TYPE_IMAGE, null, "http://localhost/cat.png"));

        // Both callbacks are already recorded when sendMessage returns, with no waiting, so
        // sending completes within the call.
        assertEquals("[onMessageSent, onMessageSent]", recorder.events.toString());
        MsgExtension text = (MsgExtension) ((Message) inbox.nextResult(5000)).getExtension(MsgExtension.NAMESPACE);
        assertEquals("text", text.getJsonObject().getString("type"));
        assertEquals("fish & chips <3", text.getBody());
        MsgExtension image = (MsgExtension) ((Message) inbox.nextResult(5000)).getExtension(MsgExtension.NAMESPACE);
        assertEquals(ChatMessage.ATTACHMENT_TYPE_IMAGE, image.getType());
        assertEquals("http://localhost/cat.png", image.getUrl());
        // The wire time is whole seconds and the stored time milliseconds, so a wire value of
        // 1500000000 must match a stored 1500000000000 exactly.
        assertTrue(Long.parseLong(image.getTime()) * 1000L == recorder.messages.get(1).time);

        // Rows come back in send order, so index 0 is the text message and index 1 the image.
        List<ChatMessage> stored = StoreHelper.getMessages(0, 10, BOB, false);
        assertEquals(2, stored.size());
        // isSent is an int flag: 1 after a successful send, 0 after a failed one.
        assertEquals(1, stored.get(0).isSent);
        assertEquals(recorder.messages.get(0).packetId, stored.get(0).packetId);
        assertNotNull(stored.get(0).packetId);

        Recorder group = new Recorder();
        // A group controller sends to the bare name team and stores its rows under that name,
        // apart from BOB's.
        YouChatManager.getInstance().createMessageControllerForGroup("team", group)
                .sendMessage(message("team", ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT, "all", null));
        assertEquals("[onMessageSent]", group.events.toString());
        assertEquals(1, StoreHelper.getMessages(0, 10, "team", false).get(0).isSent);
    }

    @Test
    public void sendWhileNotConnectedFailsAndKeepsTheRowUnsent() throws Exception {
        Recorder early = new Recorder();
        // No log-in has happened yet, so this send fails with NotConnectedException but still
        // stores the row.
        YouChatManager.getInstance().createMessageControllerForUser(BOB, early)
                .sendMessage(message(BOB, ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT, "before log-in", null));
        assertEquals("[onMessageFailed]", early.events.toString());
        assertTrue(early.error instanceof SmackException.NotConnectedException);

        login(ALICE, ALICE_PASSWORD);
        Recorder recorder = new Recorder();
        MessageController controller = YouChatManager.getInstance().createMessageControllerForUser(BOB, recorder);
        // Logging out mid-test shows that a controller made before it fails on send instead of
        // reconnecting.
        stopLibrary();

        controller.sendMessage(message(BOB, ChatMessage.ATTACHMENT_TYPE_NO_ATTACHMENT, "lost", null));

        assertEquals("[onMessageFailed]", recorder.events.toString());
        assertTrue(recorder.error instanceof SmackException.NotConnectedException);
        List<ChatMessage> stored = StoreHelper.getMessages(0, 10, BOB, false);
        assertEquals("before log-in", stored.get(0).body);
        assertEquals(0, stored.get(0).isSent);
        assertEquals("lost", stored.get(1).body);
        assertEquals(0, stored.get(1).isSent);
    }

    @Test
    public void incomingMessagesAreStoredAndReceivedUntilDeleteInstance() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        Recorder recorder = new Recorder();
        MessageController controller = YouChatManager.getInstance().createMessageControllerForUser(BOB, recorder);
        Recorder carol = new Recorder();
        YouChatManager.getInstance().createMessageControllerForUser(CAROL, carol);
        XMPPTCPConnection bob = peer(BOB, BOB_PASSWORD, Roster.SubscriptionMode.manual);

        // A chat message with no thread still reaches BOB's controller, so matching goes by the
        // sender, not by chat thread.
        bob.sendPacket(payload(ALICE, "no thread"));
        assertTrue(await(() -> recorder.messages.size() == 1, 5000));
        sendFrom(bob, ALICE, "hello");
        assertTrue(await(() -> recorder.messages.size() == 2, 5000));
        ChatMessage received = recorder.messages.get(1);
        assertEquals("hello", received.body);
        assertEquals(BOB, received.from);
        assertEquals(ALICE, received.to);
        // Storing can lag behind the callback, hence the separate wait for two rows.
        assertTrue(await(() -> StoreHelper.getMessages(0, 10, BOB, false).size() == 2, 5000));

        controller.deleteInstance();
        bob.sendPacket(payload(ALICE, "after delete, same chat"));
        sendFrom(bob, ALICE, "after delete");
        // Both messages sent after deleteInstance, with and without a thread, are still stored,
        // yet the recorder stays at two.
        assertTrue(await(() -> StoreHelper.getMessages(0, 10, BOB, false).size() == 4, 5000));
        assertEquals(2, recorder.messages.size());
        // CAROL's controller gets nothing, since every message comes from BOB.
        assertEquals("another user's messages", 0, carol.messages.size());
    }
}
