/*
 * Reads and writes one serialized object per named file in the app's private storage.
 */
package com.obmevik.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per file in the app's private files.
 */
public class FileManager {

	public static Object readObject(Context context, String name) throws FileNotFoundException, IOException, ClassNotFoundException {
		// A missing file throws FileNotFoundException. try-with-resources closes the stream on
		// every path.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
			return in.readObject();
		}
	}

	public static void writeObject(Context context, String name, Object object) throws IOException {
		// MODE_PRIVATE replaces any existing file with the same name.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		}
	}
}
