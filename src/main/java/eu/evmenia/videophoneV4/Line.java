package eu.evmenia.videophoneV4;

/**
 * State of one SIP call line. A session id of -1 means no session.
 */
public class Line {

	private final String lineName;
	long sessionID = -1;
	private boolean sessionState = false;
	private boolean recvCallState = false;
	private boolean videoState = false;
	private boolean earlyMedia = false;
	private boolean referCall = false;
	private long originCallSessionID = -1;
	private String descriptionString = "";

	public Line(int index) {
		lineName = "line " + index;
	}

	/** Back to no session, nothing received, established or referred. */
	public void reset() {
		sessionID = -1;
		sessionState = false;
		recvCallState = false;
		videoState = false;
		earlyMedia = false;
		referCall = false;
		originCallSessionID = -1;
		descriptionString = "";
	}

	public String getLineName() { return lineName; }

	public long getSessionID() { return sessionID; }

	public void setSessionID(long sessionID) { this.sessionID = sessionID; }

	public boolean getSessionState() { return sessionState; }

	public void setSessionState(boolean sessionState) { this.sessionState = sessionState; }

	public boolean getRecvCallState() { return recvCallState; }

	public void setRecvCallState(boolean recvCallState) { this.recvCallState = recvCallState; }

	public void setVideoState(boolean videoState) { this.videoState = videoState; }

	public boolean hasEarlyMedia() { return earlyMedia; }

	public void setEarlyMedia(boolean earlyMedia) { this.earlyMedia = earlyMedia; }

	public boolean isReferCall() { return referCall; }

	public void setReferCall(boolean referCall, long originCallSessionID) {
		this.referCall = referCall;
		this.originCallSessionID = originCallSessionID;
	}

	public void setDescriptionString(String descriptionString) { this.descriptionString = descriptionString; }
}
