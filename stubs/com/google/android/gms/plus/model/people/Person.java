/*
 * Stand-in for the Google+ profile that Google's sign-in service returned for a signed-in
 * account (com.google.android.gms.plus.model.people.Person, from play-services-plus, which no
 * registry serves). Google's sign-in service is not rebuilt here: the profile is answered from
 * what the device itself has, namely the owner profile of the device's contacts when the app may
 * read it, else the account name as display name and no picture.
 */
package com.google.android.gms.plus.model.people;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

public final class Person {
    private final String displayName;
    private final String imageUrl;

    private Person(String displayName, String imageUrl) {
        this.displayName = displayName;
        this.imageUrl = imageUrl;
    }

    /**
     * The profile for accountName: the device owner's name and photo when the contacts provider
     * gives them (it needs the contacts permission), otherwise the account name and no picture.
     */
    public static Person load(Context context, String accountName) {
        String name = null;
        String photo = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                photo = cursor.getString(1);
            }
        } catch (RuntimeException e) {
            // No permission or no contacts provider: the device tells nothing beyond the account.
        } finally {
            if (cursor != null) cursor.close();
        }
        return new Person(TextUtils.isEmpty(name) ? accountName : name, photo);
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Address of the profile picture, or null when the device has none.
     */
    public String getImageUrl() {
        return imageUrl;
    }
}
