package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;

/** The chat screen; only the state it shares with the file transfer lives in this part of the program. */
public class SendMessageActivity extends Activity
{
    public static boolean isActive = false;
    public static String activeNumber = "";
    public static String activeGroupId = "";
}
