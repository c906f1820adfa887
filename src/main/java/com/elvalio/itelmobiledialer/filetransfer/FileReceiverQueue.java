/*
 * Tracks incoming file transfers, with one FileReceiver per call id. startReceiving creates the
 * receiver and starts its socket on a new thread. It also stores a chat message pointing at the
 * destination file with delivery status 1000 and acquires a Wi-Fi lock. onFileReceived and
 * onFileTransferFailed are the two end points: they stop the receiver, set status 200 or 404, drop
 * the map entry, close the call and release the lock. The map is a plain HashMap with no locking
 * here.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue
{
    private boolean receiving = false;
    private HashMap<String, FileReceiver> transfers = new HashMap<>();
    private SIPProvider provider;
    private DataHelper messageStore;
    /**
     * A single lock shared by every transfer this queue handles.
     */
    private WifiManager.WifiLock wifiLock;

    public FileReceiverQueue(SIPProvider provider)
    {
        this.provider = provider;
        this.messageStore = DataHelper.getInstance(this.provider.getDialerService());
        this.wifiLock = ((WifiManager)this.provider.getDialerService().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    public final boolean hasTransfer(String callId)
    {
        return this.transfers.containsKey(callId);
    }

    public final void startReceiving(FileInfo info, int port, InetSocketAddress address, String dialedNo, String callId)
    {
        // A null address, or a call id that is already present, makes the call do nothing, so a
        // repeated start does not create a second receiver.
        if ((address != null) && (this.transfers.get(callId) == null))
        {
            Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);
            this.receiving = true;
            try
            {
                // The receiver is stored before its socket thread starts, so hasTransfer reports
                // true straight away.
                this.transfers.put(callId, new FileReceiver(info, port, address, new ReceiverCallback(this, dialedNo, callId)));
                new Thread(new ReceiverSocketStarter(this.transfers.get(callId))).start();

                ChatMessage message = new ChatMessage();
                message.date = System.currentTimeMillis();
                message.number = dialedNo;
                message.groupId = "";
                try {
                    // && binds tighter than ||, so the test reads: (chat screen active, no group,
                    // and the number matches) or (chat screen active and its group id equals this
                    // message's empty group id). Either case gives notification 1. Any exception
                    // falls back to 1.
                    if ((SendMessageActivity.isActive) && (message.groupId.length() == 0) && (message.number.equalsIgnoreCase(SendMessageActivity.activeNumber)) || (SendMessageActivity.isActive) && (message.groupId.equalsIgnoreCase(SendMessageActivity.activeGroupId)))
                        message.notification = 1;
                    else
                        message.notification = 0;
                }catch (Exception e)
                {
                    message.notification = 1;
                }
                // "[file]:" is 7 characters, the same prefix that FileSenderQueue and
                // SenderQueueThread strip with substring(7).
                message.content = ("[file]:" + this.transfers.get(callId).getFilePath());
                message.messageType = 1;
                message.callerId = callId;
                // 1000 stands for in progress. The end handlers replace it with 200 or 404 for the
                // same call id.
                message.deliveryStatus = 1000;
                this.messageStore.insertMessage(message);

                // The lock has its own try block, so a failure is only logged and the transfer
                // already started goes on.
                try {
                    this.wifiLock.acquire();
                }catch (Exception e)
                {
                    Log.e("MobileDialer", "WifiLock: ", e);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void onFileReceived(String dialedNo, String callId)
    {
        Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callId);
        try {
            this.receiving = false;
            // For an unknown call id the receiver cleanup is skipped, but the Wi-Fi lock is still
            // released if held.
            FileReceiver receiver = this.transfers.get(callId);
            if (receiver != null)
            {
                receiver.stop();
                this.provider.getDialerService().onFileReceiveFinished();
                // The status is updated before the map entry is removed and the call closed. The
                // success notification comes last.
                this.messageStore.updateMessageDeliveryStatus(callId, (short)200);
                this.transfers.remove(callId);
                this.provider.closeCall(callId);
                this.provider.getDialerService().showNotification(dialedNo, "You have received a file.", "");
            }
            if ((this.wifiLock != null) && (this.wifiLock.isHeld()))
                this.wifiLock.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onFileTransferFailed(String dialedNo, String callId)
    {
        Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + callId);
        try
        {
            this.receiving = false;
            FileReceiver receiver = this.transfers.get(callId);
            if (receiver != null)
            {
                receiver.stop();
                this.provider.getDialerService().onFileReceiveFinished();
                this.messageStore.updateMessageDeliveryStatus(callId, (short)404);
                // Unlike the success path, this also calls deleteFailedFile for this number and
                // call, and shows no notification.
                this.messageStore.deleteFailedFile(dialedNo, callId);
                this.transfers.remove(callId);
                this.provider.closeCall(callId);
            }
            if ((this.wifiLock != null) && (this.wifiLock.isHeld()))
                this.wifiLock.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
