package vn.fentavio.okara.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

	/**
	 * Decodes the file subsampled by the largest power of two that keeps it at least width x height
	 * (either orientation), so a full-size photo is not held in memory. Null if it can't be decoded.
	 */
	public static Bitmap decodeFile(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int max = Math.max(options.outWidth, options.outHeight);
		int min = Math.min(options.outWidth, options.outHeight);
		int reqMax = Math.max(width, height);
		int reqMin = Math.min(width, height);
		int sample = 1;
		while (reqMax > 0 && reqMin > 0 && max / (sample * 2) >= reqMax && min / (sample * 2) >= reqMin) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
