/*
 * Tests RosterController against the server with three accounts whose rosters are emptied before
 * every test. A user's list follows subscription state: neutral after an unanswered request, sent
 * invite once the other side approves, received invite after accepting their request, and contact
 * when both directions hold. Roster contents are mirrored to stored users, which serve the roster
 * when log-in fails.
 */
package com.evtabex.youchatlib.controllers;

import static org.junit.Assert.*;

import com.evtabex.youchatlib.XmppTestCase;
import com.evtabex.youchatlib.YouChatManager;
import com.evtabex.youchatlib.models.User;
import com.evtabex.youchatlib.utils.StoreHelper;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class RosterControllerTest extends XmppTestCase {

    @Before
    public void emptyRosters() throws Exception {
        // Every account is cleared, since subscriptions and pending requests persist on the server
        // between tests.
        clearRoster(ALICE, ALICE_PASSWORD);
        clearRoster(BOB, BOB_PASSWORD);
        clearRoster(CAROL, CAROL_PASSWORD);
    }

    private static boolean has(List<User> users, String handle) {
        for (User user : users) {
            if (user.handle.equals(handle)) {
                return true;
            }
        }
        return false;
    }

    private static void askToSubscribe(XMPPTCPConnection from, String toHandle) throws Exception {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(toHandle + "@localhost");
        from.sendPacket(subscribe);
    }

    @Test
    public void rosterFillsFromTheServerAndFollowsSubscriptions() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        RosterController roster = YouChatManager.getInstance().getRosterController();
        XMPPTCPConnection carol = peer(CAROL, CAROL_PASSWORD, Roster.SubscriptionMode.manual);
        XMPPTCPConnection bob = peer(BOB, BOB_PASSWORD, Roster.SubscriptionMode.manual);

        roster.addUser(CAROL);
        // After addUser alone CAROL is neutral, because the request is still unanswered.
        assertTrue(await(() -> has(roster.getNeutralUsers(), CAROL), 5000));
        Presence approval = new Presence(Presence.Type.subscribed);
        approval.setTo("alice@localhost");
        carol.sendPacket(approval);
        assertTrue(await(() -> has(roster.getSentInvites(), CAROL), 5000));

        askToSubscribe(bob, ALICE);
        // The library logs each incoming presence under the tag YOUCHAT; waiting for that line
        // makes sure the request has arrived before it is accepted.
        assertTrue("incoming presence is logged", await(() -> ShadowLog.getLogsForTag("YOUCHAT").stream()
                .anyMatch(log -> log.msg.startsWith("PresenceListener subscribe")), 5000));
        roster.acceptSubscription(BOB);
        assertTrue(await(() -> has(roster.getReceivedInvites(), BOB), 5000));

        askToSubscribe(carol, ALICE);
        roster.acceptSubscription(CAROL);
        // With subscriptions both ways CAROL is a contact and, being online through the peer
        // connection, available. BOB is connected too, but ALICE holds no subscription to his
        // presence, so he counts as unavailable.
        assertTrue(await(() -> has(roster.getContacts(), CAROL) && roster.isUserAvailable(CAROL), 5000));
        assertFalse(roster.isUserAvailable(BOB));
        // Two entries and two stored users: one each for CAROL and BOB.
        assertEquals(2, roster.getAllEntries().size());
        assertEquals(2, StoreHelper.getAllUsers().size());

        stopLibrary();
        // A new manager after log-out must rebuild the same lists from the server, and the stored
        // types become TYPE_FRIEND for CAROL and TYPE_RECEIVED_INVITE for BOB.
        restartLibrary();
        YouChatManager.init(RuntimeEnvironment.getApplication());
        login(ALICE, ALICE_PASSWORD);
        RosterController filled = YouChatManager.getInstance().getRosterController();
        assertTrue(has(filled.getContacts(), CAROL));
        assertTrue(has(filled.getReceivedInvites(), BOB));
        for (User user : StoreHelper.getAllUsers()) {
            assertEquals(user.handle.equals(CAROL) ? User.TYPE_FRIEND : User.TYPE_RECEIVED_INVITE, user.type);
        }
    }

    private static RosterEntry bobsEntryForAlice(XMPPTCPConnection bob) {
        return bob.getRoster().getEntry("alice@localhost");
    }

    @Test
    public void subscriptionsCanBeWithdrawnRefusedAndContactsRemoved() throws Exception {
        login(ALICE, ALICE_PASSWORD);
        RosterController roster = YouChatManager.getInstance().getRosterController();
        // BOB accepts all requests, so ALICE's addUser is approved without the test answering it.
        XMPPTCPConnection bob = peer(BOB, BOB_PASSWORD, Roster.SubscriptionMode.accept_all);

        roster.addUser(BOB);
        assertTrue(await(() -> has(roster.getSentInvites(), BOB), 5000));
        // Unsubscribing drops BOB back to neutral; subscribeToUser is then approved again at once.
        roster.unsubscribeFromUser(BOB);
        assertTrue(await(() -> has(roster.getNeutralUsers(), BOB), 5000));
        roster.subscribeToUser(BOB);
        assertTrue(await(() -> has(roster.getSentInvites(), BOB), 5000));

        askToSubscribe(bob, ALICE);
        assertTrue(await(() -> bobsEntryForAlice(bob).getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING, 5000));
        roster.rejectSubscription(BOB);
        // rejectSubscription clears BOB's pending request, so his entry for ALICE loses its
        // status.
        assertTrue(await(() -> bobsEntryForAlice(bob).getStatus() == null, 5000));
        assertEquals("refused: bob sees no presence of alice", RosterPacket.ItemType.from, bobsEntryForAlice(bob).getType());

        // Removing an unknown handle raises nothing.
        roster.removeUser("nobody");
        roster.removeUser(BOB);
        assertTrue(await(() -> roster.getAllEntries().isEmpty(), 5000));
        // Removing the entry also deletes its stored user.
        assertTrue(StoreHelper.getAllUsers().isEmpty());
    }

    @Test
    public void storedUsersServeTheRosterWhenLogInFails() throws Exception {
        // A stored friend inserted before any log-in, followed by a wrong password below, shows
        // the roster falling back to the store.
        new User(null, "dave", "Dave", User.TYPE_FRIEND, 0).insertToDb();

        connect(ALICE, "wrong", false);

        RosterController roster = YouChatManager.getInstance().getRosterController();
        assertEquals(1, roster.getContacts().size());
        assertEquals("dave", roster.getContacts().get(0).handle);
        // With no connection no stored user is available, and roster changes throw
        // NotConnectedException instead of failing quietly.
        assertFalse(roster.isUserAvailable("dave"));
        assertThrows(SmackException.NotConnectedException.class, () -> roster.addUser(BOB));
        assertThrows(SmackException.NotConnectedException.class, () -> roster.removeUser(BOB));
        assertThrows(SmackException.NotConnectedException.class, () -> roster.subscribeToUser(BOB));
    }
}
