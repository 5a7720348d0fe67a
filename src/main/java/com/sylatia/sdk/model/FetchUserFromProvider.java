package com.sylatia.sdk.model;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the signed-in user from the master app (com.multiscription.app) through its
 * ContentProvider.
 */
public class FetchUserFromProvider {
    private static final Uri USER_URI = Uri.parse("content://com.multiscription.app.provider/user");

    /**
     * Null when the master app is not installed or has no signed-in user.
     */
    public static User getUser(Application application) {
        Cursor cursor = application.getContentResolver().query(USER_URI, null, null, null, null);
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            User user = new User();
            user.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
            user.familyId = cursor.getString(cursor.getColumnIndexOrThrow("familyId"));
            user.access = cursor.getInt(cursor.getColumnIndexOrThrow("access")) == 1;
            return user;
        } finally {
            cursor.close();
        }
    }
}
