/*
 * Streams a file's pieces one chunk at a time, re-sending each pass the pieces that the shared
 * ChunkTracker does not yet mark acknowledged, with 200 ms between passes. SenderTask advances the
 * chunk and, when it finishes, clears the active flag that ends the loop; an exception also ends
 * it.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

/** Sends the pieces of the current chunk that are not acknowledged yet, pass after pass, until the transfer ends. */
final class SendLoop implements Runnable
{
    final FileSender sender;
    private final File file;

    SendLoop(FileSender sender, File file)
    {
        this.sender = sender;
        this.file = file;
    }

    @Override
    public final void run()
    {
        byte[] buffer = new byte[ReceiverBase.PIECE_SIZE];
        long size = this.file.length();
        try (RandomAccessFile source = new RandomAccessFile(this.file, "r"))
        {
            while (this.sender.active)
            {
                int chunk = this.sender.currentChunk;
                int first = chunk * ReceiverBase.CHUNK_PIECES;
                int last = ReceiverBase.lastPiece(this.sender.chunkCounts, chunk);
                int sent = 0;
                // Checking the chunk at each step ends a pass as soon as SenderTask moves on.
                for (int offset = first; offset <= last && this.sender.active && chunk == this.sender.currentChunk; offset++)
                {
                    // all acknowledged: the last piece again, so that the receiver repeats its request
                    if (this.sender.chunkTracker.isReceived(offset) && (offset < last || sent > 0))
                        continue;
                    // A 2500-byte file ends with piece 2 of 2500 - 2048 = 452 bytes; an empty file
                    // sends piece 0 with none. Long arithmetic keeps offsets past 2 GB from
                    // overflowing.
                    int length = (int)Math.min(ReceiverBase.PIECE_SIZE, size - (long)offset * ReceiverBase.PIECE_SIZE);
                    source.seek((long)offset * ReceiverBase.PIECE_SIZE);
                    source.readFully(buffer, 0, length);
                    this.sender.sendPacket(PacketBuilder.buildData(offset, buffer, length));
                    if (++sent % 10 == 0)
                        Thread.sleep(1L);
                }
                Thread.sleep(200L);
            }
        }
        catch (Exception e)
        {
            Log.d("FileSender", "Send loop stopped: " + e.getMessage());
        }
    }
}
