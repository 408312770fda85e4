package com.obvavia.io;

import android.content.Context;

import com.obvavia.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** File helpers; temporary files go to the app's cache directory unless a directory is given. */
public class FileUtil {

	public static void copy(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	public static File createTempFile() throws IOException {
		return createTempFile(null, null);
	}

	/** A new empty file with the extension (given with or without its dot) in the cache directory. */
	public static File createTempFile(String extension) throws IOException {
		return createTempFile(null, extension);
	}

	/** A new empty file with a unique name and the extension (with or without its dot) in dir (null: the cache directory). */
	public static File createTempFile(String dir, String extension) throws IOException {
		File directory = dir != null ? new File(dir) : Application.getAppContext().getCacheDir();
		directory.mkdirs();
		String suffix = extension == null || extension.isEmpty() ? ""
				: extension.startsWith(".") ? extension : "." + extension;
		return File.createTempFile("tmp", suffix, directory);
	}

	/** A copy of the file in the app's external cache directory (the internal one when there is none). */
	public static File createCopyOfFileInExternalStorage(String path) throws IOException {
		Context context = Application.getAppContext();
		File dir = context.getExternalCacheDir();
		File copy = createTempFile((dir != null ? dir : context.getCacheDir()).getPath(), PathUtil.getExtension(path));
		copy(new File(path), copy);
		return copy;
	}

	public static String readAllText(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
