/*
 * Runs one XMPP session over Smack's TCP connection. connect starts an AsyncTask that creates or
 * reuses mConnection, connects, logs in, sends available presence and starts a repeating presence
 * ping, reporting each stage to a per-call callback on the UI thread. The constructor builds the
 * listeners once; connect attaches them. Incoming chat messages are converted and stored, while
 * presence packets and connection events are only logged. disconnectXmpp sends unavailable
 * presence, disconnects in the background and cancels the ping timer. mConnection, mPingTimer and
 * the stored credentials are shared by the UI thread, AsyncTask threads and the Timer thread.
 */
package com.evtabex.youchatlib.controllers;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.evtabex.youchatlib.Callbacks;
import com.evtabex.youchatlib.MsgProvider;
import com.evtabex.youchatlib.SessionManager;
import com.evtabex.youchatlib.Settings;
import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.utils.Logger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class StreamController {

    private TimerTask mPingTimerTask;
    /**
     * At most one ping timer is kept: each connect with a nonzero interval cancels and replaces
     * it, and disconnectXmpp cancels it.
     */
    private Timer mPingTimer;
    private Callbacks.ConnectionCallback mManagerCallback;
    /**
     * mHandle and mPassword hold the credentials of the latest connect call so that reconnect can
     * repeat it; before any connect both are null.
     */
    private String mHandle;
    private String mPassword;
    private ChatManagerListener mChatManagerListener;
    private ConnectionListener mConnectionListener;
    private PacketListener mPresencePacketListener;
    /**
     * Assigned in only two places: created lazily in doInBackground, and set to null by
     * disconnectXmpp when it finds no live connection. Later connect calls otherwise reuse the
     * same object.
     */
    private XMPPConnection mConnection;

    /**
     * managerCallback may be null; every use of it is null-checked.
     */
    public StreamController(Callbacks.ConnectionCallback managerCallback) {
        mManagerCallback = managerCallback;
        // Each new chat, whether opened locally or remotely, gets its own message listener. Every
        // message in it is turned into a ChatMessage and written to the database, on Smack's
        // thread rather than the UI thread.
        mChatManagerListener = new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                Logger.i("YOUCHAT", "Chat Created : " + (createdLocally ? "Me" : "Other"));
                chat.addMessageListener(new MessageListener() {
                    @Override
                    public void processMessage(Chat chat, Message msg) {
                        Logger.i("YOUCHAT", "Chat Message received:\n" + msg.toString());
                        ChatMessage message = ChatMessage.fromXmpp(msg);
                        message.insertToDb();
                    }
                });
            }
        };
        // Reconnection events are ignored and the other events are only logged, so no connection
        // state changes here.
        mConnectionListener = new ConnectionListener() {
            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(final Exception e) {
            }

            @Override
            public void reconnectingIn(final int seconds) {
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Logger.d("YOUCHAT", "connectionClosedOnError");
            }

            public void connectionClosed() {
                Logger.d("YOUCHAT", "connectionClosed");
            }

            public void connected(XMPPConnection connection) {
                Logger.d("YOUCHAT", "connected");
            }

            public void authenticated(XMPPConnection connection) {
                Logger.d("YOUCHAT", "authenticated");
            }
        };


        mPresencePacketListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet)
                    throws SmackException.NotConnectedException {
                // connect registers this listener with a PacketTypeFilter for Presence, so only
                // Presence packets arrive and the cast holds.
                Presence presence = (Presence) packet;
                Presence.Type type = presence.getType();
                // The switch only picks a log line; no presence type changes any state.
                switch (type) {
                    case subscribe:
                        Logger.i("YOUCHAT", "PresenceListener subscribe:\n");
                        break;
                    case unsubscribe:
                        Logger.i("YOUCHAT", "PresenceListener unsubscribe:\n");
                        break;
                    case subscribed:
                        Logger.i("YOUCHAT", "PresenceListener unsubscribe:\n");
                        break;
                    case unsubscribed:
                        Logger.i("YOUCHAT", "PresenceListener unsubscribed: \n");
                        break;
                    case available:
                        Logger.i("YOUCHAT", "PresenceListener available:\n");
                        break;
                    case unavailable:
                        Logger.i("YOUCHAT", "PresenceListener unavailable:\n");
                        break;
                    case error:
                        Logger.i("YOUCHAT", "PresenceListener error:\n");
                        break;
                }
                Logger.i("YOUCHAT", presence.toString());
            }
        };
    }

    /**
     * The credentials are stored before the task starts, so reconnect and the ping fallback can
     * reuse them. shouldSavePrefs decides whether the password is kept in SessionManager, and
     * callback may be null.
     */
    public void connect(final String handle, final String password, final boolean shouldSavePrefs, final Callbacks.ConnectChatCallback callback) {
        mHandle = handle;
        mPassword = password;

        new AsyncTask<Void, Integer, Void>() {

            // Progress codes passed through publishProgress to onProgressUpdate.
            private int STATE_CONNECTED = 1;
            private int STATE_AUTHENTICATED = 2;
            // Set when connect or login fails; onPostExecute reports it and undoes this run's
            // registrations.
            private Exception exceptionThrown;

            @Override
            protected void onPreExecute() {
                // A live connection is ended first, without a callback; disconnectXmpp performs
                // the actual disconnect in its own AsyncTask.
                if (null != mConnection && mConnection.isConnected()) {
                    Logger.i("YOUCHAT", "Disconnecting Chat onPreExecute of connectXmpp");
                    StreamController.this.disconnectXmpp(null);
                }
                // Smack's debugger would log every stanza, the log-in exchange included.
                SmackConfiguration.DEBUG_ENABLED = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Port 5222 is the standard XMPP client port. TLS is required and Smack may
                // reconnect by itself.
                ConnectionConfiguration connConfig = new ConnectionConfiguration(Settings.SERVER_URL, 5222);
                connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                connConfig.setReconnectionAllowed(true);
                // If building the context throws, the trace is printed and the attempt goes on
                // without the custom context.
                try {
                    connConfig.setCustomSSLContext(createContext());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // connConfig only takes effect when a new connection is built. While mConnection
                // exists, a later call builds a configuration that is never used.
                if (mConnection == null) {
                    mConnection = new XMPPTCPConnection(connConfig);
                    mConnection.addConnectionListener(mConnectionListener);
                    mConnection.addPacketListener(mPresencePacketListener, new PacketTypeFilter(Presence.class));
                }
                // This registers a global provider for "json" elements in "urn:xmpp:json:0".
                // onPostExecute removes it again on failure, so every attempt adds both again.
                ProviderManager.addExtensionProvider("json", "urn:xmpp:json:0", new MsgProvider());
                ChatManager.getInstanceFor(mConnection).addChatListener(mChatManagerListener);

                // An already connected connection skips straight to login.
                if (!mConnection.isConnected()) {
                    try {
                        mConnection.connect();

                        // The manager callback gets the connection on this background thread,
                        // whereas the per-call callback hears of it on the UI thread through
                        // publishProgress.
                        if (mManagerCallback != null) {
                            mManagerCallback.onConnected(mConnection);
                        }

                        publishProgress(STATE_CONNECTED);
                    } catch (Exception e) {
                        e.printStackTrace();

                        // For a ConnectionException only the first failed address's message is
                        // logged; for other exceptions, the exception's own message.
                        Logger.e("YOUCHAT", "Failed to connect: " +
                                mConnection.getHost() + " "
                                + (e instanceof SmackException.ConnectionException
                                ? ((SmackException.ConnectionException) e).getFailedAddresses().get(0).
                                getErrorMessage()
                                : e.getMessage()));

                        // Returning early means no login is tried and no ping timer starts;
                        // onPostExecute reports the error.
                        exceptionThrown = e;
                        return null;
                    }
                }


                // Login happens only once per session; a fresh random UUID becomes the resource
                // part, so each login uses a new resource.
                if (mConnection.isConnected() && !mConnection.isAuthenticated()) {
                    try {
                        String resourcePart = UUID.randomUUID()
                                .toString();
                        mConnection.login(handle, password, resourcePart);
                    } catch (Exception e) {

                        e.printStackTrace();
                        Logger.e("YOUCHAT", "Failed to log in as " + handle);
                        exceptionThrown = e;
                        return null;
                    }

                }

                // This runs after a new login and also when the connection was already
                // authenticated. The user name is always saved, the password only if
                // shouldSavePrefs is set. If sending presence fails, the trace is printed and
                // nothing else.
                if (mConnection.isAuthenticated()) {
                    if (mManagerCallback != null) {
                        mManagerCallback.onAuthenticated(mConnection);
                    }

                    SessionManager.getInstance().setUserName(handle);
                    if (shouldSavePrefs) {
                        SessionManager.getInstance().setPassword(password);
                    }
                    publishProgress(STATE_AUTHENTICATED);
                    Presence presence = new Presence(Presence.Type.available);
                    try {
                        mConnection.sendPacket(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                // An interval of 0 turns pinging off. The period is in milliseconds and the first
                // run is immediate. Each call replaces the Timer of the call before.
                if (Settings.CONTINOUS_PING_INTERVAL != 0) {
                    if (mPingTimer != null) {
                        mPingTimer.cancel();
                    }
                    mPingTimer = new Timer();
                    mPingTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // While authenticated, each tick sends available presence. Otherwise
                            // it calls connect again with the stored credentials, does not save
                            // them and passes no callback. With an interval of 60000, the first
                            // tick runs at once and later ticks run every minute.
                            if (mConnection != null && mConnection.isAuthenticated()) {
                                Presence presence = new Presence(Presence.Type.available);
                                try {
                                    mConnection.sendPacket(presence);
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }

                                Logger.i("YOUCHAT", "Pinging server");
                            } else {
                                StreamController.this.connect(handle, password, false, null);
                            }

                        }
                    };
                    mPingTimer.schedule(mPingTimerTask, 0, Settings.CONTINOUS_PING_INTERVAL);
                }


                return null;
            }


            @Override
            protected void onProgressUpdate(Integer... values) {
                // A run publishes 1 and then 2, or only 2 when the connection was already up.
                if (values[0] == STATE_CONNECTED) {
                    if (callback != null) {
                        callback.onConnected();
                    }

                } else if (values[0] == STATE_AUTHENTICATED) {
                    if (callback != null) {
                        callback.onAuthenticated();
                    }

                }
            }

            @Override
            protected void onPostExecute(Void result) {
                // On success nothing is done here, because onProgressUpdate already reported it.
                // On failure both callbacks get the same exception on the UI thread.
                if (exceptionThrown != null) {
                    ProviderManager.removeExtensionProvider("json", "urn:xmpp:json:0");
                    ChatManager.getInstanceFor(mConnection).removeChatListener(mChatManagerListener);
                    if (callback != null) {
                        callback.onError(exceptionThrown);
                    }
                    if (mManagerCallback != null) {
                        mManagerCallback.onError(exceptionThrown);
                    }
                }
            }

        }.execute();
    }

    /**
     * Uses the stored handle and password as SessionManager returns them. Passing true makes this
     * call store the password again.
     */
    public void connectUsingPrefs(final Callbacks.ConnectChatCallback callback) {

        String handle = SessionManager.getInstance().getUserHandle();
        String password = SessionManager.getInstance().getPassword();
        this.connect(handle, password, true, callback);

    }

    /**
     * Repeats the last connect without saving the password; before any connect it passes null
     * credentials.
     */
    public void reconnect(Callbacks.ConnectChatCallback callback) {
        this.connect(mHandle, mPassword, false, callback);
    }

    @SuppressLint("TrulyRandom")
    private SSLContext createContext() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        KeyStore trustStore;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            trustStore = KeyStore.getInstance("AndroidCAStore");
        } else {
            trustStore = KeyStore.getInstance("BKS");
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered during the handshake.
        sslcontext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        return sslcontext;

    }

    /**
     * Unavailable presence is sent on the calling thread before the background disconnect, so
     * peers see the user go offline first.
     */
    public void disconnectXmpp(final Callbacks.DisconnectChatCallback callback) {
        if (mConnection != null && mConnection.isConnected()) {
            Presence presence = new Presence(Presence.Type.unavailable);
            try {
                mConnection.sendPacket(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The timer and its task are cancelled only after disconnect() returns.
                        // The callback then runs on the background thread, not the UI thread.
                        mConnection.disconnect();
                        Logger.i("YOUCHAT", "Disconnected: " + mConnection.getUser());
                        if (mPingTimer != null) {
                            mPingTimer.cancel();
                        }

                        if (mPingTimerTask != null) {
                            mPingTimerTask.cancel();
                        }
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    return null;
                }

            }.execute();
        } else {
            // With no live connection, disconnection is reported at once. Dropping mConnection
            // makes the next connect build a new connection with a fresh configuration.
            Logger.i("YOUCHAT", "Already Disconnected");
            if (callback != null) {
                callback.onDisconnected();
            }
            mConnection = null;
        }
    }

}
