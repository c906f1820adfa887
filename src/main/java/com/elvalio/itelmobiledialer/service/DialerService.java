/*
 * Hosts the signalling for the file transfer: onCreate builds a SIPProvider from the stored
 * settings, and onDestroy stops its sender queue and closes it. The other public methods are
 * callbacks for the transfer code; each one that touches the UI posts its work to the main looper,
 * so they may be called from any thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;

/**
 * The dialer's service and the program's start. Its settings, in the default SharedPreferences:
 * own_number, switch_host (default localhost) and switch_port (default 5060).
 */
public class DialerService extends Service
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SIPProvider sipProvider;

    @Override
    public void onCreate()
    {
        super.onCreate();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            this.sipProvider = new SIPProvider(this, settings.getString("own_number", ""),
                    settings.getString("switch_host", "localhost"),
                    Integer.parseInt(settings.getString("switch_port", "5060")));
        } catch (IOException e) {
            // On failure sipProvider stays null, so getSIPProvider returns null and onDestroy
            // skips the shutdown.
            Log.e("DialerService", "Could not open the signalling socket", e);
        }
    }

    @Override
    public void onDestroy()
    {
        if (this.sipProvider != null) {
            // The sender queue's thread is stopped before the socket closes; closing the socket
            // also ends SIPProvider's receive thread.
            this.sipProvider.getFileSenderQueue().stopThread();
            this.sipProvider.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    public SIPProvider getSIPProvider()
    {
        return this.sipProvider;
    }

    public void onFileReceiveFinished()
    {
        Log.i("DialerService", "File receiving finished");
    }

    public void showNotification(final String number, final String text, final String groupId)
    {
        this.mainHandler.post(() -> {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists changes nothing, so this can run on every
            // notification.
            manager.createNotificationChannel(new NotificationChannel("messages", "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(this, "messages")
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(number)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build();
            // The tag joins number and group id with a fixed id 0, so a new message from the same
            // conversation replaces its earlier notification.
            manager.notify(number + groupId, 0, notification);
        });
    }

    public void onFileSendingFailed()
    {
        showToast("File sending failed.");
    }

    public void showFileSendingError(String reason)
    {
        showToast(reason);
    }

    private void showToast(final String text)
    {
        this.mainHandler.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }
}
