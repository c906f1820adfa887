/*
 * Reports a receive's outcome to FileReceiverQueue, tagged with the dialed number and call id
 * given at creation.
 */
package com.elvalio.itelmobiledialer.filetransfer;

final class ReceiverCallback implements TransferListener
{
    private final FileReceiverQueue queue;
    private final String dialedNo;
    private final String callId;

    ReceiverCallback(FileReceiverQueue queue, String dialedNo, String callId)
    {
        this.queue = queue;
        this.dialedNo = dialedNo;
        this.callId = callId;
    }

    @Override
    public void onComplete()
    {
        // Passes both the number and the call id, unlike the sending side, which passes only the
        // call id.
        this.queue.onFileReceived(this.dialedNo, this.callId);
    }

    @Override
    public void onFailure()
    {
        this.queue.onFileTransferFailed(this.dialedNo, this.callId);
    }
}
