package eu.evmenia.videophoneV4.archiving;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import eu.evmenia.videophoneV4.VPService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles the archived screenshots
 */
public class Archiver {

	/**
	 * Caps the number of entries in the screenshot folder and also sets the overlay text height,
	 * which is one twentieth of the image height.
	 */
	public static final int MAX_SCREENSHOT_COUNT = 20;
	public static final String FOLDER_PATH = new StringBuilder(
			Environment.getExternalStorageDirectory().getAbsolutePath()).append(
			"/Pictures/VP_screenshots/").toString();

	private static boolean externalStorageIsWritable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean existsFolder() {
		boolean exists = false;

		File f = new File(FOLDER_PATH);

		// True when anything exists at the path, even a plain file.
		if (f.exists() || f.isDirectory())
			exists = true;

		return exists;
	}

	private static boolean createFolder() {

		boolean created = false;
		File f = new File(FOLDER_PATH);

		// mkdirs also creates a missing parent folder
		if (existsFolder() || f.mkdirs())
			created = true;

		return created;
	}

	private static String fileNamePart(String value) {
		// Null becomes "null", and slashes become dashes, so caller values cannot add path
		// segments.
		return String.valueOf(value).replace('/', '-')
				.replace(File.separatorChar, '-');
	}

	/**
	 * Older names used colons in the time. Both forms are tried when looking for the oldest file.
	 */
	private static final String DATEFORMAT_OLD = "yyyy-MM-dd_HH:mm:ss";
	private static final String DATEFORMAT_NEW = "yyyy-MM-dd_HH-mm-ss";

	private static boolean deleteOldestScreenshot() {
		File files[] = new File(FOLDER_PATH).listFiles();

		File oldest = null;
		long oldestMillis = 0;

		for (File f : files) {
			try {
				long fileFormatTime = 0;

				try {
					// The first two "_"-separated parts of the name form the timestamp. A name
					// with no "_" throws here and falls back to the modification time.
					String fileToDate = new StringBuilder(f.getName().split(
							"_")[0]).append("_").append(f.getName().split("_")[1]).toString();
					SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT_OLD);
					fileFormatTime = formatter.parse(
							fileToDate).getTime();
				} catch (Exception e2) {
					String fileToDate = new StringBuilder(f.getName().split(
							"_")[0]).append("_").append(f.getName().split("_")[1]).toString();
					SimpleDateFormat formatter = new SimpleDateFormat(DATEFORMAT_NEW);
					fileFormatTime = formatter.parse(
							fileToDate).getTime();
				}
				// The first file always becomes the candidate. After that, only strictly earlier
				// times replace it.
				if ((oldest == null) || (fileFormatTime < oldestMillis)) {
					oldest = f;
					oldestMillis = fileFormatTime;
				}
			} catch (Exception e1) {
				// name holds no parsable date: fall back to the modification time
				if ((oldest == null) || (f.lastModified() < oldestMillis)) {
					oldest = f;
					oldestMillis = f.lastModified();
				}
			}
		}

		return oldest != null && oldest.delete();
	}

	public static boolean deleteFolder() {
		File f = new File(FOLDER_PATH);
		return deleteRecursive(f);
	}

	/**
	 * Returns true only if every child and the entry itself were deleted. After the first failed
	 * child, later children are not attempted.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		boolean deleted = true;
		boolean filesDeleted = true;

		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				if (filesDeleted && deleteRecursive(child))
					filesDeleted = true;
				else
					filesDeleted = false;
		}

		// The delete is still attempted when children failed, so a non-empty directory simply
		// stays.
		if (!fileOrDirectory.delete() || !filesDeleted)
			deleted = false;

		return deleted;
	}

	/**
	 * Saves a screenshot with a timestamp overlay to the screenshot folder <br>
	 * 
	 * Checks if external storage is available for read and write.
	 * 
	 * @param bmp
	 *            : bmp to be saved (source)
	 * @param caller_id_number
	 *            : caller id written into the file name and the overlay
	 * @param caller_id_name
	 *            : caller name written into the file name and the overlay
	 * @param cameraOption
	 *            : camera written into the file name
	 */
	public static void saveScreenshot(Bitmap bmp, String caller_id_number,
			String caller_id_name, String cameraOption) {

		// Any failure is only logged, and the screenshot is silently not written.
		try {
			if ((bmp != null) && (externalStorageIsWritable())) {
				VPService.logger.log("saving screenshot", "ARCHIVER");

				if (!existsFolder())
					createFolder();

				File dir = new File(FOLDER_PATH);

				// Trims to one below the cap so the new file keeps the folder at
				// MAX_SCREENSHOT_COUNT. Every entry in the folder counts, not just screenshots.
				// Trimming stops when the oldest entry cannot be deleted.
				while (dir.listFiles().length >= MAX_SCREENSHOT_COUNT)
					if (!deleteOldestScreenshot())
						break;

				String fileName = null;

				SimpleDateFormat ft = new SimpleDateFormat(
						DATEFORMAT_NEW);
				Date screenshotDate = new Date(System.currentTimeMillis());
				fileName = FOLDER_PATH + ft.format(screenshotDate) + "_"
						+ fileNamePart(caller_id_number) + "_"
						+ fileNamePart(caller_id_name) + "_"
						+ fileNamePart(cameraOption) + ".jpg";
				fileName = fileName.replaceAll(" ", "");

				// For example, a 480 px high image gets 24 px text, drawn 24 px from the left with
				// its baseline 24 px above the bottom.
				int textSize = bmp.getHeight() / MAX_SCREENSHOT_COUNT;
				int textover = textSize; 
				// Every dash becomes a colon, so the date part is shown as yyyy:MM:dd as well.
				String timestampMessage = ft.format(screenshotDate)
						.replaceAll("_", " ").replaceAll("-", ":")
						+ " "
						+ caller_id_number + " " + caller_id_name;
				
				
				Bitmap.Config bitmapConfig = bmp.getConfig();
				// set default bitmap config if none
				if (bitmapConfig == null)
					bitmapConfig = Bitmap.Config.ARGB_8888;
				// resource bitmaps are imutable,
				// so we need to convert it to mutable one
				bmp = bmp.copy(bitmapConfig, true);

				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.rgb(10, 201, 43));
				paint.setTextSize(textSize);
				paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

				Rect bounds = new Rect();
				paint.getTextBounds(timestampMessage, 0, timestampMessage.length(), bounds);
				int x = textover;
				int y = bmp.getHeight() - textSize;

				canvas.drawText(timestampMessage, x, y, paint);
				
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Encoded fully in memory at quality 100 before the file is created.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

				File file = new File(fileName);

				file.createNewFile();
				FileOutputStream fo = new FileOutputStream(file);
				try {
					fo.write(bytes.toByteArray());
				} finally {
					fo.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			VPService.logger.log("error while saving screenshot", "ARCHIVER");
		}
	}

}
