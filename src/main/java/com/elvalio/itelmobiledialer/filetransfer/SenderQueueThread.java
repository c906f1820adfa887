/*
 * Worker that offers one file at a time. It waits on queueLock until the list has an entry, marks
 * the head as active and asks the provider to send a file invite. It then waits until
 * processNextFile clears sending. Both waits are timed, at 5 seconds and 1 second, and recheck
 * running, so stopThread ends the worker.
 */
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
                // The head is read but not removed. The completion handlers remove it later by
                // call id.
                ChatMessage message = this.owner.fileQueue.get(0);
                this.owner.sending = true;
                this.owner.activeCallId = message.callerId;
                Log.i("FileSenderQueue", "Sending invite message to: " + message.number + " " + message.content.substring(7) + " " + message.callerId);
                // substring(7) strips "[file]:" so FileInfo receives the bare path.
                this.owner.provider.sendFileInvite(new ByteArray(message.number), new FileInfo(message.content.substring(7)), message.callerId);
                synchronized (this.owner.queueLock)
                {
                    // The one-second timed wait means a cleared flag is noticed even without a
                    // notify.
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
