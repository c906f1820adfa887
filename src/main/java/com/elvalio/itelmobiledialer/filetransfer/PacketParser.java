package com.elvalio.itelmobiledialer.filetransfer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Reads the packets that PacketBuilder writes; each parse is given the session byte that getSessionId read. */
final class PacketParser
{
    private PacketParser()
    {
    }

    static int getType(byte[] data)
    {
        return data[0] & 0xff;
    }

    static int getSessionId(byte[] data)
    {
        return data[1] & 0xff;
    }

    static DataPacket parseData(int session, byte[] data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, data.length - 2);
        int offset = buffer.getInt();
        int length = buffer.getShort() & 0xffff;
        return new DataPacket(offset, Arrays.copyOfRange(data, PacketBuilder.HEADER_SIZE, PacketBuilder.HEADER_SIZE + length));
    }

    /** The offset that a request or its answer names. */
    static int parseAck(int session, byte[] data)
    {
        return ByteBuffer.wrap(data, 2, 4).getInt();
    }

    /** The offsets that an ack reports received. */
    static int[] parseAckWindow(int session, byte[] data)
    {
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, data.length - 2);
        int[] offsets = new int[buffer.get() & 0xff];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = buffer.getInt();
        return offsets;
    }
}
