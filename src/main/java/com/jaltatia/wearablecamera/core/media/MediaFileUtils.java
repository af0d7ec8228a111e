/*
 * Static helpers for media in the app's local media directory, whose files are named by a
 * yyyyMMddHHmmss stamp with an optional (n) counter. toFileName and toItemName convert between the
 * device's item uris and these names. createMediaItem builds a MediaInfo from a local file through
 * toItemName, reading size, duration and resolution with MediaMetadataRetriever and BitmapFactory.
 * Other helpers name and save frames, downsample bitmaps to JPEG bytes, and delete files. Many
 * failures are printed and come back as null or 0 rather than thrown.
 */
package com.jaltatia.wearablecamera.core.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.device.GroupOperationResult;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.network.AppUtils;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class MediaFileUtils {
	private static final String TAG = MediaFileUtils.class.getSimpleName();

	/**
	 * Accepts a 14-digit stamp with year 1970 to 2999 and in-range month, day, hour, minute and
	 * second, an optional counter (1) to (99) with no leading zero, and MP4 or JPG in all upper or
	 * all lower case.
	 */
	private static final Pattern FILE_NAME_PATTERN = Pattern
			.compile("^(19[7-9][0-9]|2[0-9]{3})(0[1-9]|1[0-2])(0[1-9]|[1-2][0-9]|3[0-1])([0-1][0-9]|2[0-3])(([0-5][0-9]){2})((\\(([1-9]|[1-9][0-9])\\)){0,1})\\.(MP4|JPG|mp4|jpg)$");
	/**
	 * Opens the file twice because the bounds-only decode uses up the first stream. The sample
	 * size doubles until both sides fit the box: 4000x3000 into 1280x1280 goes 1, 2, 4 and decodes
	 * at 1000x750. Any exception yields null, and both streams are closed either way.
	 */
	private static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
		Bitmap bm = null;
		InputStream in1 = null, in2 = null;
		try {
			in1 = new FileInputStream(file);

			//decode bound
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in1, null, options);


			final int width = options.outWidth;
			final int height = options.outHeight;
			int inSampleSize = 1;
			while((width / inSampleSize > reqWidth) || (height / inSampleSize > reqHeight)) inSampleSize *= 2;


			//	realDecode
			in2 = new FileInputStream(file);
			options.inJustDecodeBounds = false;
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inSampleSize = inSampleSize;
			bm = BitmapFactory.decodeStream(in2, null, options);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in1 != null) {
				try {
					in1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in2 != null) {
				try {
					in2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	/**
	 * Same sampling as decodeSampledFile, but the array can be decoded twice without reopening
	 * anything.
	 */
	private static Bitmap decodeSampledBytes(byte[] buffer, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		while((width / inSampleSize > reqWidth) || (height / inSampleSize > reqHeight)) inSampleSize *= 2;

		options.inJustDecodeBounds = false;
		options.inInputShareable = true;
		options.inPurgeable = true;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
	}

	/**
	 * success starts as all and becomes partial at the first uri whose file is missing or cannot
	 * be deleted, and each such uri is added to failList. An empty collection gives all with an
	 * empty list; if every deletion fails, success is still partial.
	 */
	public static GroupOperationResult deleteFiles(Collection<String> uris) {
		GroupOperationResult result = new GroupOperationResult();
		result.success="all";
		result.failList = new JSONArray();

		for (String uri : uris) {
			File file = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) +toFileName(uri));
			if (!file.exists() || !file.delete()) {
				result.failList.put(uri);
				result.success="partial";
			}
		}

		return result;
	}

	public static MediaInfo getMediaItem(File file) {
		return createMediaItem(file.getName());
	}

	public static String createFileName(long time) {
		return AppUtils.formatDate(time, "yyyyMMddHHmmss")+".JPG";
	}

	// Name for a frame taken at the given offset from the file's start time; adds "(n)" while the name is taken.
	public static String createFrameFileName(String fileName, long offset) {
		long time = 0L;
		try {
			// If the first 14 characters don't parse, time stays 0 and the offset is never added.
			// The offset is in milliseconds, since it is added to parseTimeMillis' result, and
			// anything under a second is lost when formatting.
			time = AppUtils.parseTimeMillis(fileName.substring(0, 14), "yyyyMMddHHmmss") + offset;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String frameName = String.format("%s.jpg", AppUtils.formatDate(time, "yyyyMMddHHmmss"));
		if (new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) + frameName).exists()) {
			for (int i = 1; i <= 99; i++) {
				frameName = String.format("%s(%d).jpg", AppUtils.formatDate(time, "yyyyMMddHHmmss"),
						Integer.valueOf(i));
				if (!new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) + frameName).exists()) {
					return frameName;
				}
			}
		}
		return frameName;
	}

	/**
	 * Creates the media directory if needed, then lets getUniqueFile choose a free name so an
	 * existing file is not overwritten. Returns only the saved file's name, which may carry an
	 * added counter, or null if opening or writing failed.
	 */
	public static String saveBitmap(Bitmap bitmap, String fileName) {
		String scanPath = null;
		FileOutputStream outStream = null;

		try {

			File mediaDir = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()));
			if (!mediaDir.exists() || !mediaDir.isDirectory()) mediaDir.mkdirs();

			File file = new File(mediaDir,fileName);
			String path = file.getAbsolutePath();

			File saveFile = getUniqueFile(path);

			outStream = new FileOutputStream(saveFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			scanPath = saveFile.getName();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(outStream!=null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return scanPath;
	}

	public static String getFileName(MediaInfo item) {
		return toFileName(item.uri);
	}

	// Converts an item uri ("yyyyMMdd-type-HHmmssNN") to the local file name; null for unknown types.
	public static String toFileName(String uri) {
		// Takes the 8-character date, then the first six digits of the third dash-separated part
		// as the time, and its last two digits as a counter: 00 adds nothing, 03 becomes (3).
		// Video, loop, elapsed and emergency items end in .MP4, image and burst items in .jpg.
		StringBuilder fileName = new StringBuilder();
		fileName.append(uri.substring(0, 8));
		fileName.append(uri.split("-")[2].substring(0, 6));
		if (!uri.split("-")[2].substring(6, 8).equals("00")) {
			fileName.append(String.format("(%d)", Integer.valueOf(uri.split("-")[2].substring(6, 8))));
		}
		if (uri.contains("-video-") || uri.contains("-loop-") || uri.contains("-elapsed-")) {
			fileName.append(".MP4");
		} else if (uri.contains("-emergency-")) {
			fileName.append(".MP4");
		} else if (uri.contains("-image-") || uri.contains("-burst-")) {
			fileName.append(".jpg");
		} else {
			return null;
		}
		return fileName.toString();
	}

	// Appends "(1)" to the name, or raises an existing "(n)" counter by one.
	private static String nextFileName(String path, boolean hasExtension) {
		// a(2).jpg becomes a(3).jpg and a.jpg becomes a(1).jpg. If the brackets hold no number, as
		// in a(x).jpg, counter stays 0 and (1) is appended after them. index must be above 0, so a
		// name that begins with the bracket is not split.
		boolean hasCounter = false;
		String extension = "";
		int index;
		if (hasExtension) {
			index = path.lastIndexOf('.');
			if (index != -1) {
				extension = "." + path.substring(index + 1);
			}
			path = path.substring(0, index);
		} else {
			index = 0;
		}
		int counter = 0;
		if (path.charAt(path.length() - 1) == ')') {
			index = path.lastIndexOf('(');
			if (index > 0) {
				try {
					counter = Integer.parseInt(path.substring(index + 1, path.length() - 1));
					hasCounter = true;
				} catch (Exception e) {
					counter = 0;
				}
			}
		}
		int next = counter + 1;
		return hasCounter ? path.substring(0, index) + "(" + next + ")" + extension : path + "(" + next + ")" + extension;
	}

	/**
	 * Marks the date as unset, unlike createMediaItem, which sets it after filling in the times
	 * derived from the stamp.
	 */
	public static void setFileName(MediaInfo item, String fileName) {
		item.uri=fileName;
		item.setDateSet(false);
	}

	public static byte[] compressBitmap(Bitmap input, boolean isThumb) {
		// Round-trips the bitmap: it is encoded to JPEG at quality 100, decoded again with
		// power-of-two sampling into a 480 (thumbnail) or 1280 square, and encoded once more.
		// Sampling can undershoot the bound, so 1920x1080 against 1280 samples by 2 to 960x540.
		// Any failure returns null.
		int size = isThumb ? 480 : 1280;
		byte[] byteArray= null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			input.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byte[] startByteArray = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();

			Bitmap bitmap = decodeSampledBytes(startByteArray, size, size);
			byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byteArray = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();

		}catch(Exception e){
			e.printStackTrace();
		}
		return byteArray;
	}

	public static byte[] compressFile(File file, boolean isThumb) {
		// Decodes straight from the file; if no bitmap results, compress throws, the exception is
		// caught and null is returned.
		int size = isThumb ? 480 : 1280;
		byte[] byteArray = null;
		Bitmap bitmap = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap = decodeSampledFile(file, size, size);
			byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byteArray = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	public static Bitmap getVideoFrame(String uri, long timeUS){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// uri is a file name inside the media directory, and timeUS is in microseconds as
			// getFrameAtTime expects. The retriever is released in every case, and a failure
			// returns null.
			retriever.setDataSource(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance())+uri);
			return retriever.getFrameAtTime(timeUS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return null;
	}

	public static String formatTimestamp(String fileName) {
		String timestamp = null;
		try {
			// Only the first 14 characters count, so any counter or extension is ignored; a parse
			// failure returns null.
			long time=AppUtils.parseTimeMillis(fileName.substring(0, 14), "yyyyMMddHHmmss");
			timestamp = AppUtils.formatDate(time, "yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	public static MediaInfo createMediaItem(String fileName) {
		// Returns null when MediaInfo rejects the derived item name or when the file is not in the
		// media directory.
		String itemName = toItemName(fileName);
		MediaInfo item = null;
		try {
			item=new MediaInfo(itemName);
		} catch (MediaUtils.InvalidUriException e) {
			e.printStackTrace();
			return item;
		}


		item.fileName=fileName;

		File file = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance())+fileName);
		if(!file.exists()) {
			Logger.error(TAG,"The file does not exists! fileName:"+fileName);
			return null;
		}

		item.filePath=file.getAbsolutePath();
		item.setSize(file.length());

		// 8192: video, 4096: photo
		if (item.type == 8192) {
			item.duration = MediaFileUtils.getVideoDuration(fileName);
			item.setResolution(getVideoSize(fileName));
		}else if(item.type==4096){
			item.setResolution(getImageSize(fileName));
		}
		// Both times come from the file name, not from file or media metadata.
		item.createTime = MediaFileUtils.formatTimestamp(fileName);
		item.takenTime = item.createTime;

		item.size = file.length();
		// size is set again after setSize, and screenSize gets the same byte count.
		item.screenSize=item.size;

		item.setDateSet(true);
		return item;
	}

	public static Bitmap getVideoThumbnail(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// Takes a full path, unlike the other readers here, which prefix the media directory;
			// no time is passed to getFrameAtTime.
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public static File[] listMediaFiles(String uri){
		File mediaDir = new File(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()));
		if(mediaDir.exists() && mediaDir.isDirectory()){
			// Returns every entry unfiltered, including names isValidFileName rejects, or null if
			// the directory is absent.
			return mediaDir.listFiles();
		}else{
			return null;
		}
	}

	public static boolean isValidFileName(String fileName) {
		return FILE_NAME_PATTERN.matcher(fileName).matches();
	}

	public static String toItemName(String fileName) {
		// Reverse of toFileName: an MP4 extension in any case gives -video-, anything else
		// -image-. Characters 8 to 14 are the time, and a bracketed counter is padded to two
		// digits, so a stamp plus (3).jpg gives date-image-HHmmss03, while no counter gives 00.
		// The name must contain a dot, since temp[1] is read.
		StringBuilder itemName = new StringBuilder();
		itemName.append(fileName.substring(0, 8));

		String[] temp = fileName.split("\\.");
		if (temp[1].equalsIgnoreCase("MP4")) {
			itemName.append("-video-");
		} else {
			itemName.append("-image-");
		}
		itemName.append(temp[0].substring(8,14));



		int idx1 = fileName.indexOf("(");
		if(idx1>=0){
			int idx2=fileName.indexOf(")");
			itemName.append(String.format("%02d", Integer.valueOf(fileName.substring(idx1 + 1, idx2))));
		}else{
			itemName.append("00");
		}

		return itemName.toString();
	}

	private static int getVideoDuration(String fileName) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) + fileName);
			// Duration metadata is in milliseconds; if it is missing, parseInt throws and the
			// result is 0.
			return Integer.parseInt(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	private static int[] getVideoSize(String fileName){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance())+ fileName);
			String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// Null unless both width and height are present.
			if(width!=null && height!=null){
				return new int[]{Integer.valueOf(width), Integer.valueOf(height)};
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private static int[] getImageSize(String fileName){
		int[] resolution=new int[]{0,0};

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Decodes bounds only, so no pixel memory is allocated.
		BitmapFactory.decodeFile(AppUtils.getMediaDirPath(WearableCameraApplication.getInstance()) + fileName, options);
		resolution[0]=options.outWidth;
		resolution[1]=options.outHeight;

		return resolution;
	}

	private static File getUniqueFile(String path) {
		// Recurses until a path is free: if x.jpg and x(1).jpg both exist, the result is x(2).jpg.
		// A path that is missing, or exists but is not a regular file, is returned unchanged.
		File f1 = new File(path);
		if (!f1.exists() || !f1.isFile()) {
			Logger.debug(TAG,"----------  "+path);
			return f1;
		} else {
			String newFilePath = nextFileName(path, true);
			f1 = getUniqueFile(newFilePath);
		}
		return f1;
	}
}
