/*
 * Runs on its own thread to bind a UDP socket for a FileSender, trying consecutive ports from a
 * random base. It then sets a one-second timeout and starts a SendLoop thread with the sender's
 * file and a SenderTask thread stored as sendThread. Both threads start only after the socket
 * exists.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;

final class SenderSocketStarter
implements Runnable
{
    final FileSender sender;

    SenderSocketStarter(FileSender sender)
    {
        this.sender = sender;
    }

    @Override
    public final void run()
    {
        try
        {
            Log.d("FileSender", "Creating and connecting socket");
            this.sender.socket = null;

            // try consecutive local ports from a random base until one binds
            int basePort = 30000 + RandomUtil.randomInt() % 1000;
            int attempt = 0;

            while (this.sender.socket == null)
            {
                try {
                    this.sender.socket = new DatagramSocket(basePort + attempt);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                attempt++;
            }

            Log.i("FileSender", "Socket Created at : " + this.sender.socket.getLocalSocketAddress().toString());
            // The timeout is set after the bind loop. If it throws, neither thread starts and the
            // error is only logged.
            this.sender.socket.setSoTimeout(1000);

            // This thread is not kept in a field. Only the SenderTask thread is stored, as
            // sendThread.
            new Thread(new SendLoop(this.sender, this.sender.file)).start();

            this.sender.sendThread = new Thread(new SenderTask(this.sender, (byte)0));
            this.sender.sendThread.start();
        }
        catch (Exception e)
        {
            Log.e("FileSender", "Socket exeption inside start sending function");
            e.printStackTrace();
        }
    }
}
