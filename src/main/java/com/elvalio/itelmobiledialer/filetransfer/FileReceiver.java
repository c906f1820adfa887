/*
 * Holds the state of one incoming UDP file transfer. The constructor chooses the destination file
 * under external storage, prepares the idle and reply datagrams and works out the piece count of
 * each chunk. ReceiverSocketStarter then binds the socket and starts the idle thread, the timeout
 * timer and ReceiverLoop. ReceiverLoop reads and writes these fields directly and reports the
 * outcome through the listener. Progress is the number of distinct received pieces compared with
 * the total for the file size.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Timer;

public final class FileReceiver extends ReceiverBase
{
    /**
     * Set by ReceiverLoop once the last chunk is finished. The loop's finally block uses it to
     * choose between onComplete and onFailure.
     */
    public boolean complete = false;
    /**
     * Size of the receive buffer in ReceiverLoop. A longer datagram is cut to this many bytes.
     */
    static int packetSize = 1280;
    double receivedPieces = 0.0D;
    private long fileSize;
    private int progressPercent = 0;
    Thread receiveThread = null;
    private byte[] idleBuffer = { 0, 0 };
    private byte[] replyBuffer = new byte[1400];
    /**
     * Counts consecutive one-second socket timeouts. ReceiverLoop resets it on any packet and
     * gives up at 30, which is about 30 seconds of silence.
     */
    int timeoutCount = 0;
    /**
     * True from socket setup until the first packet arrives or ReceiverTimeoutTask fires after 5
     * seconds.
     */
    boolean idleSending = true;
    Timer timeoutTimer = null;
    TransferListener listener;
    Thread idleThread = new Thread(new ReceiverIdleTask(this));

    public FileReceiver(FileInfo fileInfo, int port, InetSocketAddress address, TransferListener callback)
    {
        this.listener = callback;
        // A non-numeric size throws NumberFormatException here. This happens before
        // FileReceiverQueue puts the receiver in its map, so no transfer is registered.
        this.fileSize = Long.parseLong(fileInfo.getFileSize());
        // the name only, so that the file stays inside the folder
        this.fileName = new File(fileInfo.getFileName()).getName();
        String folderName = "ItelMobileDialer" + File.separator + "files";
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);

        if (!folder.exists())
            folder.mkdirs();

        // If mkdirs failed or the path is a plain file, the file goes to the root of external
        // storage instead.
        if (folder.isDirectory()) {

            this.destFile = new File(folder, this.fileName);
        } else {

            this.destFile = new File(Environment.getExternalStorageDirectory(), this.fileName);
        }
        Log.d("FileReceiver", "Receiving file path: " + this.destFile.getAbsolutePath());
        this.port = port;
        this.remoteAddress = address;
        this.idlePacket = new DatagramPacket(this.idleBuffer, this.idleBuffer.length);
        this.idlePacket.setSocketAddress(this.remoteAddress);
        this.replyPacket = new DatagramPacket(this.replyBuffer, this.replyBuffer.length);
        // Computed once from the file size. ReceiverLoop indexes it by currentChunk and treats its
        // length as the number of chunks.
        this.chunkCounts = computeChunkCounts(this.fileSize);
        this.chunkTracker = new ChunkTracker(this.currentChunk, this.chunkCounts[this.currentChunk]);
        Log.d("FileReceiver", "filereceiver bound port " + port + " dest address " + address);
    }

    public final String getFilePath()
    {
        if (this.destFile != null) {
            return this.destFile.getAbsolutePath();
        }
        return null;
    }

    public final void updateProgress()
    {
        // For example, 50 of 200 pieces gives 25. The ceiling rounds up, so 1 of 300 pieces
        // already reads 1.
        double percent = Math.ceil(this.receivedPieces / getTotalPieces(this.fileSize) * 100.0D);
        Log.d("FileReceiver", "progress percentage " + percent);
        // The stored value moves only on a jump of more than 5 points or at 100. With 10 stored,
        // 15 is ignored but 16 is kept.
        if ((percent - this.progressPercent > 5.0D) || (percent == 100.0D))
            this.progressPercent = (int)percent;
    }

    @Override
    public final void stop() {
        // Clearing active ends ReceiverLoop at its next check, which comes within a second because
        // receive times out every 1000 ms.
        super.stop();
        active = false;
        if (this.receiveThread != null)
            this.receiveThread.interrupt();
    }
}
