/*
 * Keeps a public list of Thread objects: createThreadForUserId appends one per call, and
 * destroyRoom removes a given one.
 */
package com.evtabex.youchatlib.controllers;

import com.evtabex.youchatlib.models.User;

import java.util.ArrayList;
import java.util.List;

public class ThreadController {


    /**
     * Public and mutable, so callers can change the list directly.
     */
    public List<Thread> mThreads = new ArrayList<Thread>();

    /**
     * Adds the new thread to mThreads.
     */
    public Thread createThreadForUserId(final String userId) {
        Thread thread = new Thread(userId);
        mThreads.add(thread);
        return thread;
    }

    public Thread createThreadForRoom(final String roomId) {
        return null;
    }

    /**
     * Removes the first entry equal to room; an absent room leaves the list unchanged.
     */
    void destroyRoom(final Thread room) {
        mThreads.remove(room);
    }

    public List<User> fetchMembers() {
        return null;
    }

    void removeMember(String userId) {

    }

}
