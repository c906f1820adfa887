/*
 * Fires once on the receiver's timer, 5 seconds after socket setup. It ends idle sending and
 * cancels and clears the timer, the same cleanup ReceiverLoop does when the first packet arrives.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.util.TimerTask;

final class ReceiverTimeoutTask extends TimerTask
{
    final FileReceiver receiver;

    ReceiverTimeoutTask(FileReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        this.receiver.idleSending = false;
        if (this.receiver.timeoutTimer != null)
        {
            this.receiver.timeoutTimer.cancel();
            this.receiver.timeoutTimer = null;
        }
    }
}
