package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

/** A text such as a phone number, held as the bytes that go on the wire. */
public final class ByteArray
{
    public final byte[] bytes;

    public ByteArray(String text)
    {
        this.bytes = text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        return new String(this.bytes, StandardCharsets.UTF_8);
    }
}
