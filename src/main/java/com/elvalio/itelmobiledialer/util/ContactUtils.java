/*
 * Each lookup asks the contacts provider's phone-lookup filter for one column of the first contact
 * that matches the number, then closes the cursor.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/** Looks numbers up in the phone's contacts; each answer is null when the phone book has no such number. */
public final class ContactUtils
{
    private ContactUtils()
    {
    }

    public static String getContactName(Context context, String number)
    {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    public static String getContactId(Context context, String number)
    {
        return lookup(context, number, PhoneLookup._ID);
    }

    public static String getLookupKey(Context context, String number)
    {
        return lookup(context, number, PhoneLookup.LOOKUP_KEY);
    }

    private static String lookup(Context context, String number, String column)
    {
        // Uri.encode keeps characters such as spaces, # or / in the number from breaking the path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        // The query itself may return null, which also yields null.
        if (cursor == null)
            return null;
        try {
            // When several contacts share the number, only the first row is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
