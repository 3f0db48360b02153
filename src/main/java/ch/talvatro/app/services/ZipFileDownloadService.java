/*
 * Extends the toolkit's download service so that each finished download, after the parent's own
 * handling, is opened as a zip archive and unpacked into the page archive directory that Helper
 * provides. Before anything is written, every entry name is resolved against that directory. If
 * any entry would land outside it, the whole extraction is refused with a ZipException.
 */
package ch.talvatro.app.services;

import android.net.Uri;

import ch.zentevia.restapitoolkit.FileDownloadDescription;
import ch.zentevia.restapitoolkit.service.FileDownloadService;
import ch.talvatro.app.utilities.Helper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

public class ZipFileDownloadService extends FileDownloadService {
	public ZipFileDownloadService() {
		super();
	}

	@Override
	protected void onFileDownloaded(Uri filePath,
			FileDownloadDescription dlDescription) throws Exception {
		super.onFileDownloaded(filePath, dlDescription);
		ZipFile zipFile = new ZipFile(filePath.getPath());
		String destination = Helper.getPageArchiveDirectory(this);
		// Runs before extractAll so that a rejected entry throws before any file is written.
		ensureEntriesInside(zipFile, destination);
		zipFile.extractAll(destination);
	}

	private static void ensureEntriesInside(ZipFile zipFile, String destination)
			throws ZipException, IOException {
		String basePath = new File(destination).getCanonicalPath();
		// The trailing separator stops a sibling such as page_archive2 from passing the startsWith
		// test.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		for (Object header : zipFile.getFileHeaders()) {
			String name = ((FileHeader) header).getFileName();
			// Canonical resolution collapses ".." segments, so an entry named "../x" resolves into
			// the parent directory and fails both tests.
			String entryPath = new File(destination, name).getCanonicalPath();
			if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
				throw new ZipException("Entry outside target directory: " + name);
			}
		}
	}
}
