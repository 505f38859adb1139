/*
 * Part of the document provider stand-in: on a device the app's five-argument
 * ContentResolver.query reaches a provider in its Bundle form, which DocumentsProvider needs;
 * Robolectric's resolver sends it to the legacy form, which DocumentsProvider refuses. This shadow
 * turns it into the Bundle form first, as the platform does. Registered in robolectric.properties.
 */
package com.elronex.mhfu.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ResolverShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
