/*
 * Passes a ChatMessage and a User through an Android Parcel and compares them by their toString
 * output; for the message, only the row id is expected to differ.
 */
package com.evtabex.youchatlib.models;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T throughParcel(Parcelable item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the creator reads.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void messagesAndUsersComeBackEqualButForTheRowId() {
        ChatMessage message = new ChatMessage(7, "p1", "bob", "alice", "hi", ChatMessage.ATTACHMENT_TYPE_FILE,
                "http://localhost/a.pdf", 1500000000000L, 1, 1, 0);
        ChatMessage messageCopy = throughParcel(message, ChatMessage.CREATOR);
        // The row id 7 is not carried through the parcel, so the copy prints _id=null.
        assertEquals(message.toString().replace("_id=7", "_id=null"), messageCopy.toString());

        User user = new User(3L, "bob", "Bob", User.TYPE_SENT_INVITE, User.STATUS_SUBSCRIPTION_PENDING);
        User userCopy = throughParcel(user, User.CREATOR);
        assertEquals(user.toString(), userCopy.toString());
        // Status is also compared field to field, beside the toString check.
        assertEquals(user.status, userCopy.status);
    }
}
