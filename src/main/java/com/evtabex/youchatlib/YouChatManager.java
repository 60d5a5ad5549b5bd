package com.evtabex.youchatlib;

import android.content.Context;
import android.text.TextUtils;

import com.evtabex.youchatlib.controllers.MessageController;
import com.evtabex.youchatlib.controllers.RosterController;
import com.evtabex.youchatlib.controllers.StreamController;
import com.evtabex.youchatlib.controllers.ThreadController;
import com.evtabex.youchatlib.utils.DBHelper;
import com.evtabex.youchatlib.utils.Logger;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;

public class YouChatManager {

    private static YouChatManager mChatManager = null;
    private static boolean isInited = false;
    private RosterController mRosterController;
    static Context mAppContext;
    private StreamController mStreamController;
    private XMPPConnection mConnection;
    private ThreadController mThreadController;

    /**
     * Must run before getInstance. Only the application context is kept, so no Activity is held by
     * the static field.
     */
    public static final void init(Context context) {
        mAppContext = context.getApplicationContext();
        isInited = true;
        DBHelper.init();
    }

    /**
     * Creates one shared instance lazily. Until init has run, this returns null instead of
     * throwing.
     */
    public static final YouChatManager getInstance() {
        if (!isInited) {
            Logger.e("YOUCHAT", "Call YouChatHelper.init() before using YouChatHelper.getInstance()");
            return null;
        }
        if (mChatManager == null) {
            mChatManager = new YouChatManager();
        }
        return mChatManager;
    }

    /**
     * Returns the username of the logged in user.
     *
     * @return - Login user handle.
     */
    public String getLoggedInUserHandle() {
        return SessionManager.getInstance().getUserHandle();
    }

    /**
     * Returns whether a session is saved. If true, which means there are previously saved credentials for the
     * user and login can be performed without asking the login credentials.
     *
     * @return - true if a session is saved, false otherwise.
     */
    public boolean isSessionSaved() {
        // A non-empty saved password is what counts as a saved session. The handle is not checked.
        String password = SessionManager.getInstance().getPassword();
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return true;

    }

    /**
     * Returns the application context.
     *
     * @return - Application Context.
     */
    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * Null until the StreamController callback has reported authentication or an error.
     */
    public RosterController getRosterController() {
        return mRosterController;
    }

    /**
     * To create a MessageController for user specific chat.
     *
     * @param userHandle      - User's username of whom you want to chat.
     * @param messageCallback - A callback on specific message events. Provide null to ignore implementing listener.
     * @return - MessageController for the user.
     */
    public MessageController createMessageControllerForUser(String userHandle, Callbacks.MessageCallback messageCallback) {
        // mConnection is set only by the StreamController callback. Before that, the controller is
        // built with a null connection and has no chat.
        return MessageController.getInstanceForUser(mConnection, userHandle, messageCallback);
    }

    /**
     * To create a MessageController for group specific chat.
     *
     * @param groupHandle     - Group's username you want to chat into.
     * @param messageCallback - A callback on specific message events. Provide null to ignore implementing listener.
     * @return - MessageController for the group.
     */
    public MessageController createMessageControllerForGroup(String groupHandle, Callbacks.MessageCallback messageCallback) {
        return MessageController.getInstanceForGroup(mConnection, groupHandle, messageCallback);
    }

    public StreamController getStreamController() {
        // Created once. The callback below is what fills mConnection, mRosterController and
        // mThreadController.
        if (mStreamController == null) {
            Logger.i("YOUCHAT", "Creating new StreamController");

            mStreamController = new StreamController(new Callbacks.ConnectionCallback() {
                @Override
                public void onConnected(XMPPConnection connection) {
                    mConnection = connection;
                    Logger.i("YOUCHAT", "Connected to " + mConnection.getHost());
                }

                @Override
                public void onAuthenticated(XMPPConnection connection) {
                    mConnection = connection;
                    Logger.i("YOUCHAT", "Logged in as: " + mConnection.getUser());

                    // On authentication also get the Roster from the connection
                    Roster roster = connection.getRoster();
                    // Settings.SUBSCRIPTION_MODE is applied here, not the value in Config.
                    roster.setSubscriptionMode(Settings.SUBSCRIPTION_MODE);

                    // On re-authentication, the existing controller is refilled from the new
                    // roster rather than replaced, so references callers hold stay valid.
                    if(mRosterController == null){
                        mRosterController = new RosterController(roster, connection);
                    } else {
                        mRosterController.updateRosterController(mConnection, roster);
                    }
                    // A new ThreadController is made on every authentication.
                    mThreadController = new ThreadController();

                }

                @Override
                public void onError(Exception e) {
                    // Replaces any existing roster controller with one that has no roster, so it
                    // serves users from the local store.
                    mRosterController = new RosterController(null, null);
                    mThreadController = new ThreadController();

                    e.printStackTrace();
                }
            });
        }
        return mStreamController;
    }

    /**
     * Null until the StreamController has reported authentication or an error.
     */
    public ThreadController getmThreadController() {
        return mThreadController;
    }
}
