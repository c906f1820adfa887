package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;

/**
 * The wire format both sides share: a type byte, a session byte, then
 * data:    offset (int), payload length (short), payload of at most 1024 bytes;
 * ack:     count (byte), that many offsets (int) of pieces received;
 * request: the offset (int) of the last piece of a chunk that has all arrived;
 * answer:  the requested offset (int), sent back to move both sides to the next chunk.
 */
final class PacketBuilder
{
    static final byte DATA = 1;
    static final byte ACK = 2;
    static final byte REQUEST = 5;
    static final byte ANSWER = 6;
    static final int HEADER_SIZE = 8;

    private PacketBuilder()
    {
    }

    static byte[] buildData(int offset, byte[] payload, int length)
    {
        return ByteBuffer.allocate(HEADER_SIZE + length).put(DATA).put((byte)0).putInt(offset)
                .putShort((short)length).put(payload, 0, length).array();
    }

    static byte[] buildAck(int[] window, int count)
    {
        ByteBuffer buffer = ByteBuffer.allocate(3 + 4 * count).put(ACK).put((byte)0).put((byte)count);
        for (int i = 0; i < count; i++)
            buffer.putInt(window[i]);
        return buffer.array();
    }

    static byte[] buildRequest(int offset)
    {
        return buildOffset(REQUEST, offset);
    }

    static byte[] buildAnswer(int offset)
    {
        return buildOffset(ANSWER, offset);
    }

    private static byte[] buildOffset(byte type, int offset)
    {
        return ByteBuffer.allocate(6).put(type).put((byte)0).putInt(offset).array();
    }
}
