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
    private int[] window;
    private int chunkIndex;
    private RandomAccessFile destAccess;
    private File destFile;

    public ReceiverLoop(FileReceiver receiver, File file)
    {
        this.receiver = receiver;
        this.chunkIndex = 0;
        this.window = new int[10];
        this.destFile = file;
        try
        {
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
        int i = 0;
        DatagramPacket localDatagramPacket = new DatagramPacket(buffer, buffer.length);
        try
        {
            while ((this.receiver.active) && (!this.receiver.complete) && (this.receiver.timeoutCount < 30))
            {
                if (this.destAccess == null)
                {
                    if (this.receiver.complete)
                        this.receiver.listener.onComplete();
                    this.receiver.running = false;
                    if (this.receiver.timeoutTimer != null)
                    {
                        this.receiver.timeoutTimer.cancel();
                        this.receiver.timeoutTimer = null;
                    }
                    Log.d("FileReceiver", "mRandDestFile is null. Stopping file receiving.");
                    break;
                }

                if ((i < this.receiver.currentChunk) && (this.receiver.currentChunk < this.receiver.chunkCounts.length))
                {
                    this.receiver.chunkTracker.resetChunk(this.receiver.currentChunk, this.receiver.chunkCounts[this.receiver.currentChunk]);
                    i = this.receiver.currentChunk;
                }
                try
                {
                    Log.d("FileReceiver", "Waiting for receiving data");
                    this.receiver.socket.receive(localDatagramPacket);

                    this.receiver.running = false;
                    if (this.receiver.timeoutTimer != null) {
                        this.receiver.timeoutTimer.cancel();
                        this.receiver.timeoutTimer = null;
                    }
                    this.receiver.timeoutCount = 0;
                }
                catch (SocketTimeoutException timeout)
                {
                    try
                    {
                        this.receiver.timeoutCount++;
                        // send dummy data while nothing arrives
                        this.receiver.sendPacket(this.receiver.ackPacket);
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
                    continue;
                }

                int j = PacketParser.getType(localDatagramPacket.getData());
                int k = PacketParser.getSessionId(localDatagramPacket.getData());
                byte[] localByteArray;
                byte[] ackData;
                int m;

                switch (j)
                {
                default:
                    break;
                case 1:
                    if (this.receiver.currentChunk < this.receiver.chunkCounts.length)
                    {
                        DataPacket localDataPacket = PacketParser.parseData(k, localDatagramPacket.getData());
                        // each chunk spans 32768 packet offsets
                        if (this.receiver.currentChunk == localDataPacket.offset / '耀')
                        {
                            this.window[this.chunkIndex] = localDataPacket.offset;
                            if (this.chunkIndex == 9)
                                try
                                {
                                    localByteArray = PacketBuilder.buildAck(this.window, 10);

                                    this.receiver.dataPacket.setData(localByteArray);

                                    this.receiver.dataPacket.setLength(localByteArray.length);
                                    this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            else if (this.receiver.chunkTracker.getPendingCount() <= this.chunkIndex + 1) {
                                try
                                {
                                    ackData = PacketBuilder.buildAck(this.window, this.chunkIndex + 1);

                                    this.receiver.dataPacket.setData(ackData);

                                    this.receiver.dataPacket.setLength(ackData.length);
                                    this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            this.chunkIndex = ((this.chunkIndex + 1) % 10);
                            if (!this.receiver.chunkTracker.isReceived(localDataPacket.offset))
                            {
                                this.receiver.chunkTracker.markReceived(localDataPacket.offset);
                                this.receiver.receivedChunks += 1.0D;
                                this.receiver.updateProgress();
                            }
                            try
                            {
                                if (this.destAccess != null)
                                {
                                    this.destAccess.seek(localDataPacket.offset * 1024L);
                                    this.destAccess.write(localDataPacket.payload);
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
                        if (this.receiver.chunkTracker.getPendingCount() == 0)
                        {
                            m = this.receiver.currentChunk * '耀' + this.receiver.chunkCounts[this.receiver.currentChunk] - 1;
                            try {
                                localByteArray = PacketBuilder.buildRequest(m);

                                this.receiver.dataPacket.setData(localByteArray);

                                this.receiver.dataPacket.setLength(localByteArray.length);
                                this.receiver.dataPacket.setSocketAddress(this.receiver.remoteAddress);
                                this.receiver.sendPacket(this.receiver.dataPacket);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if (this.receiver.currentChunk == this.receiver.chunkCounts.length - 1) {
                                try
                                {
                                    this.receiver.complete = true;
                                    Thread.sleep(20L);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                    Thread.sleep(40L);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                    Thread.sleep(80L);
                                    this.receiver.sendPacket(this.receiver.dataPacket);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            } } } break;
                case 6:
                    if (PacketParser.parseAck(k, localDatagramPacket.getData()) / '耀' == this.receiver.currentChunk)
                    {
                        FileReceiver localFileReceiver = this.receiver;
                        localFileReceiver.currentChunk += 1;
                        if (this.receiver.currentChunk > this.receiver.chunkCounts.length - 1)
                        {
                            Log.d("FileReceiver", "File receive complete");
                            this.receiver.complete = true;
                            this.receiver.active = false;
                        }
                    }
                    break;
                case 4:
                case 5:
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
