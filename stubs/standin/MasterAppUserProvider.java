/*
 * Stand-in for the master app's user provider (package com.multiscription.app, a sign-in and
 * billing app that can't be had here). It answers one signed-in user who has not paid.
 * Built with the SDK, left out of its jar; tests and the example register it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.UUID;

public class MasterAppUserProvider extends ContentProvider {
    public static final String AUTHORITY = "com.multiscription.app.provider";
    private final String userId = UUID.randomUUID().toString();

    protected boolean hasPaid() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"userId", "familyId", "access"});
        cursor.addRow(new Object[] {userId, null, hasPaid() ? 1 : 0});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
