/*
 * Keeps a capped CSV log of missed calls in the app's private files folder, one row per call
 * holding caller id, display name and time, with cells split by ';'. Adding a call counts the
 * rows, reads back only the newest ones, rewrites the whole file with them and then appends the
 * new row. Readers page through the file by skipping leading rows.
 */
package eu.evmenia.videophoneV4.archiving;

import android.content.Context;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

public class MissedCallsManager {

	public static final String MISSEDCALLS_FILE = "missed_calls.csv";
	public static final int MAX_CALLS_COUNT = 30;
	public static final char CELL_SEPARATOR = ';';

	public static boolean existsMissedCallsFile(Context c) {
		File file = new File(new StringBuilder(c.getFilesDir().getAbsolutePath())
				.append("/").append(MISSEDCALLS_FILE).toString());
		return file.exists();
	}

	public static boolean deleteMissedCallsFile(Context c) {
		File file = new File(new StringBuilder(c.getFilesDir().getAbsolutePath())
				.append("/").append(MISSEDCALLS_FILE).toString());
		return file.delete();
	}

	/**
	 * Counts rows by reading the whole file; a missing file gives 0, and a read error is printed
	 * and the rows counted so far are returned.
	 */
	public static int getMissedCallsCount(Context c) {
		int i = 0;
		if (existsMissedCallsFile(c)) {
			try {
				CSVReader csvReader = new CSVReader(new FileReader(new StringBuilder(c
						.getFilesDir().getAbsolutePath()).append("/")
						.append(MISSEDCALLS_FILE).toString()), CELL_SEPARATOR);
				try {
					while (csvReader.readNext() != null)
						i++;
				} finally {
					csvReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	/**
	 * @param linesToSkip
	 *            the number of lines to skip from the start
	 */
	public static String[][] getMissedCalls(Context c, int linesToSkip) {

		String[][] listToReturn = null;

		int missedCallsCount = MissedCallsManager.getMissedCallsCount(c);

		try {
			// When linesToSkip is at least the row count, null is returned, not an empty array;
			// e.g. 5 rows with a skip of 2 give a 3-row array holding rows 3 to 5.
			if (missedCallsCount > linesToSkip) {
				listToReturn = new String[missedCallsCount - linesToSkip][3];
				CSVReader csvReader = new CSVReader(new FileReader(
						new StringBuilder(c.getFilesDir().getAbsolutePath())
								.append("/").append(MISSEDCALLS_FILE).toString()),
						CELL_SEPARATOR);
				
				try {
					for (int i = 0; i < linesToSkip; i++)
						csvReader.readNext();
					
					for (int i = 0; i < missedCallsCount - linesToSkip; i++) {
						// Each row is the array readNext returns, so its width follows the file,
						// not the 3 allocated above.
						listToReturn[i] = csvReader.readNext();
					}
				} finally {
					csvReader.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			listToReturn = null;
		}

		return listToReturn;
	}

	public static boolean addMissedCall(Context c, String callerID,
			String displayName) {
		boolean added = false;

		// With 30 stored rows the skip is 30 - 30 + 1 = 1, so 29 rows are kept and the new one
		// makes 30; with 10 rows the skip is 0.
		int missedCalls = MissedCallsManager.getMissedCallsCount(c);
		try {
			// keep only the newest calls so the list stays within MAX_CALLS_COUNT
			String[][] existingMissedCalls = MissedCallsManager.getMissedCalls(c,
					Math.max((missedCalls - MAX_CALLS_COUNT + 1), 0));
			// null for stored rows means reading them failed: keep the file as it is
			if (existingMissedCalls == null && missedCalls > 0)
				return added;

			// FileWriter without append truncates the file, so the kept rows must be read before
			// this point; the new call goes last, leaving rows oldest first.
			CSVWriter csvWriter = new CSVWriter(new FileWriter(
					new StringBuilder(c.getFilesDir().getAbsolutePath())
							.append("/").append(MISSEDCALLS_FILE).toString()),
					CELL_SEPARATOR);
			
			if (existingMissedCalls != null)
				for (int i = 0; i < existingMissedCalls.length; i++) {
					csvWriter.writeNext(existingMissedCalls[i]);
				}
			
			String[] callToAdd = new String[3];
			callToAdd[0] = callerID;
			callToAdd[1] = displayName;
			// Stored in Date's default text form; the missed-calls tab reads it with that pattern.
			callToAdd[2] = new Date().toString();

			csvWriter.writeNext(callToAdd);

			// Closing flushes the buffered rows to the file, and added only becomes true once it
			// returns.
			csvWriter.close();

			added = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return added;
	}

}
