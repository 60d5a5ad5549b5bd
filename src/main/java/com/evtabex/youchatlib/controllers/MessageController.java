/*
 * Sends and receives one-to-one chat messages for a single user or group handle through Smack's
 * ChatManager. When a connection exists, the factory methods build a controller that registers a
 * chat listener on the connection's shared ChatManager and opens a Chat to the handle's JID.
 * Incoming messages from that JID become ChatMessage objects passed to the callback. sendMessage
 * stores the message, sends it and updates the stored row. deleteInstance detaches the listener
 * and clears the callback.
 */
package com.evtabex.youchatlib.controllers;

import com.evtabex.youchatlib.Callbacks;
import com.evtabex.youchatlib.MsgExtension;
import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.utils.ChatUtils;
import com.evtabex.youchatlib.utils.Logger;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class MessageController {

    /**
     * Set to TYPE_USER or TYPE_GROUP by the factory method right after construction.
     */
    private int mType; // Type of messages we can get from User or Group
    private static final int TYPE_USER = 1;
    private static final int TYPE_GROUP = 2;

    private ChatManager mChatManager;

    private XMPPConnection mConnection;

    Chat mChat;

    private String mHandle;

    /**
     * Volatile because deleteInstance may clear it on one thread while Smack's listener thread
     * reads it.
     */
    private volatile Callbacks.MessageCallback mMessageCallback;

    private ChatManagerListener mChatListener;

    private MessageController(XMPPConnection connection, String handle, Callbacks.MessageCallback messageCallback) {
        mConnection = connection;
        mHandle = handle;
        mMessageCallback = messageCallback;

        // The ChatManager is shared by the whole connection, so this listener sees chats from
        // every sender and those opened by other controllers. The sender check below keeps only
        // this handle's messages.
        mChatListener = new ChatManagerListener() {
            @Override
            public void chatCreated(final Chat chat, boolean createdLocally) {
                Logger.i("YOUCHAT", "Caht Message received in MessageController");

                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat c, Message message) {
                        // Drops messages whose sender is not this controller's handle, comparing
                        // bare addresses, so any resource of that user is taken.
                        if(!StringUtils.parseBareAddress(message.getFrom()).equals(ChatUtils.getJid(mHandle))) {
                            return;
                        }
                        // Copied into a local variable, so a deleteInstance call between the null
                        // check and the call cannot cause a NullPointerException.
                        Callbacks.MessageCallback callback = mMessageCallback;
                        if(callback != null) {
                            callback.onMessageReceived(ChatMessage.fromXmpp(message));
                        }
                    }
                });
            }
        };

        // With a null connection, no listener or chat is set up: nothing is received and
        // sendMessage reports failure.
        if(mConnection != null) {
            mChatManager = ChatManager.getInstanceFor(mConnection);
            mChatManager.addChatListener(mChatListener);

            // A chat created locally also fires chatCreated, so this chat gets the filtering
            // message listener too.
            mChat = mChatManager.createChat(ChatUtils.getJid(mHandle), null);
        }
    }

    public void sendMessage(ChatMessage msg) {
        try {
            // The time is cut to whole seconds. At 12345 ms, timeInSec is 12, msg.time becomes
            // 12000 and the extension carries "12".
            long timeInSec = System.currentTimeMillis() / 1000L;
            msg.time = timeInSec * 1000L;
            // The row is written before sending, so a message that fails to send still stays in
            // the database, and isSent is not set to 1 here.
            msg.insertToDb();
            Message xmppMessage = msg.toXmpp();
            // Relies on toXmpp having attached a MsgExtension under NAMESPACE. The time is set on
            // it after the row has been written.
            MsgExtension msgExtension = (MsgExtension) xmppMessage.getExtension(MsgExtension.NAMESPACE);
            msgExtension.setTime(""+timeInSec);

            // Without a connection there is no chat, and the send fails as on a lost connection.
            if(mChat == null) {
                throw new SmackException.NotConnectedException();
            }
            mChat.sendMessage(xmppMessage);
            // The packet ID is read only after sending, then saved together with the sent flag.
            msg.packetId = xmppMessage.getPacketID();
            msg.isSent = 1;
            msg.updateInDatabase();
            if(mMessageCallback != null) {
                mMessageCallback.onMessageSent(msg);
            }


        } catch (SmackException.NotConnectedException e) {
            if(mMessageCallback != null) {
                mMessageCallback.onMessageFailed(msg, e);
            }
        }
    }

    public void sendGroupMessage(int groupId, ChatMessage msg) {
    }

    private void setType(int type) {
        mType = type;
    }

    /**
     * Each call creates a new controller with its own listener. Earlier controllers for the same
     * handle keep receiving messages until deleteInstance is called on them.
     */
    public static MessageController getInstanceForUser(XMPPConnection connection, String userHandle, Callbacks.MessageCallback messageCallback) {
        MessageController messageController = new MessageController(connection, userHandle, messageCallback);
        messageController.setType(TYPE_USER);
        return messageController;
    }

    public static MessageController getInstanceForGroup(XMPPConnection connection, String groupHandle, Callbacks.MessageCallback messageCallback) {
        MessageController messageController = new MessageController(connection, groupHandle, messageCallback);
        messageController.setType(TYPE_GROUP);
        return messageController;
    }

    /**
     * Detaches the listener from the shared ChatManager and drops the callback, so neither new
     * chats nor those that already exist reach it any more.
     */
    public void deleteInstance() {
        Logger.i("YOUCHAT", "Deleting instance for: " + mHandle);
        mMessageCallback = null;
        if(mChatManager != null) {
            mChatManager.removeChatListener(mChatListener);
        }
    }
}
