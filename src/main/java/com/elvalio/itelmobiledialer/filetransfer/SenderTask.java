/*
 * Runs the sender's receive side: acks fill the shared ChunkTracker that SendLoop consults, and
 * answered requests advance the sender's current chunk. Whatever ends the loop, the finally block
 * clears the active flag, which also stops SendLoop, and reports exactly one outcome to the
 * listener.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Reads the receiver's acks and requests. A request for the current chunk's last piece is answered,
 * and moves the sender to the next chunk, or completes the transfer after the last one;
 * 30 socket timeouts in a row (about 30 s of silence) fail it.
 */
final class SenderTask implements Runnable
{
    final FileSender sender;
    private final byte session;

    SenderTask(FileSender sender, byte session)
    {
        this.sender = sender;
        this.session = session;
    }

    @Override
    public final void run()
    {
        byte[] buffer = new byte[FileReceiver.packetSize];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        boolean complete = false;
        int timeoutCount = 0;
        try
        {
            while (this.sender.active && !complete && timeoutCount < 30)
            {
                try
                {
                    this.sender.socket.receive(packet);
                    // Any packet, even one from another session, resets the run of timeouts.
                    timeoutCount = 0;
                }
                catch (SocketTimeoutException timeout)
                {
                    timeoutCount++;
                    continue;
                }
                // getSessionId returns 0 to 255, so the signed session byte is masked the same way
                // before comparing.
                if (PacketParser.getSessionId(buffer) != (this.session & 0xff))
                    continue;
                int type = PacketParser.getType(buffer);
                if (type == PacketBuilder.ACK)
                {
                    for (int offset : PacketParser.parseAckWindow(this.session, buffer))
                        this.sender.chunkTracker.markReceived(offset);
                }
                else if (type == PacketBuilder.REQUEST)
                {
                    int offset = PacketParser.parseAck(this.session, buffer);
                    // Every request is answered, including a late repeat for a chunk the sender
                    // has already left; only the current chunk's last piece moves it on.
                    this.sender.sendPacket(PacketBuilder.buildAnswer(offset));
                    int chunk = this.sender.currentChunk;
                    if (offset != ReceiverBase.lastPiece(this.sender.chunkCounts, chunk))
                        continue;
                    if (chunk == this.sender.chunkCounts.length - 1)
                    {
                        complete = true;
                    }
                    else
                    {
                        // The tracker is reset before the chunk number changes: otherwise SendLoop
                        // could see the new chunk against the old tracker, where isReceived
                        // reports every piece of another chunk as done, and skip them.
                        this.sender.chunkTracker.resetChunk(chunk + 1, this.sender.chunkCounts[chunk + 1]);
                        this.sender.currentChunk = chunk + 1;
                    }
                }
            }
        }
        catch (IOException e)
        {
            Log.e("FileSender", "Socket error while sending: " + e.getMessage());
        }
        finally
        {
            this.sender.active = false;
            if (complete)
                this.sender.listener.onComplete();
            else
                this.sender.listener.onFailure();
        }
    }
}
