/*
 * Holds two pairs of inverses for BLOB columns: serialize and deserialize turn Serializable
 * objects into bytes and back with Java object streams, and bitmapToBytes and bytesToBitmap do the
 * same for images through PNG.
 */
package com.pelrirex.traveller.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization and PNG bytes for the BLOB columns of the offline database.
 */
public class SerializeUtil {

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);
		// Closing flushes the object stream into bos, so the bytes must be read after this call,
		// not before.
		oos.close();
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] bytes) throws IOException,
			ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
				bytes));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect, and the alpha channel is kept.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	/**
	 * null for a null or empty blob.
	 */
	public static Bitmap bytesToBitmap(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// decodeByteArray returns null for bytes it cannot decode.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
