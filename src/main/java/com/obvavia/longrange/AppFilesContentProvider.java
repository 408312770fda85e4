/*
 * Maps content URLs onto files of the application folder. getFileUrl turns a logical path into a
 * URL under the root, and openFile turns the URL's path back into an absolute file through
 * ApplicationFileSystem and opens it. query, insert, delete and update do nothing and return null
 * or 0.
 */
package com.obvavia.longrange;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the files of the application folder (ApplicationFileSystem) as content URLs. */
public class AppFilesContentProvider extends ContentProvider {

	private static final String ROOT_URL = "content://com.obvavia.longrange.appfiles/";

	/** The content URL of a logical path of the application folder. */
	public static String getFileUrl(String logicalPath) {
		// Example: "\docs\a b.txt" becomes "/docs/a b.txt", then "docs/a b.txt" once the leading
		// slash is stripped, then "docs/a%20b.txt"; Uri.encode keeps '/' and percent-encodes the
		// rest.
		String path = logicalPath.replace('\\', '/');
		while (path.startsWith("/"))
			path = path.substring(1);
		return ROOT_URL + Uri.encode(path, "/");
	}

	public static String getRootUrl() {
		return ROOT_URL;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(ApplicationFileSystem.getAbsolutePathFromLogicalPath(uri.getPath()));
		if (file.isDirectory())
			throw new FileNotFoundException(uri + " is a folder");
		// Any mode without "w" opens read-only; a mode with "w" is parsed in full.
		int fileMode = mode.contains("w") ? ParcelFileDescriptor.parseMode(mode) : ParcelFileDescriptor.MODE_READ_ONLY;
		return ParcelFileDescriptor.open(file, fileMode);
	}

	@Override
	public String getType(Uri uri) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
