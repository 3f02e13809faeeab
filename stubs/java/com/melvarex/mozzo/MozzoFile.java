// Stand-in for the Mozzo reader engine's open document, which cannot be had. The stand-in's .mz document is a ZIP
// archive whose entries page1, page2, ... pageN (any content, an extension allowed) are its pages.
package com.melvarex.mozzo;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MozzoFile {

	private static final Pattern PAGE_ENTRY = Pattern.compile("page[1-9][0-9]*(\\.\\w+)?");

	final File file;

	private int pageCount;

	/** Opens the document; throws when it is missing, not a ZIP archive or has no page. */
	public MozzoFile(File file) throws IOException {
		this.file = file;
		pageCount = readPageCount();
	}

	/** Reads the document again after a pause, as it may have been updated; keeps what it had if that fails. */
	public void resume() {
		try {
			pageCount = readPageCount();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getPageCount() {
		return pageCount;
	}

	/** The page at a 0-based index; throws for an index the document has not. */
	public MozzoPage getPage(int index) throws IOException {
		if (index < 0 || index >= pageCount) {
			throw new IOException("No page " + index + " in " + file);
		}
		return new MozzoPage(this, index);
	}

	private int readPageCount() throws IOException {
		ZipFile zip = new ZipFile(file);
		try {
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				if (PAGE_ENTRY.matcher(entries.nextElement().getName()).matches()) {
					count++;
				}
			}
			if (count == 0) {
				throw new IOException("No page in " + file);
			}
			return count;
		} finally {
			zip.close();
		}
	}
}
