/*
 * Holds the state for sending one file over UDP. The file's length is split into piece counts per
 * chunk, and chunk 0 is tracked first. The socket and send thread are set elsewhere, so sendPacket
 * needs the socket to be set before it is called.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class FileSender
{
    final File file;
    final InetSocketAddress remoteAddress;
    final TransferListener listener;
    final int[] chunkCounts;
    final ChunkTracker chunkTracker;
    volatile int currentChunk = 0;
    volatile boolean active = true;
    volatile DatagramSocket socket;
    Thread sendThread;

    /** The address already holds the relay's port, so port is not kept apart. */
    public FileSender(String filePath, int port, InetSocketAddress address, TransferListener listener)
    {
        this.file = new File(filePath);
        this.remoteAddress = address;
        this.listener = listener;
        this.chunkCounts = ReceiverBase.computeChunkCounts(this.file.length());
        this.chunkTracker = new ChunkTracker(0, this.chunkCounts[0]);
        Log.d("FileSender", "filesender for " + filePath + " dest address " + address);
    }

    void sendPacket(byte[] data) throws IOException
    {
        this.socket.send(new DatagramPacket(data, data.length, this.remoteAddress));
    }

    public final void stop()
    {
        this.active = false;
        // The field is read once into a local, so the check and the close use the same socket even
        // if the field changes. Closing it also unblocks a thread stuck in receive.
        DatagramSocket current = this.socket;
        if (current != null)
            current.close();
    }
}
