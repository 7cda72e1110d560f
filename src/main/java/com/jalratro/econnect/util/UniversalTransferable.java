/*
 * A contract for values converting to and from bytes; deserialize reports unreadable input as
 * FormatException.
 */
package com.jalratro.econnect.util;

import com.jalratro.econnect.dataformat.FormatException;

/** A value that writes itself as bytes other systems can read, and reads itself back. */
public interface UniversalTransferable {
	byte[] serialize();

	void deserialize(byte[] value) throws FormatException;
}
