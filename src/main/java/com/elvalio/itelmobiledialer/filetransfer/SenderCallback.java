/*
 * Reports a send's outcome to FileSenderQueue by call id; the dialed number is kept only for the
 * failure log.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

final class SenderCallback implements TransferListener
{
    private final FileSenderQueue queue;
    private final String dialedNo;
    private final String callId;

    SenderCallback(FileSenderQueue queue, String dialedNo, String callId)
    {
        this.queue = queue;
        this.dialedNo = dialedNo;
        this.callId = callId;
    }

    @Override
    public void onComplete()
    {
        this.queue.onFileSent(this.callId);
    }

    @Override
    public void onFailure()
    {
        // Logged before the queue is told, so the warning appears even if the queue call throws.
        Log.w("FileSender", "Sending to " + this.dialedNo + " failed");
        this.queue.onFileSendingFailed(this.callId);
    }
}
