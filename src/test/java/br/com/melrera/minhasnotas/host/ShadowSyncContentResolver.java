package br.com.melrera.minhasnotas.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's host has no sync manager behind ContentResolver's status listeners: this keeps
 * them, as the platform would, so that screens that watch the sync state can start.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    public static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /**
     * No sync manager queues syncs here: a requested sync is counted as active by Robolectric's
     * own isSyncActive until it is cancelled, and none is ever pending.
     */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
