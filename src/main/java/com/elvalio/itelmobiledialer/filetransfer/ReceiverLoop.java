/*
 * Runs the receive side of the transfer protocol on its own thread. DATA payloads are written into
 * the destination file at offset × 1024, and their offsets are acknowledged in batches of up to
 * 10. When every piece of the current chunk is in, it sends a request for the chunk's last piece.
 * An ANSWER whose offset falls in the current chunk advances currentChunk, and going past the last
 * chunk completes the transfer. Each timeout sends the idle packet, and 30 in a row end the loop.
 * The finally block reports the outcome once and closes the file and socket.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

final class ReceiverLoop
implements Runnable
{
    final FileReceiver receiver;
    /**
     * Ring of the last 10 received offsets. windowIndex is the next slot to fill, always 0 to 9.
     */
    private int[] window;
    private int windowIndex;
    private RandomAccessFile destAccess;
    private File destFile;

    public ReceiverLoop(FileReceiver receiver, File file)
    {
        this.receiver = receiver;
        this.windowIndex = 0;
        this.window = new int[10];
        this.destFile = file;
        try
        {
            // Mode "rw" creates the file if it is absent. On failure destAccess stays null, and
            // run stops on its first pass and reports failure.
            this.destAccess = new RandomAccessFile(this.destFile, "rw");
        }
        catch (Exception e)
        {
            Log.w("FileReceiver", "Could not create destination file : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void run()
    {
        byte[] buffer = new byte[FileReceiver.packetSize];
        // The chunk this loop last reset the tracker for.
        int trackedChunk = 0;
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try
        {
            // The loop has three exits: stop() clears active, the last chunk completes, or 30
            // consecutive timeouts pass.
            while ((this.receiver.active) && (!this.receiver.complete) && (this.receiver.timeoutCount < 30))
            {
                // With no file to write to, it ends idle mode, cancels the timer and leaves the
                // loop. complete is false here, so the finally block reports failure.
                if (this.destAccess == null)
                {
                    if (this.receiver.complete)
                        this.receiver.listener.onComplete();
                    this.receiver.idleSending = false;
                    if (this.receiver.timeoutTimer != null)
                    {
                        this.receiver.timeoutTimer.cancel();
                        this.receiver.timeoutTimer = null;
                    }
                    Log.d("FileReceiver", "Destination file is null. Stopping file receiving.");
                    break;
                }

                // After an ANSWER advances currentChunk, the tracker is reset to the new chunk's
                // piece count. The bounds check avoids indexing past the array once the last chunk
                // is done.
                if ((trackedChunk < this.receiver.currentChunk) && (this.receiver.currentChunk < this.receiver.chunkCounts.length))
                {
                    this.receiver.chunkTracker.resetChunk(this.receiver.currentChunk, this.receiver.chunkCounts[this.receiver.currentChunk]);
                    trackedChunk = this.receiver.currentChunk;
                }
                try
                {
                    Log.d("FileReceiver", "Waiting for receiving data");
                    this.receiver.socket.receive(packet);

                    // The first packet ends idle mode and cancels the 5-second timer.
                    this.receiver.idleSending = false;
                    if (this.receiver.timeoutTimer != null) {
                        this.receiver.timeoutTimer.cancel();
                        this.receiver.timeoutTimer = null;
                    }
                    // Any packet resets the count, so only unbroken silence counts toward the
                    // limit of 30.
                    this.receiver.timeoutCount = 0;
                }
                catch (SocketTimeoutException timeout)
                {
                    try
                    {
                        // For example, after 30 such timeouts, each 1000 ms long, the while
                        // condition fails.
                        this.receiver.timeoutCount++;
                        // send dummy data while nothing arrives
                        this.receiver.sendPacket(this.receiver.idlePacket);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.e("FileReceiver", "FileReceiver sending dummy data - " + timeout.getMessage());
                    continue;
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                    Log.e("FileReceiver", "FileReceiver PacketReceiver Socket receive function - " + ioException.getMessage());
                    // Other I/O errors are retried without counting toward the timeout limit.
                    continue;
                }

                int type = PacketParser.getType(packet.getData());
                int sessionId = PacketParser.getSessionId(packet.getData());
                byte[] reply;
                byte[] ackData;
                int lastOffset;

                switch (type)
                {
                default:
                    break;
                case PacketBuilder.DATA:
                    // DATA that arrives after the last chunk has finished is ignored.
                    if (this.receiver.currentChunk < this.receiver.chunkCounts.length)
                    {
                        DataPacket data = PacketParser.parseData(sessionId, packet.getData());
                        // each chunk spans 32768 packet offsets
                        if (this.receiver.currentChunk == data.offset / ReceiverBase.CHUNK_PIECES)
                        {
                            this.window[this.windowIndex] = data.offset;
                            // When slot 9 fills, all 10 offsets are acknowledged. Otherwise an
                            // early, shorter acknowledgement goes out if the pending count, taken
                            // before this piece is marked, is no more than the filled slots. For
                            // example, windowIndex 3 with 4 pending sends 4 offsets.
                            if (this.windowIndex == 9)
                                try
                                {
                                    reply = PacketBuilder.buildAck(this.window, 10);

                                    this.receiver.replyPacket.setData(reply);

                                    this.receiver.replyPacket.setLength(reply.length);
                                    this.receiver.replyPacket.setSocketAddress(this.receiver.remoteAddress);
                                    this.receiver.sendPacket(this.receiver.replyPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            else if (this.receiver.chunkTracker.getPendingCount() <= this.windowIndex + 1) {
                                try
                                {
                                    ackData = PacketBuilder.buildAck(this.window, this.windowIndex + 1);

                                    this.receiver.replyPacket.setData(ackData);

                                    this.receiver.replyPacket.setLength(ackData.length);
                                    this.receiver.replyPacket.setSocketAddress(this.receiver.remoteAddress);
                                    this.receiver.sendPacket(this.receiver.replyPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            // Wraps 9 back to 0, so the next batch overwrites the oldest slots.
                            this.windowIndex = ((this.windowIndex + 1) % 10);
                            // A retransmitted piece is acknowledged and rewritten again but
                            // counted only once for progress.
                            if (!this.receiver.chunkTracker.isReceived(data.offset))
                            {
                                this.receiver.chunkTracker.markReceived(data.offset);
                                this.receiver.receivedPieces += 1.0D;
                                this.receiver.updateProgress();
                            }
                            try
                            {
                                if (this.destAccess != null)
                                {
                                    // The multiplication uses long. Offset 3,000,000 × 1024 =
                                    // 3,072,000,000, which would overflow an int.
                                    this.destAccess.seek(data.offset * 1024L);
                                    this.destAccess.write(data.payload);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.e("FileReceiver", "Unable to write file " + e.getMessage());
                                // a piece that can't be written fails the transfer
                                this.receiver.active = false;
                                continue;
                            }
                        }
                        // Once the chunk has nothing pending, every further DATA packet resends
                        // the request until an ANSWER advances the chunk.
                        if (this.receiver.chunkTracker.getPendingCount() == 0)
                        {
                            lastOffset = ReceiverBase.lastPiece(this.receiver.chunkCounts, this.receiver.currentChunk);
                            try {
                                reply = PacketBuilder.buildRequest(lastOffset);

                                this.receiver.replyPacket.setData(reply);

                                this.receiver.replyPacket.setLength(reply.length);
                                this.receiver.replyPacket.setSocketAddress(this.receiver.remoteAddress);
                                this.receiver.sendPacket(this.receiver.replyPacket);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // On the final chunk, complete ends the while loop. The request is
                            // first repeated three times, 20, 40 and 80 ms apart, because a single
                            // UDP datagram can be lost.
                            if (this.receiver.currentChunk == this.receiver.chunkCounts.length - 1) {
                                try
                                {
                                    this.receiver.complete = true;
                                    Thread.sleep(20L);
                                    this.receiver.sendPacket(this.receiver.replyPacket);
                                    Thread.sleep(40L);
                                    this.receiver.sendPacket(this.receiver.replyPacket);
                                    Thread.sleep(80L);
                                    this.receiver.sendPacket(this.receiver.replyPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            } } } break;
                case PacketBuilder.ANSWER:
                    // Dividing the acknowledged offset by CHUNK_PIECES gives its chunk. Only a
                    // match with the current chunk advances it, so repeats for an older chunk are
                    // ignored. With 3 chunks, an ANSWER in chunk 2 makes currentChunk 3 and
                    // completes the transfer.
                    if (PacketParser.parseAck(sessionId, packet.getData()) / ReceiverBase.CHUNK_PIECES == this.receiver.currentChunk)
                    {
                        this.receiver.currentChunk += 1;
                        if (this.receiver.currentChunk > this.receiver.chunkCounts.length - 1)
                        {
                            Log.d("FileReceiver", "File receive complete");
                            this.receiver.complete = true;
                            this.receiver.active = false;
                        }
                    }
                    break;
                // These types are read and dropped with no reply.
                case 4:
                case PacketBuilder.REQUEST:
                case 3:
                    continue;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("FileReceiver", "Exception inside while loop of receive : " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            try {
                // Runs once whatever ended the loop, including an exception, so the listener
                // always hears an outcome.
                if (this.receiver.complete)
                    this.receiver.listener.onComplete();
                else {
                    this.receiver.listener.onFailure();
                }
                if (this.destAccess != null)
                    this.destAccess.close();
                if (this.receiver.socket != null)
                {
                    this.receiver.socket.close();
                    // Nulled after closing, so later code that checks receiver.socket sees no
                    // socket.
                    this.receiver.socket = null;
                }
                Log.i("FileReceiver", "File receiver thread stopped");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
