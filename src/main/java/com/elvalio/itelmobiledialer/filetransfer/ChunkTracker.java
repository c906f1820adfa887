package com.elvalio.itelmobiledialer.filetransfer;

/** Which pieces of one chunk have arrived (at the receiver) or been acknowledged (at the sender). */
final class ChunkTracker
{
    private int chunk;
    private boolean[] received;
    private int pending;

    ChunkTracker(int chunk, int count)
    {
        resetChunk(chunk, count);
    }

    synchronized void resetChunk(int chunk, int count)
    {
        this.chunk = chunk;
        this.received = new boolean[count];
        this.pending = count;
    }

    /** A piece of another chunk is never pending here. */
    synchronized boolean isReceived(int offset)
    {
        return offset / ReceiverBase.CHUNK_PIECES != this.chunk || this.received[offset % ReceiverBase.CHUNK_PIECES];
    }

    synchronized void markReceived(int offset)
    {
        if (!isReceived(offset)) {
            this.received[offset % ReceiverBase.CHUNK_PIECES] = true;
            this.pending--;
        }
    }

    synchronized int getPendingCount()
    {
        return this.pending;
    }
}
