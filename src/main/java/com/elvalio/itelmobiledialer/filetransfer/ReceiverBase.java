package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** The state a file receiver shares with its threads, and the arithmetic of pieces and chunks. */
abstract class ReceiverBase
{
    /** Pieces in one chunk; a chunk's pieces are acknowledged before the next chunk starts. */
    static final int CHUNK_PIECES = 32768;
    /** Bytes in one piece. */
    static final int PIECE_SIZE = 1024;

    String fileName;
    File destFile;
    int port;
    InetSocketAddress remoteAddress;
    DatagramPacket idlePacket;
    DatagramPacket replyPacket;
    int[] chunkCounts;
    ChunkTracker chunkTracker;
    int currentChunk = 0;
    volatile DatagramSocket socket;
    volatile boolean active = true;

    void sendPacket(DatagramPacket packet) throws IOException
    {
        this.socket.send(packet);
    }

    /** Closes the socket, so that a receive waiting on it ends. */
    public void stop()
    {
        // The volatile field is read once, so the null check and close act on the same socket.
        DatagramSocket current = this.socket;
        if (current != null)
            current.close();
    }

    /** All pieces of a file of this size; an empty file is one piece of no bytes. */
    static int getTotalPieces(long size)
    {
        // Rounds up: a 2049-byte file gives (2049 + 1023) / 1024 = 3 pieces, and a 0-byte file
        // gives 0, which max raises to 1.
        return Math.max(1, (int)((size + PIECE_SIZE - 1) / PIECE_SIZE));
    }

    /** The offset of a chunk's last piece, which the receiver requests once the chunk has all arrived. */
    static int lastPiece(int[] chunkCounts, int chunk)
    {
        // Offsets count from the file's start. With counts [32768, 5], chunk 1 ends at 1 * 32768 +
        // 5 - 1 = 32772.
        return chunk * CHUNK_PIECES + chunkCounts[chunk] - 1;
    }

    /** The pieces in each chunk of a file of this size. */
    static int[] computeChunkCounts(long size)
    {
        int total = getTotalPieces(size);
        // Every chunk is full except maybe the last. 32773 pieces give [32768, 5].
        int[] counts = new int[(total + CHUNK_PIECES - 1) / CHUNK_PIECES];
        for (int i = 0; i < counts.length; i++)
            counts[i] = Math.min(CHUNK_PIECES, total - i * CHUNK_PIECES);
        return counts;
    }
}
