package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

/** While the receiver waits for its first data, it keeps sending small packets so that the relay learns its address. */
final class ReceiverIdleTask implements Runnable
{
    final FileReceiver receiver;

    ReceiverIdleTask(FileReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        try
        {
            // Runs until idleSending is cleared. A send that throws, as on a closed socket, ends
            // the loop.
            while (this.receiver.idleSending)
            {
                this.receiver.sendPacket(this.receiver.idlePacket);
                // About ten packets a second.
                Thread.sleep(100L);
            }
        }
        catch (Exception e)
        {
            Log.w("FileReceiver", "Idle sending stopped: " + e.getMessage());
        }
    }
}
