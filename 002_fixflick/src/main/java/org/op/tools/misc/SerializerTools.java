/*
 * Converts an object to bytes with Java serialization and back; both directions wrap any failure,
 * such as a non-serializable object or unreadable data, in a RuntimeException.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization to and from byte arrays. */
public class SerializerTools {

	public static byte[] getBytes(Object o) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			// Closing before reading the buffer makes the object stream write its buffered data
			// into bos.
			oos.close();
			return bos.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException("cannot serialize " + o, ex);
		}
	}

	public static Object getObject(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception ex) {
			throw new RuntimeException("cannot deserialize", ex);
		}
	}
}
