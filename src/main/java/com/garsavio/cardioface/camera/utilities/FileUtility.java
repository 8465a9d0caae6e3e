package com.garsavio.cardioface.camera.utilities;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds paths under the external storage root plus the app's folder (APP_TEMP_DIR until
 * setAppStorageDir names one), with separate audio/, image/ and data/ subdirectories. Each
 * returned path ends in '/'.
 */
public class FileUtility {
	private static final String AudioPrefix = "audio_";
	private static final String ImagePrefix = "image_";
	private static final String DataPrefix = "data_";

	private static final String AudioPostfix = ".3gp";
	private static final String ImagePostfix = ".jpg";
	/**
	 * With a null suffix, File.createTempFile uses ".tmp", so data temp files end in ".tmp".
	 */
	private static final String DataPostfix = null;

	public static final String APP_TEMP_DIR = "/GarsavioDoctor/";

	/**
	 * The folder under the external storage root; APP_TEMP_DIR until setAppStorageDir names one.
	 */
	private static String sAppDir = APP_TEMP_DIR;

	public static void setAppStorageDir(String dirName) {
		sAppDir = "/" + dirName + "/";
	}

	public static String getTempAudioPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ sAppDir + "audio/";
	}

	public static String getTempImagePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ sAppDir + "image/";
	}

	public static String getTempDataPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ sAppDir + "data/";
	}

	public static File getTempAudioFile() throws IOException {
		String home = getTempAudioPath();
		File file = new File(home);
		// mkdirs returns false when the directory already exists, so its result is not checked.
		// createTempFile throws IOException if the directory still cannot be used.
		file.mkdirs();
		// Each call creates a new, uniquely named empty file: the prefix, then generated
		// characters, then the suffix.
		return File.createTempFile(AudioPrefix, AudioPostfix, file);
	}

	public static File getTempImageFile() throws IOException {
		String home = getTempImagePath();
		File file = new File(home);
		file.mkdirs();
		return File.createTempFile(ImagePrefix, ImagePostfix, file);
	}
	
	public static File getTempDataFile() throws IOException {
		String home = getTempDataPath();
		File file = new File(home);
		file.mkdirs();
		return File.createTempFile(DataPrefix, DataPostfix, file);
	}

	public static File getImageFile(String filename) {
		String home = getTempImagePath();
		File file = new File(home);
		file.mkdirs();
		// The filename is appended directly after the trailing '/', so it should be a bare name.
		return new File(home + filename);
	}

	public static File getAudioFile(String filename) {
		String home = getTempAudioPath();
		File file = new File(home);
		file.mkdirs();
		return new File(home + filename);
	}

	public static File getDataFile(String filename) {
		String home = getTempDataPath();
		File file = new File(home);
		file.mkdirs();
		return new File(home + filename);
	}

	/**
	 * Overwrites dtFile and copies it in 4096-byte chunks. read returns -1 at end of stream, which
	 * ends the loop. Both files are closed, also when the copy fails.
	 */
	public static void copyfile(File srFile, File dtFile) throws IOException {
		try (InputStream in = new FileInputStream(srFile);
				OutputStream out = new FileOutputStream(dtFile)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * The whole file as UTF-8 text, or null when it can't be read.
	 */
	public static String getStringFromFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int off = 0, len;
			while (off < data.length && (len = in.read(data, off, data.length - off)) > 0) {
				off += len;
			}
			return new String(data, 0, off, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Overwrites the file with the text as UTF-8; a failure is only logged.
	 */
	public static void saveStringToFile(File file, String content) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
