package eu.evmenia.videophoneV4.logging;

/*
 * Class to store a log message together with its category
 * and the time it was created.
 */
public class LogMessage {
	public static final String DEFAUL_CATEGORY = "APP";

	private long timestamp = 0;
	private String message = null;
	private String category = null;

	public LogMessage(String message) {
		this.message = message;
		this.category = DEFAUL_CATEGORY;

		this.timestamp = System.currentTimeMillis();
	}

	public LogMessage(String message, String category) {
		this.message = message;
		this.category = category;

		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return this.message;
	}

	public String getCategory() {
		return this.category;
	}
}
