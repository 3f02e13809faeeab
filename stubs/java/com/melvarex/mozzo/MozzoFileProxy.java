// Stand-in for the Mozzo reader engine's file access, which cannot be had: the folder of the open issue, and the
// extraction of one zip entry, through which the app unzips every downloaded archive.
package com.melvarex.mozzo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoFileProxy {

	/** Folder of the open issue, from the external storage root on (e.g. "/Android/data/<pkg>/issues/<contentId>"). */
	public static String overloadedDir;

	/**
	 * Extracts one entry of zip below dir, making the folders it needs; a failure is only logged.
	 */
	public static void unzipInDir(File dir, ZipFile zip, ZipEntry entry) {
		try {
			File target = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				return;
			}
			target.getParentFile().mkdirs();
			InputStream in = zip.getInputStream(entry);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
