/*
 * Static helpers for file URI strings, for joining paths, for checking external storage state, and
 * for reading a file into memory up to an optional byte limit.
 */
package net.mivorio.dev260045.app795559;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	public static boolean fileExists(String uri) {
		boolean ret = false;
		if (uri != null && uri.length() > 0) {
			String path = uri.replaceFirst("file://", "/");
			File file = new File(path);
			ret = file.exists();
		}
		return ret;
	}

	public static boolean isFileUri(String uri) {
		// The length check keeps substring(0, 5) in range. The prefix match ignores case.
		boolean isFileUri = (uri != null && uri.length() > 4 && "file:".equalsIgnoreCase(uri.substring(0, 5)));
		return isFileUri;
	}

	public static String resolvePath(String uri, String baseUri) {
		String path = "";
		if (uri != null) {
			if (isFileUri(uri)) {
				path = uri;
			} else {
				String baseUriPath = "";
				if (baseUri != null) {
					int idx = baseUri.lastIndexOf(File.separator);
					// Keeps the directory part of baseUri without its trailing separator. A
					// separator at index 0, as in "/index.html", leaves baseUriPath empty.
					if (idx > 0) baseUriPath = baseUri.substring(0, idx + 0);
				}
				// Example: "/data/app/index.html" and "img/a.png" give "/data/app/img/a.png". With
				// no usable base directory the result is "", and a null uri also gives "".
				if (baseUriPath != null && baseUriPath.length() > 0) path = baseUriPath + File.separator + uri;
			}
		}
		return path;
	}

	public static String withTrailingSeparator(String path) {
		String ret = File.separator;
		if (path != null) {
			// An empty path gives -1 on both sides, so it is returned unchanged as "". "a/b"
			// becomes "a/b/", and null gives just the separator.
			if (path.lastIndexOf(File.separatorChar) == (path.length() - 1)) ret = path;
			else ret = path + File.separator;
		}
		return ret;
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	static ByteArrayInputStream openFileStream(String imageFilename, int maxFileSize) {
		ByteArrayInputStream ret = null;
		try {
			if (imageFilename != null) {
				FileInputStream is = new FileInputStream(imageFilename);
				// A null filename returns null. IOException leaves this method unchecked through
				// sneakyThrow.
				ret = new java.io.ByteArrayInputStream(readStream(is, maxFileSize));
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return ret;
	}

	private static byte[] readStream(InputStream is, int maxRead) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
				// The limit is checked only after each chunk is written, so the result can pass
				// maxRead by up to 8191 bytes. For example, 10000 stops at 16384. A maxRead of 0
				// or less reads the whole stream.
				if (maxRead > 0 && baos.size() >= maxRead) break;
			}
			byte[] arr = baos.toByteArray();
			return arr;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/* Rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown as it is. The
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
