package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Timer;

public final class FileReceiver extends ReceiverBase
{
    public boolean complete = false;
    static int packetSize = 1280;
    double receivedChunks = 0.0D;
    private long fileSize;
    private int progressPercent = 0;
    Thread receiveThread = null;
    private byte[] ackBuffer = { 0, 0 };
    private byte[] receiveBuffer = new byte[1400];
    int timeoutCount = 0;
    boolean running = true;
    Timer timeoutTimer = null;
    TransferListener listener;
    Thread socketThread = new Thread(new ReceiverIdleTask(this));

    public FileReceiver(FileInfo fileInfo, int port, InetSocketAddress address, TransferListener callback)
    {
        this.listener = callback;
        this.fileSize = Long.parseLong(fileInfo.getFileSize());
        // the name only, so that the file stays inside the folder
        this.fileName = new File(fileInfo.getFileName()).getName();
        String str = "ItelMobileDialer" + File.separator + "files";
        File localFile = new File(Environment.getExternalStorageDirectory(), str);

        if (!localFile.exists())
            localFile.mkdirs();

        if (localFile.isDirectory()) {

            this.destFile = new File(localFile, this.fileName);
        } else {

            this.destFile = new File(Environment.getExternalStorageDirectory(), this.fileName);
        }
        Log.d("FileReceiver", "Receiving file path: " + this.destFile.getAbsolutePath());
        this.port = port;
        this.remoteAddress = address;
        this.ackPacket = new DatagramPacket(this.ackBuffer, this.ackBuffer.length);
        this.ackPacket.setSocketAddress(this.remoteAddress);
        this.dataPacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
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
        double d = Math.ceil(this.receivedChunks / getTotalChunks(this.fileSize) * 100.0D);
        Log.d("FileReceiver", "progress percentage " + d);
        if ((d - this.progressPercent > 5.0D) || (d == 100.0D))
            this.progressPercent = (int)d;
    }

    @Override
    public final void stop() {
        super.stop();
        active = false;
        if (this.receiveThread != null)
            this.receiveThread.interrupt();
    }
}
