package com.elvalio.itelmobiledialer.filetransfer;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue
{
    private boolean receiving = false;
    private HashMap transfers = new HashMap();
    private SIPProvider provider;
    private DataHelper messageStore;
    private WifiManager.WifiLock wifiLock;

    public FileReceiverQueue(SIPProvider provider)
    {
        this.provider = provider;
        this.messageStore = DataHelper.getInstance(this.provider.getDialerService());
        this.wifiLock = ((WifiManager)this.provider.getDialerService().getApplicationContext().getSystemService("wifi")).createWifiLock(1, "MobileDialer");
    }

    public final boolean hasTransfer(String callId)
    {
        return this.transfers.containsKey(callId);
    }

    public final void startReceiving(FileInfo info, int port, InetSocketAddress address, String dialedNo, String callId)
    {
        if ((address != null) && (this.transfers.get(callId) == null))
        {
            Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);
            this.receiving = true;
            try
            {
                this.transfers.put(callId, new FileReceiver(info, port, address, new ReceiverCallback(this, dialedNo, callId)));
                FileReceiver localFileReceiver = (FileReceiver)this.transfers.get(callId);
                new Thread(new ReceiverSocketStarter(localFileReceiver)).start();

                ChatMessage localChatMessage = new ChatMessage();
                localChatMessage.date = System.currentTimeMillis();
                localChatMessage.number = dialedNo;
                localChatMessage.groupId = "";
                try {
                    if ((SendMessageActivity.isActive) && (localChatMessage.groupId.length() == 0) && (localChatMessage.number.equalsIgnoreCase(SendMessageActivity.activeNumber)) || (SendMessageActivity.isActive) && (localChatMessage.groupId.equalsIgnoreCase(SendMessageActivity.activeGroupId)))
                        localChatMessage.notification = 1;
                    else
                        localChatMessage.notification = 0;
                }catch (Exception e)
                {
                    localChatMessage.notification = 1;
                }
                localChatMessage.content = ("[file]:" + ((FileReceiver)this.transfers.get(callId)).getFilePath());
                localChatMessage.messageType = 1;
                localChatMessage.callerId = callId;
                localChatMessage.deliveryStatus = 1000;
                this.messageStore.insertMessage(localChatMessage);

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
            FileReceiver localFileReceiver = (FileReceiver)this.transfers.get(callId);
            if (localFileReceiver != null)
            {
                localFileReceiver.stop();
                DialerService localDialerService = this.provider.getDialerService();
                File localFile = new File(localFileReceiver.getFilePath());

                localDialerService.onFileReceiveFinished();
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
            FileReceiver localFileReceiver = (FileReceiver)this.transfers.get(callId);
            if (localFileReceiver != null)
            {
                localFileReceiver.stop();
                DialerService localDialerService = this.provider.getDialerService();
                File localFile = new File(localFileReceiver.getFilePath());
                localDialerService.onFileReceiveFinished();
                this.messageStore.updateMessageDeliveryStatus(callId, (short)404);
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
