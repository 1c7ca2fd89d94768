/*
 * Plain holder for an internal unit's VoIP ID, image file name, display name, ringtone and
 * quick-dial flag, with no derived values or behaviour beyond get and set.
 */
package eu.evmenia.videophoneV4.db;

public class VPInternalUnitDB {
	
	private String voipID = null;
	private String imageFile = null;
	private String displayName = null;
	private String ringtone = null;
	private boolean quickDial = false;
	
	/**
	 * Only voipID is set; imageFile, displayName and ringtone remain null and quickDial stays
	 * false until their setters are called.
	 */
	public VPInternalUnitDB(String voipID){
		this.voipID = voipID;
	}
	
	public VPInternalUnitDB(String voipID, String imageFile, String displayName, String ringtone, boolean quickDial){
		this.voipID = voipID;
		this.imageFile = imageFile;
		this.displayName = displayName;
		this.ringtone = ringtone;
		this.quickDial = quickDial;
	}

	public String getVoipID() {
		return voipID;
	}

	public void setVoipID(String voipID) {
		this.voipID = voipID;
	}

	public String getImageFile() {
		return imageFile;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}
	
	public boolean isQuickDial() {
		return quickDial;
	}

	public void setQuickDial(boolean quickDial) {
		this.quickDial = quickDial;
	}

}
