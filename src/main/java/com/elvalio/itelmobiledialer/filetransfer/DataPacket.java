package com.elvalio.itelmobiledialer.filetransfer;

/** One piece of a file: its offset in pieces of 1024 bytes, and its bytes. */
final class DataPacket
{
    final int offset;
    final byte[] payload;

    DataPacket(int offset, byte[] payload)
    {
        this.offset = offset;
        this.payload = payload;
    }
}
