/*
 * Reads text from a file path or from the app's assets, and moves a file by copying its bytes and
 * then deleting the source. Failures are caught inside each method. getTextFromFile reports a
 * failure as null, readFromfile returns whatever text it had read so far, and moveFile only logs
 * the error.
 */
package vn.fentavio.okara.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import vn.fentavio.okara.lib.XLog;

/**
 * Contains utility functions which relate to input/output
 */
public class IOUtils {

	/**
	 * Each line is appended with a trailing '\n', so "a\nb" and "a\nb\n" both come back as
	 * "a\nb\n". An empty file gives "", and null means an IOException, including a missing file.
	 */
	public static String getTextFromFile(String mFilePath) {
		File fl = new File(mFilePath);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(fl));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
			return text.toString();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Lines are joined with "\r\n". A missing asset is caught, so the caller gets an empty string
	 * rather than an exception.
	 */
	public static String readFromfile(Context context, String fileName) {
		InputStreamReader inputreader = null;
		BufferedReader buffreader = null;
		StringBuilder buildernew = new StringBuilder();
		InputStream inputStream = null;
		String line;

		try {
			inputStream = context.getResources().getAssets()
					.open(fileName, Context.MODE_WORLD_READABLE);
			inputreader = new InputStreamReader(inputStream);
			buffreader = new BufferedReader(inputreader);
			while ((line = buffreader.readLine()) != null) {
				buildernew.append(line + "\r\n");
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (inputreader != null)
					inputreader.close();
				if (inputStream != null)
					inputStream.close();
				if (buffreader != null)
					buffreader.close();
			} catch (Exception ex) {
				ex.getMessage();
			}
		}
		return buildernew.toString();
	}

	/**
	 * The source is deleted only after the output has been flushed and closed. Any exception
	 * before that point leaves the source in place.
	 */
	public static void moveFile(String inputPath, String outputPath) {
		InputStream in = null;
		OutputStream out = null;
		try {

			// create output directory if it doesn't exist
			File dir = new File(outputPath).getParentFile();
			// getParentFile is null for a bare file name, and the directory is then not created.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath);
			out = new FileOutputStream(outputPath);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				// Only the first read bytes are written, because the last chunk can fill less than
				// the 1024-byte buffer.
				out.write(buffer, 0, read);
			}
			in.close();

			// write the output file
			out.flush();
			out.close();

			// delete the original file
			new File(inputPath).delete();
		} catch (FileNotFoundException fnfe1) {
			XLog.e("tag", fnfe1.getMessage());
		} catch (Exception e) {
			XLog.e("tag", e.getMessage());
		}

	}

}
