package com.drasarex.sdk.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.drasarex.sdk.dataManager.Data;

import java.io.File;

/**
 * Copies app photos and videos into DCIM and registers files with the media store.
 */
public class AlbumNotifyHelper {
	public static final String TAG = AlbumNotifyHelper.class.getSimpleName();

	/**
	 * Copies <photoPath>/12.png to DCIM/AmazingPhoto_12.png for arsID 12. Returns false if the
	 * destination exists, the source is missing, the copy fails or the insert returns null.
	 */
	public static boolean sharePhotoToSystemPhoto(Context context, int arsID) {
		boolean result = false;
		String photoPath = Data.getInstance().getPhotoPath()  + File.separator + arsID + ".png";
		File photoFile = new File(photoPath);
		File photoDstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + "AmazingPhoto_" + arsID + ".png");
		if (!photoDstFile.exists() && photoFile.exists()) {
			boolean photoSucceed = FileUtil.copyFile(photoFile, photoDstFile);
			if (photoSucceed) {
				boolean updated = udpatePhoto(photoDstFile.getAbsolutePath(),context.getApplicationContext());
				if (updated) {
					Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					intent.setData(Uri.fromFile(photoDstFile));
					context.sendBroadcast(intent);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Like the photo case, but 12.mp4 becomes DCIM/AmazingPhoto_12.MP4 with an upper-case
	 * extension.
	 */
	public static boolean shareVideoToSystemPhoto(Context context, int arsID) {
		boolean result = false;
		String videoPath = Data.getInstance().getVideoPath() + File.separator + arsID + ".mp4";
		File videoFile = new File(videoPath);
		File videoDstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + "AmazingPhoto_" + arsID + ".MP4");
		if (!videoDstFile.exists() && videoFile.exists()) {
			boolean videoSucceed = FileUtil.copyFile(videoFile, videoDstFile);
			if (videoSucceed) {
				boolean videoUpdated = updateVideo(videoDstFile.getAbsolutePath(),context.getApplicationContext());
				if (videoUpdated) {
					Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					intent.setData(Uri.fromFile(videoDstFile));
					context.sendBroadcast(intent);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * True only when insert returns a row uri. No scan broadcast is sent here.
	 */
	public static boolean updateVideo(String url,Context context) {
		File file = new File(url);
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = getVideoContentValues(context,file,System.currentTimeMillis());
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);
		return  (uri != null);
	}

	/**
	 * All three dates get the same time, datetaken in milliseconds, the other two in seconds as
	 * their columns are. The size is read from the file at call time.
	 */
	public static ContentValues getVideoContentValues(Context context, File file, long timeMillis)
	{
		ContentValues values = new ContentValues();
		values.put("title", file.getName());
		values.put("_display_name", file.getName());
		values.put("mime_type", "video/mp4");
		values.put("datetaken", timeMillis);
		values.put("date_modified",timeMillis / 1000);
		values.put("date_added", timeMillis / 1000);
		values.put("_data", file.getAbsolutePath());
		values.put("_size", file.length());
		return values;
	}

	/**
	 * Also broadcasts a scan for the file, whether or not the insert succeeded.
	 */
	public static boolean udpatePhoto(String url,Context context) {
		File file = new File(url);
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = getImageContentValues(context,file,System.currentTimeMillis());
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);
		return  (uri != null);
	}

	/**
	 * Orientation is always recorded as 0; dates as for videos, the mime type from the file name.
	 */
	public static ContentValues getImageContentValues(Context context, File file, long timeMillis)
	{
		ContentValues values = new ContentValues();
		values.put("title", file.getName());
		values.put("_display_name", file.getName());
		values.put("mime_type", getPhotoMimeType(file.getPath()));
		values.put("datetaken", timeMillis);
		values.put("date_modified", timeMillis / 1000);
		values.put("date_added", timeMillis / 1000);
		values.put("orientation", 0);
		values.put("_data", file.getAbsolutePath());
		values.put("_size", file.length());
		return values;
	}



	/**
	 * Requests a scan only; no row is inserted here.
	 */
	public static void notifyScanDcim(Context context, String filePath) {
		scanFile(context, filePath);
	}

	/**
	 * Inserts a video file into the media store.
	 *
	 * @param dateTaken video create time, 0 mean now
	 * @param duration video duration, 0 mean unknown
	 * @return true if the insert succeeded
	 */
	public static boolean insertVideoToMediaStore(Context context, String filePath, long dateTaken, long duration) {
		// Width and height of 0 leave those columns unset.
		return insertVideoToMediaStore(context, filePath, dateTaken, 0, 0, duration);
	}

	/**
	 * Inserts an image file into the media store.
	 *
	 * @param dateTaken photo create time, 0 mean now
	 * @return true if the insert succeeded
	 */
	public static boolean insertImageToMediaStore(Context context, String filePath, long dateTaken) {
		return insertImageToMediaStore(context, filePath, dateTaken, 0, 0);
	}

	/**
	 * Broadcasts a media scan request for the file if it exists.
	 */
	public static void scanFile(Context context, String filePath) {
		if (checkFile(filePath)) {
			Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			Uri data = Uri.fromFile(new File(filePath));
			intent.setData(data);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Times pass through getTimeWrap, so a value of 0 or less means now. Both date columns get the
	 * same time, in seconds as their columns are.
	 */
	private static ContentValues initCommonContentValues(String filePath, long time) {
		ContentValues values = new ContentValues();
		File saveFile = new File(filePath);

		long timeMillis = getTimeWrap(time);

		values.put(MediaStore.Images.ImageColumns.TITLE, saveFile.getName());
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveFile.getName());
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeMillis / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeMillis / 1000);
		values.put(MediaStore.Images.ImageColumns.DATA, saveFile.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, saveFile.length());
		return values;
	}

	/**
	 * Inserts an image file into the media store.
	 *
	 * @param dateTaken photo create time, 0 mean now
	 * @param width photo width, 0 mean unknown
	 * @param height photo height, 0 mean unknown
	 * @return true if the insert succeeded
	 */
	public static boolean insertImageToMediaStore(Context context, String filePath, long dateTaken, int width, int height) {
		boolean result = false;
		if (checkFile(filePath)) {
			// Normalised before the common values are built, so DATE_TAKEN matches the other
			// dates.
			dateTaken = getTimeWrap(dateTaken);
			ContentValues values = initCommonContentValues(filePath, dateTaken);
			values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
			// WIDTH and HEIGHT are written only above API 16, and only for positive values.
			if (Build.VERSION.SDK_INT > 16) {
				if (width > 0) {
					values.put(MediaStore.Images.ImageColumns.WIDTH, width);
				}
				if (height > 0) {
					values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
				}
			}
			// For example "a.PNG" gives image/png. Unknown extensions fall back to image/jpeg.
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, getPhotoMimeType(filePath));
			if (context.getApplicationContext().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Inserts a video file into the media store.
	 *
	 * @param dateTaken video create time, 0 mean now
	 * @param width video width, 0 mean unknown
	 * @param height video height, 0 mean unknown
	 * @param duration video duration, 0 mean unknown
	 * @return true if the insert succeeded
	 */
	public static boolean insertVideoToMediaStore(Context context, String filePath, long dateTaken,
                                                  int width, int height, long duration) {
		boolean result = false;
		if (checkFile(filePath)) {
			dateTaken = getTimeWrap(dateTaken);
			ContentValues values = initCommonContentValues(filePath, dateTaken);
			values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
			// Duration is stored only when positive.
			if (duration > 0) {
				values.put(MediaStore.Video.VideoColumns.DURATION, duration);
			}
			if (Build.VERSION.SDK_INT > 16) {
				if (width > 0) {
					values.put(MediaStore.Images.ImageColumns.WIDTH, width);
				}
				if (height > 0) {
					values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
				}
			}
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, getVideoMimeType(filePath));
			if (context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) != null) {
				result = true;
			}
		}
		return result;
	}

	private static boolean isSystemDcim(String path) {
		return path.toLowerCase().contains("dcim") || path.toLowerCase().contains("camera");
	}

	private static String getPhotoMimeType(String path) {
		String mimeType = "image/jpeg";
		String lowerPath = path.toLowerCase();
		// Matched without a dot, so "photojpg" also counts as JPEG.
		if (lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg")) {
			mimeType = "image/jpeg";
		} else if (lowerPath.endsWith("png")) {
			mimeType = "image/png";
		} else if (lowerPath.endsWith("gif")) {
			mimeType = "image/gif";
		}
		return mimeType;
	}

	private static String getVideoMimeType(String path) {
		String mimeType = "video/mp4";
		String lowerPath = path.toLowerCase();
		// For example "clip.3GP" gives video/3gp. Any other ending gives video/mp4.
		if (lowerPath.endsWith("mp4") || lowerPath.endsWith("mpeg4")) {
			mimeType = "video/mp4";
		} else if (lowerPath.endsWith("3gp")) {
			mimeType = "video/3gp";
		}
		return mimeType;
	}

	private static long getTimeWrap(long time) {
		// 0 or negative becomes the current time; 1500 stays 1500.
		return time <= 0 ? System.currentTimeMillis() : time;
	}

	/**
	 * Tests existence only, so a directory also passes.
	 */
	private static boolean checkFile(String filePath) {
		File file = new File(filePath);
		boolean result = false;
		if (file.exists()) {
			result = true;
		}
		return result;
	}
}
