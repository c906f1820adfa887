/*
 * Sends outgoing files one at a time. Each message is stored with delivery status -1 and appended
 * to a copy-on-write list. A single SenderQueueThread takes the head, sends a file invite and
 * waits on queueLock until sending is cleared. startSending creates a FileSender for a call id and
 * starts its socket thread. onFileSent, onFileSendingFailed and onErrorMessageFailed set the final
 * status, remove the message by call id and call processNextFile, which clears sending and wakes
 * the thread for the next entry.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileSenderQueue
{
    /**
     * The head is the message being offered. It stays in the list until a handler removes it by
     * call id. Calling processNextFile without removing it would make the thread invite the same
     * head again.
     */
    final CopyOnWriteArrayList<ChatMessage> fileQueue;
    Object queueLock;
    /**
     * True from the invite until processNextFile. SenderQueueThread waits while it is set.
     */
    volatile boolean sending = false;
    SIPProvider provider;
    private DataHelper messageStore;
    private SenderQueueThread queueThread;
    private HashMap<String, FileSender> sessions;
    /**
     * Set before the thread starts, because run loops only while it is true. stopThread clears it.
     */
    volatile boolean running = false;
    /**
     * An empty string when no file is being offered.
     */
    String activeCallId = "";
    private WifiManager.WifiLock wifiLock;

    public FileSenderQueue(SIPProvider provider)
    {
        this.provider = provider;
        this.queueLock = new Object();
        this.fileQueue = new CopyOnWriteArrayList<>();
        this.sessions = new HashMap<>();
        this.messageStore = DataHelper.getInstance(this.provider.getDialerService());
        this.running = true;
        this.queueThread = new SenderQueueThread(this);
        this.queueThread.start();

        this.wifiLock = ((WifiManager)this.provider.getDialerService().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    public final void enqueueFile(ChatMessage message)
    {
        // Overwrites whatever status the caller set, marking the message as queued.
        message.deliveryStatus = -1;
        this.messageStore.insertMessage(message);
        this.fileQueue.add(message);
        // substring(7) drops the "[file]:" prefix. Content shorter than 7 characters throws here,
        // after the message was already stored and queued.
        Log.i("FileSenderQueue", "file added: " + message.number + " " + message.content.substring(7) + " " + message.callerId);
        try
        {
            // Starts a fresh worker if there is none or the old one has ended.
            if ((this.queueThread == null) || (!this.queueThread.isAlive()))
            {
                this.queueThread = new SenderQueueThread(this);
                this.queueThread.start();
            }
            synchronized (this.queueLock)
            {
                // Wakes a worker waiting on an empty queue. Without this the timed wait would
                // still pick up the file within 5 seconds.
                this.queueLock.notify();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void queueFile(String dialedNo, String filePath)
    {
        ChatMessage message = new ChatMessage();
        message.date = System.currentTimeMillis();
        message.number = dialedNo;
        message.groupId = "";
        message.notification = 1;
        message.content = ("[file]:" + filePath);
        message.messageType = 0;
        // Number, time, a random int and the path's hash are joined into one string. It serves as
        // the invite's call id and as the key for sessions and status updates.
        message.callerId = (dialedNo + System.currentTimeMillis() + RandomUtil.randomInt() + filePath.hashCode());
        message.deliveryStatus = -1;
        this.messageStore.insertMessage(message);
        this.fileQueue.add(message);
        Log.i("FileSenderQueue", "file added: " + message.number + " " + message.content.substring(7) + " " + message.callerId);
        try {
            if ((this.queueThread == null) || (!this.queueThread.isAlive()))
            {
                this.queueThread = new SenderQueueThread(this);
                this.queueThread.start();
            }
            synchronized (this.queueLock)
            {
                this.queueLock.notify();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this object, not on queueLock. It removes the first message whose call id
     * matches. An empty list or no match leaves message null, so nothing is removed.
     */
    private synchronized void removeFromQueue(String callId)
    {
        Log.i("FileSenderQueue", "removeFromFileQueue: " + callId);
        Iterator<ChatMessage> iterator = this.fileQueue.iterator();
        ChatMessage message;
        do
        {
            if (!iterator.hasNext())
            {
                message = null;
                break;
            }
            message = iterator.next();
        }
        while (!message.callerId.equals(callId));
        if (message != null)
            this.fileQueue.remove(message);
    }

    public final String getActiveCallId()
    {
        Log.i("FileSenderQueue", "activeCallID : " + this.activeCallId);
        return this.activeCallId;
    }

    public final void processNextFile() {
        Log.i("FileSenderQueue", "processNextFile : ");
        // Clearing sending and notifying under queueLock releases the worker from its one-second
        // wait so it moves to the next file.
        this.sending = false;
        this.activeCallId = "";
        try
        {
            synchronized (this.queueLock)
            {
                this.queueLock.notify();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if ((this.wifiLock != null) && (this.wifiLock.isHeld()))
            this.wifiLock.release();
    }

    public final void markCallFailed(String callId)
    {
        this.messageStore.updateMessageDeliveryStatus(callId, (short)404);
    }

    public final void startSending(int port, InetSocketAddress address, String filePath, String dialedNo, String callId)
    {
        try
        {
            Log.i("FileSenderQueue", "startFileSending : callID: " + callId + " path: " + filePath);
            // A null address, or a call id that already has a session, is ignored, so the same
            // call never gets two senders.
            if ((address != null) && (this.sessions.get(callId) == null))
            {
                this.sessions.put(callId, new FileSender(filePath, port, address, new SenderCallback(this, dialedNo, callId)));
                new Thread(new SenderSocketStarter(this.sessions.get(callId))).start();
                // 100 marks the send as started once socket setup has been launched.
                this.messageStore.updateMessageDeliveryStatus(callId, (short)100);
                try {
                    this.wifiLock.acquire();
                }catch (Exception e)
                {
                    Log.e("MobileDialer", "WifiLock: ", e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFileSent(String callId)
    {
        Log.i("FileSenderQueue", "onFileSent : callID: " + callId);
        try
        {
            FileSender sender = this.sessions.get(callId);
            if (sender != null)
            {
                sender.stop();
                this.sessions.remove(callId);
            }
            // The status is set to 200 even when no session exists for this call id.
            this.messageStore.updateMessageDeliveryStatus(callId, (short)200);
            removeFromQueue(callId);
            processNextFile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onFileSendingFailed(String callId)
    {
        Log.e("FileSenderQueue", "onFileSendingFailed : callID: " + callId);
        try
        {
            FileSender sender = this.sessions.get(callId);
            if (sender != null)
            {
                sender.stop();
                this.sessions.remove(callId);
                // The call is closed only when a session existed. The status, queue removal and
                // dialer notice happen in every case.
                this.provider.closeCall(callId);
            }
            this.messageStore.updateMessageDeliveryStatus(callId, (short)404);
            removeFromQueue(callId);
            processNextFile();
            this.provider.getDialerService().onFileSendingFailed();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * No session is stopped on this path. The queued message is removed and the reason is passed
     * to the dialer service.
     */
    public final void onErrorMessageFailed(String reason, String callId)
    {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: " + callId + " reason: " + reason);
        removeFromQueue(callId);
        this.messageStore.updateMessageDeliveryStatus(callId, (short)404);
        this.provider.getDialerService().showFileSendingError(reason);
        processNextFile();
    }

    public final void stopThread()
    {
        Log.i("FileSenderQueue", "stopThread");
        this.running = false;
        // The interrupt breaks the worker's wait. It catches the exception, rechecks running,
        // which is now false, and exits.
        this.queueThread.interrupt();
    }
}
