/*
 * Groups the listener interfaces the library calls back on: per-chat message events, connection
 * and login progress that carry the XMPPConnection, and variants without a connection for
 * connecting and disconnecting a chat session. Each interface reports failure through a method
 * that takes the exception.
 */
package com.evtabex.youchatlib;

import com.evtabex.youchatlib.models.ChatMessage;

import org.jivesoftware.smack.XMPPConnection;

public class Callbacks {

    public interface MessageCallback {

        void onMessageReceived(ChatMessage msg);

        void onMessageSent(ChatMessage msg);

        void onMessageFailed(ChatMessage msg, Exception e);
    }

    public interface ConnectionCallback {
        void onConnected(XMPPConnection connection);

        void onAuthenticated(XMPPConnection connection);

        void onError(Exception e);
    }

    public interface ConnectChatCallback {

        void onConnected();

        void onAuthenticated();

        void onError(Exception e);
    }

    public interface DisconnectChatCallback {

        void onDisconnected();

        void onError(Exception e);
    }
}
