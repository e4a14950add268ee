package com.cynelin.pebblecanvas.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class AssetUtil {

	/**
	 * Reads an asset as UTF-8 text. A zipped asset gives the text of its first entry.
	 */
	public static String getFileAsString(Context context, String name, boolean zipped) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			if (zipped) {
				ZipInputStream zin = new ZipInputStream(in);
				in = zin;
				if (zin.getNextEntry() == null) {
					throw new IOException("empty zip asset: " + name);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
