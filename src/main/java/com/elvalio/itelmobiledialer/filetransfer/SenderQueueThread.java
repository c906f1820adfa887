package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SenderQueueThread extends Thread
{
    final FileSenderQueue owner;

    SenderQueueThread(FileSenderQueue owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (this.owner.running) {
            synchronized (this.owner.queueLock) {
                while (this.owner.fileQueue.size() == 0 && this.owner.running) {
                    try {
                        this.owner.queueLock.wait(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.owner.fileQueue.size() > 0) {
                ChatMessage localChatMessage = (ChatMessage)this.owner.fileQueue.get(0);
                this.owner.sending = true;
                FileSenderQueue localFileSenderQueue = this.owner;
                localFileSenderQueue.activeCallId = localChatMessage.callerId;
                Log.i("FileSenderQueue", "Sending invite message to: " + localChatMessage.number + " " + localChatMessage.content.substring(7) + " " + localChatMessage.callerId);
                this.owner.provider.sendFileInvite(new ByteArray(localChatMessage.number), new FileInfo(localChatMessage.content.substring(7)), localChatMessage.callerId);
                synchronized (this.owner.queueLock)
                {
                    while ((this.owner.sending) && (this.owner.running)) {
                        try {
                            this.owner.queueLock.wait(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
