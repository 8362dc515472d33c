/*
 * Adapts a ByteBuffer to InputStream, reading from its position up to its limit. The buffer is
 * held, not copied, so every read moves the caller's own position as well.
 */
package com.evrevel.igl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer, advancing its position.
 */
public class ByteBufferInputStream extends InputStream
{
	private final ByteBuffer buffer;

	public ByteBufferInputStream( ByteBuffer buffer )
	{
		this.buffer = buffer;
	}

	@Override
	public int read()
	{
		// Masking with 0xFF maps a signed byte into 0..255, keeping -1 free for end of stream;
		// byte 0xFE reads as 254.
		return buffer.hasRemaining() ? (buffer.get() & 0xFF) : -1;
	}

	@Override
	public int read( byte[] bytes, int offset, int length )
	{
		// A zero-length request returns 0 even when the buffer is exhausted, as InputStream's
		// contract requires.
		if( length == 0 )
			return 0;
		if( !buffer.hasRemaining() )
			return -1;
		// Asking for 10 bytes with 4 remaining copies and returns 4.
		length = Math.min( length, buffer.remaining() );
		buffer.get( bytes, offset, length );
		return length;
	}

	@Override
	public int available()
	{
		return buffer.remaining();
	}
}
