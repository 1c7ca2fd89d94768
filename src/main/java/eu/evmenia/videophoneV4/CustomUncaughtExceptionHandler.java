/*
 * Writes a text crash report for each uncaught exception into the external storage root, then
 * passes the exception on to the handler that was the default when this object was built, or exits
 * the process if there was none. Before writing, it deletes the oldest report once five or more
 * already exist. Each report name carries a timestamp, and the pruning step parses that timestamp
 * back out to find the oldest report.
 */
package eu.evmenia.videophoneV4;

import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final int MAX_LOGS = 5;
	private static final String LOG_PREFIX = "VP4_crash_";
	private Thread.UncaughtExceptionHandler oldHandler = null;

	/**
	 * Default constructor
	 */
	public CustomUncaughtExceptionHandler() {
		// This reads whatever default handler is set when the object is built, so it can be
		// chained to after this instance is installed; an earlier instance of this handler (screen
		// and service both install one) is skipped, so a crash is written and pruned once.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (oldHandler instanceof CustomUncaughtExceptionHandler) oldHandler = ((CustomUncaughtExceptionHandler) oldHandler).oldHandler;
	}

	public void uncaughtException(Thread th, Throwable ex) {

		try {
			// Manage log list size
			String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			File dir = new File(rootPath);
			if (dir.isDirectory()) {
				ArrayList<File> logs = new ArrayList<File>();
				// Only regular files whose names start with the prefix count as reports. A
				// subdirectory with that prefix is ignored.
				for (File f : dir.listFiles()) if ((f.isFile()) && (f.getName().startsWith(LOG_PREFIX))) logs.add(f);
				// Each crash deletes one report at most. With exactly five reports on disk, one is
				// removed and the new report brings the count back to five.
				if (logs.size() >= MAX_LOGS) {
					File oldest = null;
					for (File f : logs) {
						if (oldest == null) oldest = f;
						else {
							// For a name of the form prefix + 14 digits + ".txt", the split drops
							// the extension and the replace drops the prefix, leaving the
							// fixed-width yyyyMMddHHmmss digits. Numeric order of those digits
							// equals time order. A prefixed name that is not numeric throws, and
							// the catch below skips pruning for that crash.
							long tsOldest = Long.valueOf((oldest.getName().split("\\."))[0].replace(LOG_PREFIX, ""));
							long tsCurrent = Long.valueOf((f.getName().split("\\."))[0].replace(LOG_PREFIX, ""));
							if (tsCurrent < tsOldest) oldest = f;
						}
					}
					if (oldest != null) oldest.delete();
				}
			}
		} catch (Exception ignoreEx) { ignoreEx.printStackTrace();}

		// This is a separate try block, so a failure while pruning still lets the report be
		// written.
		try {

			// Create log file
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        Date date = new Date();
	        String timestamp = simpleDateFormat.format(date);
			String logName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LOG_PREFIX + timestamp + ".txt";
			File file = new File(logName);
			file.createNewFile();
			// The file is opened in append mode. Two crashes within the same second share one
			// name, so the second report is appended to the first.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			// The version header is written only when the main activity has set its static
			// context.
			if (VPMainActivity.context != null) {
				PackageInfo packageInfo = VPMainActivity.context.getPackageManager().getPackageInfo(VPMainActivity.context.getPackageName(), 0);
				buf.write("APP VERSION: " + packageInfo.versionName + " rev. " + packageInfo.versionCode + "\n\n");
				buf.flush();
			}
			buf.write("MESSAGE:\n");
			if (ex.getMessage() != null) buf.write(ex.getMessage());
			buf.flush();
			buf.write("\n\nSTACK TRACE:\n");
			if (ex.getStackTrace() != null) {
				for (StackTraceElement e : ex.getStackTrace()) {
					buf.write(e.toString());
					buf.newLine();
				}
			}
			buf.flush();
			buf.write("\n\nCAUSE:\n");
			if (ex.getCause() != null) buf.write(ex.getCause().toString());
			buf.flush();
			buf.write("\n\nSTACK TRACE:\n");
			if ((ex.getCause() != null) && (ex.getCause().getStackTrace() != null)) {
				for (StackTraceElement e : ex.getCause().getStackTrace()) {
					buf.write(e.toString());
					buf.newLine();
				}
			}
			buf.flush();
			buf.close();
		} catch (Exception ignoreEx) { ignoreEx.printStackTrace();}

		// Chaining keeps the platform's normal crash behaviour. Without a previous handler, exit
		// status 1 stops the process instead of leaving the thread dead.
		if (oldHandler != null) oldHandler.uncaughtException(th, ex);
		else System.exit(1);
	}
}
