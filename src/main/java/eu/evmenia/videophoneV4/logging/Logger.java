package eu.evmenia.videophoneV4.logging;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * The logger stores categorized log messages in a queue (BQ). The run() method
 * takes those messages strictly fifo from the queue and writes them to the logfile.
 * As soon as more than MAX_MESSAGES messages were written, the oldest
 * MAX_MESSAGES - MIN_MESSAGES messages are removed from the logfile.
 */

public class Logger implements Runnable {

	public static final String logPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/VP_log.txt";

	// some static variables for cleanup activities
	public static final int MAX_MESSAGES = 5000; 
	public static final int MIN_MESSAGES = 2000; 
	
	// variables for reading and writing basic configuration 
	// into logs like app preferences
	public static final String PREFERENCES = "### PREFERENCES ###";
	public static final String SEPARATOR = "### BEGIN LOG ###";
	
	// the only logger-queue for storing logs
	private final BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();
	
	// this is the file reference
	private final File logFile = new File(logPath);

	// the global application preferences saved in constructor
	private SharedPreferences sharedPreferences = null;

	// defaults
	private int messageCount = 0;	// counts log messages
	private int infoLineCount = 0;	// counts app info lines
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

	public Logger(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		init(); // init that counter and file
	}

	// wrap the message into a LogMessage and queue it
	public void log(String msg) {
		LogMessage messageObj = new LogMessage(msg);
		this.log(messageObj);
	}

	public void log(String msg, String category) {
		LogMessage messageObj = new LogMessage(msg, category);
		this.log(messageObj);		
	}
	
	public void log(LogMessage messageObj) {
		try {
			this.queue.put(messageObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean deleteLogFile() {
		// removes the logfile, if present
		boolean result = true;

		if (this.logFile.exists()) {
			result = this.logFile.delete();
		}
		
		return result;
	}

	public File getLogFile() {
		return this.logFile;
	}

	@Override
	public void run() {
		try {
			// wait for sdcard being mounted
			while(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// give the device time to mount sdcard
				try {Thread.sleep(5000);} catch(Exception e) {e.printStackTrace();}				
			}
			
			// the io-bufferedwriter stays alive and opened
			BufferedWriter bw = new BufferedWriter(new FileWriter(this.logFile, true));
			
			// endless loop
			while (true) {
				// this is blocking! keeps idle until messages
				// are present in queue
				LogMessage msg = queue.take();

				// create new logfile if current was deleted
				if (!this.logFile.exists()) {
					// REINIT 
					this.init();
					
					bw.close(); // close old file reference
					
					// create new BufferedWriter
					bw = new BufferedWriter(new FileWriter(this.logFile, true));
				}
				
				// CHECK IF LOGGING GLOBALLY IS ENABLED
				if(this.sharedPreferences.getBoolean("enableLogs", true)) {
					// write message obj to file
					this.writeLogMessage(bw, msg);
					++this.messageCount; // just increase messageCount by 1 for written message

					// remove the oldest 3000 messages, if max-size reached
					if (this.messageCount > MAX_MESSAGES) {
						bw.close(); // close old file reference
						int count = this.MAX_MESSAGES - this.MIN_MESSAGES; // remove 3000 lines
						this.removeFirstLogMessages(this.infoLineCount + count);
						bw = new BufferedWriter(new FileWriter(this.logFile, true));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * This method is called whilst constructor is called.
	 * It detects how many info lines and how many messages
	 * exist in the log-file. If no log-file exists, it creates
	 * a new file and writes the user preferences into it.
	 */
	private void init() {
		try {
			this.infoLineCount = 0; // reset counts
			this.messageCount = 0; // reset counts
			
			if (this.logFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(this.logFile));
				String line = null; // temp
				boolean header = true;

				try {
					while ((line = br.readLine()) != null) {
						if (header)
							++this.infoLineCount;
						else
							++this.messageCount;

						if (line.equals(SEPARATOR)) {
							header = false; // set header false over time
						}
					}
				} finally {
					br.close(); // close reader
				}
				
				// if no separator was found, all lines count as messages
				if(header) {
					this.messageCount = this.infoLineCount;
					this.infoLineCount = 0; // set header count to zero
				}	
			} else { // if no file exists 
				/* 
				 * In case we dont have a file create it.
				 * ... if theres no storage for any reason this will throw an exception.
				 */
				this.logFile.createNewFile();
				this.writePreferences(true); // write preferences; re-create file 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * method deletes the first "count" lines from LOGfile.
	 * this shall lead to SHRINK the LOCs of logfile.
	 * 
	 * This only gets called if max-lines of logfile reached.
	 */
	private void removeFirstLogMessages(int count) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(this.logFile));
			
			StringBuffer sb = new StringBuffer("");
			String line = null;
			int line_count = 1;
			int newLogFileCount = 0;
			
			// iterate over all lines
			while((line = br.readLine())!=null) {				
				// if this is one of the first count lines, skip! 
				if(line_count <= count) {
					++line_count;
					continue;
				}
				
				sb.append(line).append("\n");  
				newLogFileCount++; // increase count of lines written to new file
				++line_count;
			}

			br.close();
			
			// now we saved the stringbuffer to the file
			this.deleteLogFile(); // deletes current logfile including toplines and logs
			this.init(); // RE-INITIATION
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(this.logFile, true));
			bw.write(sb.toString()); // writes the remaining log-messages
			bw.close();
			
			// set message count to the new log file
			this.messageCount = newLogFileCount;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * write-mode which fills in the app-configuration
	 * into the log-file top lines
	 */
	private void writePreferences(boolean renewLogFile) {
		try {
			if (renewLogFile) {
				// create new empty logfile 
				FileWriter fw = new FileWriter(this.logFile);
				fw.close();
				
				this.messageCount = 0; // reset count of logs
			}
			
			// reset and count saved ini-lines for preferences and seperator
			this.infoLineCount = 2;

			BufferedWriter bw = new BufferedWriter(new FileWriter(this.logFile, true));

			// write out everything above the seperator
			bw.write(PREFERENCES);
			bw.newLine();

			// fetch all preferences from preference file
			Map<String, ?> preferences = this.sharedPreferences.getAll();

			// passwords are left out: the log lies on shared storage and is sent by e-mail
			for (Map.Entry<String, ?> entry : preferences.entrySet()) {
				if (entry.getKey().toLowerCase().contains("password"))
					continue;
				String line = entry.getKey() + " = "
						+ entry.getValue().toString();
				bw.write(line);
				bw.newLine();
				++this.infoLineCount; // increase count of saved config-lines
			}

			bw.write(SEPARATOR);
			bw.newLine();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * writes the message to given file.
	 */
	private void writeLogMessage(BufferedWriter bw, LogMessage msgObj) {
		try {
			// create SimpleDateFormat object once and reuse it!
			// -> it is an expensive object
			Date date = new Date(msgObj.getTimestamp());
			String msg = "[" + sdf.format(date) + "]: [" + msgObj.getCategory() + "]: " + msgObj.getMessage();
			bw.write(msg);
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
