package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import quabedex.base.enums.MEDIA_TYPE;

/** File helpers; files are read and written as UTF-8. deleteTree and deleteDirectory are one recursive delete. */
public final class FileUtils {
	public static BufferedReader openReader(File file) throws IOException {
		return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
	}

	public static Writer openWriter(File file, boolean append) throws IOException {
		return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}

	/** Copies the stream to the file; false when writing fails or the stream is longer than maxBytes (null: no limit). */
	public static boolean writeToFile(File file, InputStream in, Long maxBytes) {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			byte[] buffer = new byte[8192];
			long total = 0;
			for (int read; (read = in.read(buffer)) > 0;) {
				if (maxBytes != null && (total += read) > maxBytes) {
					return false;
				}
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void deleteTree(File file) throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteTree(child);
		}
		file.delete();
	}

	public static void deleteDirectory(File directory) throws FileNotFoundException {
		deleteTree(directory);
	}

	public static void deleteFile(File file) {
		file.delete();
	}

	/** A file name with every character but letters, digits, '.', '-' and '_' replaced by '_'. */
	public static String normalizeFileName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** Relative folder (ending in '/') of the media a respondent uploaded to a question of a case. */
	public static String getMediaPath(MEDIA_TYPE type, String respid, String lfd, String question) {
		return String.join("/", type.name(), lfd + "_" + respid, question) + "/";
	}
}
