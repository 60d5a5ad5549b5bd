/*
 * Keeps an in-memory list of User objects that mirrors the XMPP roster, and writes added, updated
 * and deleted users to the local database. With a roster, the constructor or
 * updateRosterController loads all entries and registers a RosterListener that changes users as
 * Smack reports roster changes. Without a roster, the list is loaded from stored users, so the
 * list getters still work offline. The getters filter that list by relationship type. The other
 * methods send subscription presences or edit roster entries, and throw NotConnectedException when
 * the connection or roster they need is null.
 */
package com.evtabex.youchatlib.controllers;

import com.evtabex.youchatlib.Settings;
import com.evtabex.youchatlib.models.User;
import com.evtabex.youchatlib.utils.ChatUtils;
import com.evtabex.youchatlib.utils.Logger;
import com.evtabex.youchatlib.utils.StoreHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterController {
    /**
     * Null when the controller is built after a connection error. isUserAvailable, addUser and
     * removeUser check for this.
     */
    private Roster mRoster;
    private XMPPConnection mConnection;
    // Roster events change the list on Smack's thread while callers read it on theirs.
    private List<User> mUsers = new CopyOnWriteArrayList<User>();
    /**
     * The same listener object is registered on each roster passed to updateRosterController.
     */
    private RosterListener mRosterListener;

    public RosterController(Roster roster, XMPPConnection connection) {
        mConnection = connection;
        mRoster = roster;
        if(mRosterListener == null) {
            mRosterListener = new RosterListener() {
                @Override
                public void entriesAdded(Collection<String> addresses) {
                    Logger.i("YOUCHAT", "Entries added: " + addresses.toString());
                    for(String address: addresses) {
                        // Each added address becomes a new User inserted into the database, with
                        // no check for a user with that handle already in the list.
                        User user = new User(mRoster.getEntry(address));
                        user.insertToDb();
                        mUsers.add(user);
                    }
                }

                @Override
                public void entriesUpdated(Collection<String> addresses) {
                    Logger.i("YOUCHAT", "Entries updated: " + addresses.toString());
                    for(String address: addresses) {
                        // Matches on the user ID taken from the address and stops at the first
                        // match, so only one list entry per handle is updated.
                        for(User user: mUsers) {
                            if (user.handle.equals(ChatUtils.getUserId(address))) {
                                RosterEntry entry = mRoster.getEntry(address);
                                // type: 1 = contact, 2 = invite sent, 3 = invite received, 4 = neutral
                                if (entry.getType() == RosterPacket.ItemType.both) {
                                    user.type = User.TYPE_FRIEND;
                                } else if (entry.getType() == RosterPacket.ItemType.from) {
                                    user.type = User.TYPE_RECEIVED_INVITE;
                                } else if (entry.getType() == RosterPacket.ItemType.to) {
                                    user.type = User.TYPE_SENT_INVITE;
                                } else {
                                    user.type = User.TYPE_NONE;
                                }
                                // Any other status leaves user.status as it was.
                                if (entry.getStatus() == RosterPacket.ItemStatus.subscribe) {
                                    user.status = User.STATUS_SUBSCRIBE;
                                } else if (entry.getStatus() == RosterPacket.ItemStatus.unsubscribe) {
                                    user.status = User.STATUS_UNSUBSCRIBE;
                                } else if (entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                                    user.status = User.STATUS_SUBSCRIPTION_PENDING;
                                } else if (entry.getStatus() == RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING) {
                                    user.status = User.STATUS_UNSUBSCRIPTION_PENDING;
                                }
                                // Only matched users are written back; an address with no list
                                // entry is ignored.
                                user.updateInDb();
                                break;
                            }
                        }
                    }
                }

                @Override
                public void entriesDeleted(Collection<String> addresses) {
                    Logger.i("YOUCHAT", "Entries deleted: " + addresses.toString());
                    for(String address: addresses) {
                        for(User user: mUsers) {
                            if (user.handle.equals(ChatUtils.getUserId(address))) {
                                // The user is deleted from the database before being removed from
                                // the list, and only the first user with that handle is removed.
                                user.deleteFromDatabase();
                                // The for-each walks a snapshot, so removing here is safe.
                                mUsers.remove(user);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void presenceChanged(Presence presence) {
                    // Presence is only logged; availability is read on demand through
                    // isUserAvailable.
                    Logger.i("YOUCHAT", "Presence changed: " + presence.getFrom() + " " + presence.toString());
                }
            };
        }

        if(mRoster != null) {
            // The roster gets the current Settings.SUBSCRIPTION_MODE whichever path passed it in.
            mRoster.setSubscriptionMode(Settings.SUBSCRIPTION_MODE);
            // Fill out the roster
            Collection<RosterEntry> rosterEntries = mRoster.getEntries();
            for(RosterEntry entry: rosterEntries) {
                User user = new User(entry);
                mUsers.add(user);
                user.updateOrInsertToDb();
            }

            // The listener is registered only after the initial load, so the list starts from the
            // roster's current entries.
            mRoster.addRosterListener(mRosterListener);
        } else {
            mUsers = new CopyOnWriteArrayList<User>(StoreHelper.getAllUsers());
        }
    }

    /**
     * With a roster, clears and reloads the list from its entries; with null, swaps in the stored
     * users.
     */
    public void updateRosterController(XMPPConnection xmppConnection, Roster roster){
        mConnection = xmppConnection;
        mRoster = roster;
        if(mRoster != null) {
            mRoster.setSubscriptionMode(Settings.SUBSCRIPTION_MODE);
            // Clearing keeps the same list object, so a list already returned by getAllEntries
            // still tracks it, while readers partway through iterating keep their snapshot.
            mUsers.clear();
            // Fill out the roster
            Collection<RosterEntry> rosterEntries = mRoster.getEntries();
            for(RosterEntry entry: rosterEntries) {
                User user = new User(entry);
                mUsers.add(user);
                user.updateOrInsertToDb();
            }

            mRoster.addRosterListener(mRosterListener);
        } else {
            // This replaces the list object, so a list returned earlier by getAllEntries no longer
            // reflects later changes.
            mUsers = new CopyOnWriteArrayList<User>(StoreHelper.getAllUsers());
        }
    }

    /**
     * Returns false without a roster; otherwise returns whether the roster's current presence for
     * the handle's JID is available.
     */
    public boolean isUserAvailable(String handle){
        if(mRoster == null){
            return false;
        }
        Presence presence = mRoster.getPresence(ChatUtils.getJid(handle));
        return presence.isAvailable();
    }

    /**
     * Returns a new list of TYPE_FRIEND users. The three getters below filter the same way for
     * received invites, sent invites and users with no relationship.
     */
    public List<User> getContacts() {
        List<User> contacts = new ArrayList<User>();
        for(User user: mUsers) {
            if(user.type == User.TYPE_FRIEND) {
                contacts.add(user);
            }
        }
        return contacts;
    }

    public List<User> getReceivedInvites() {
        List<User> recvInvites = new ArrayList<User>();
        for(User user: mUsers) {
            if(user.type == User.TYPE_RECEIVED_INVITE) {
                recvInvites.add(user);
            }
        }
        return recvInvites;
    }

    public List<User> getSentInvites() {
        List<User> sentInvites = new ArrayList<User>();
        for(User user: mUsers) {
            if(user.type == User.TYPE_SENT_INVITE) {
                sentInvites.add(user);
            }
        }
        return sentInvites;
    }

    public List<User> getNeutralUsers() {
        List<User> users = new ArrayList<User>();
        for(User user: mUsers) {
            if(user.type == User.TYPE_NONE) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Returns the live list itself, so callers see later roster changes, and any change they make
     * alters this controller's state.
     */
    public List<User> getAllEntries(){
        return mUsers;
    }


    /**
     * The connection is null on the error path, where the controller is built with no connection.
     */
    private void sendPacket(Packet packet) throws SmackException.NotConnectedException {
        if(mConnection != null) {
            mConnection.sendPacket(packet);
        } else {
            throw new SmackException.NotConnectedException();
        }
    }

    /**
     * Asks the user for permission to see their presence.
     */
    public void subscribeToUser(String userId) throws SmackException.NotConnectedException {
        Presence presence = new Presence(Presence.Type.subscribe);
        presence.setTo(ChatUtils.getJid(userId));
        sendPacket(presence);
    }

    /**
     * Cancels our subscription to the user's presence.
     */
    public void unsubscribeFromUser(String userId) throws SmackException.NotConnectedException {
        Presence presence = new Presence(Presence.Type.unsubscribe);
        presence.setTo(ChatUtils.getJid(userId));
        sendPacket(presence);
    }

    /**
     * Grants the user's request to see our presence.
     */
    public void acceptSubscription(String userId) throws SmackException.NotConnectedException {
        Presence presence = new Presence(Presence.Type.subscribed);
        presence.setTo(ChatUtils.getJid(userId));
        sendPacket(presence);
    }

    /**
     * Denies the user's request, or revokes their existing subscription to our presence.
     */
    public void rejectSubscription(String userId) throws SmackException.NotConnectedException {
        Presence presence = new Presence(Presence.Type.unsubscribed);
        presence.setTo(ChatUtils.getJid(userId));
        sendPacket(presence);
    }

    /**
     * Adds a roster entry with no nickname and no groups. mUsers changes only when the listener's
     * entriesAdded reports the new entry.
     */
    public void addUser(String userId) throws SmackException.NotConnectedException, SmackException.NotLoggedInException, SmackException.NoResponseException, XMPPException.XMPPErrorException {
        if(mRoster == null){
            Logger.i("YOUCHAT", "Roster is null.");
            throw new SmackException.NotConnectedException();
        }
        mRoster.createEntry(ChatUtils.getJid(userId), null, null);
    }

    /**
     * Removing an address that is not in the roster is only logged and does not throw.
     */
    public void removeUser(String userId) throws SmackException.NotLoggedInException, SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        if(mRoster == null){
            Logger.i("YOUCHAT", "Roster is null.");
            throw new SmackException.NotConnectedException();
        }

        RosterEntry entry = mRoster.getEntry(ChatUtils.getJid(userId));
        if(entry!=null){
            mRoster.removeEntry(entry);
        } else {
            Logger.i("YOUCHAT", "Not present in Roster");
        }
    }
}
