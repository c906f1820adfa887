/*
 * Runs on its own thread to bind a UDP socket for a FileReceiver with a one-second receive
 * timeout. It then starts the idle thread, arms a 5-second ReceiverTimeoutTask and launches
 * ReceiverLoop. ReceiverLoop calls receive on receiver.socket straight away, so it is started only
 * after the socket exists.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;
import java.util.Timer;

final class ReceiverSocketStarter
implements Runnable
{
    final FileReceiver receiver;

    ReceiverSocketStarter(FileReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        try
        {
            Log.d("FileReceiver", "Creating and connecting socket");
            this.receiver.socket = null;

            // try consecutive local ports from a random base until one binds
            int basePort = 30000 + RandomUtil.randomInt() % 1000;
            // There is no upper bound: each failed bind tries the next port. A negative randomInt
            // can put the base below 30000, for example -999 gives 29001.
            int attempt = 0;

            while (this.receiver.socket == null)
            {
                try
                {
                    this.receiver.socket = new DatagramSocket(basePort + attempt);

                    // If setting the timeout throws, the socket is already assigned, so the loop
                    // still ends.
                    this.receiver.socket.setSoTimeout(1000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                attempt++;
            }

            Log.i("FileReceiver", "Socket Created at : " + this.receiver.socket.getLocalSocketAddress().toString());
            this.receiver.idleSending = true;
            // A Thread object can start only once. A second start on the same receiver would throw
            // and land in the catch below.
            this.receiver.idleThread.start();
            this.receiver.timeoutTimer = new Timer();
            // A one-shot task that runs 5000 ms from now unless the timer is cancelled first.
            this.receiver.timeoutTimer.schedule(new ReceiverTimeoutTask(this.receiver), 5000);

            this.receiver.receiveThread = new Thread(new ReceiverLoop(this.receiver, this.receiver.destFile));
            this.receiver.receiveThread.start();
        }
        catch (Exception e)
        {
            Log.e("FileReceiver", "Socket exeption inside Start receiving function");
            e.printStackTrace();
        }
    }
}
