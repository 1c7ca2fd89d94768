/*
 * Holds the stored settings of one external unit (identity, ringtone, DTMF strings and two
 * cameras) and works out from them how each camera is reached. Camera index 0 selects the camera1
 * fields and 1 the camera2 fields. getTransportProtocol, getVideoProtocol and getOverlayType turn
 * the chosen camera's numeric type string into a protocol or overlay. For type 3 they also look
 * the unit type up in parallel string-array resources. generateRequestURL builds on
 * getTransportProtocol and adds credentials, the local or remote URL and a suffix. The derivations
 * read fields at call time, so a setter affects every later call.
 */
package eu.evmenia.videophoneV4.db;

import android.content.Context;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.Utils;
import eu.evmenia.videophoneV4.VPMainActivity;
import eu.evmenia.videophoneV4.VPService;

public class VPExternalUnitDB {
	
	public enum TransportProtocol {HTTP, RTSP};
	
	public enum VideoProtocol {SINGLE_IMAGE, STREAMING};
	
	public enum OverlayType {NONE, FISHEYE, ZOOM};
	
	private String voipID = null;
	/**
	 * Stays -1 until set; the derivation methods compare its decimal string form against resource
	 * values, so -1 matches an entry only if a resource contains "-1".
	 */
	private int unitType = -1;
	private String displayName = null;
	private String ringtone = null;
	private boolean quickDial = false;
	
	private String dtmfAccept = null;
	private String dtmfHangup = null;
	private String dtmfDooropener = null;
	private String dtmfAuxiliary = null;
	
	/**
	 * Camera types are numeric strings parsed with Integer.valueOf; a value that does not parse
	 * throws NumberFormatException in the methods below, but only for the camera index actually
	 * asked about, because the && short-circuits.
	 */
	private String camera1Type = VPMainActivity.CAMERA_CONFIG_INTERCOM_INDEX;
	private String camera1Url = null;
	private String camera1Username = null;
	private String camera1Password = null;
	/**
	 * "0" matches none of the type cases 1, 2 or 3, so camera2 defaults to HTTP, streaming, no
	 * overlay and no suffix.
	 */
	private String camera2Type = "0";
	private String camera2Url = null;
	private String camera2Username = null;
	private String camera2Password = null;
	private String camera1RemoteUrl = null;
	private String camera2RemoteUrl = null;
	
	private int camera1ArchiveWait = 0;
	private int camera2ArchiveWait = 0;
	
	/**
	 * Read only by getOverlayType, and only when the unit is a circle HD or LD unit and the camera
	 * type is 3; any value other than 1 or 2 yields NONE.
	 */
	private int camera1Overlay = 1; // 0 = none, 1 = fisheye, 2 = zoom
	private int camera2Overlay = 1; // 0 = none, 1 = fisheye, 2 = zoom
	
	/**
	 * Every field except voipID keeps its declared default.
	 */
	public VPExternalUnitDB(String voipID){
		this.voipID = voipID;
	}
	
	public VPExternalUnitDB(String voipID, int unitType, String displayName, String ringtone, boolean quickDial){
		this.voipID = voipID;
		this.unitType = unitType;
		this.displayName = displayName;
		this.ringtone = ringtone;
		this.quickDial = quickDial;
	}
	
	public VPExternalUnitDB(String voipID, int unitType, String displayName,
			String ringtone, boolean quickDial, String dtmfAccept,
			String dtmfHangup, String dtmfDooropener, String dtmfAuxiliary,
			String camera1Type, String camera1Url, String camera1Username,
			String camera1Password, String camera2Type, String camera2Url,
			String camera2Username, String camera2Password, String camera1RemoteUrl, String camera2RemoteUrl,
			int camera1ArchiveWait, int camera2ArchiveWait, int camera1Overlay, int camera2Overlay) {

		this.voipID = voipID;
		this.unitType = unitType;
		this.displayName = displayName;
		this.ringtone = ringtone;
		this.quickDial = quickDial;
		this.dtmfAccept = dtmfAccept;
		this.dtmfHangup = dtmfHangup;
		this.dtmfDooropener = dtmfDooropener;
		this.dtmfAuxiliary = dtmfAuxiliary;
		this.camera1Type = camera1Type;
		this.camera1Url = camera1Url;
		this.camera1Username = camera1Username;
		this.camera1Password = camera1Password;
		this.camera2Type = camera2Type;
		this.camera2Url = camera2Url;
		this.camera2Username = camera2Username;
		this.camera2Password = camera2Password;
		this.camera1RemoteUrl = camera1RemoteUrl;
		this.camera2RemoteUrl = camera2RemoteUrl;
		this.camera1ArchiveWait = camera1ArchiveWait;
		this.camera2ArchiveWait = camera2ArchiveWait;
		this.camera1Overlay = camera1Overlay;
		this.camera2Overlay = camera2Overlay;
	}

	public String getVoipID() {
		return voipID;
	}

	public void setVoipID(String voipID) {
		this.voipID = voipID;
	}

	public int getUnitType() {
		return unitType;
	}

	public void setUnitType(int unitType) {
		this.unitType = unitType;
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

	public String getDtmfAccept() {
		return dtmfAccept;
	}

	public void setDtmfAccept(String dtmfAccept) {
		this.dtmfAccept = dtmfAccept;
	}

	public String getDtmfHangup() {
		return dtmfHangup;
	}

	public void setDtmfHangup(String dtmfHangup) {
		this.dtmfHangup = dtmfHangup;
	}

	public String getDtmfDooropener() {
		return dtmfDooropener;
	}

	public void setDtmfDooropener(String dtmfDooropener) {
		this.dtmfDooropener = dtmfDooropener;
	}

	public String getDtmfAuxiliary() {
		return dtmfAuxiliary;
	}

	public void setDtmfAuxiliary(String dtmfAuxiliary) {
		this.dtmfAuxiliary = dtmfAuxiliary;
	}

	public String getCamera1Type() {
		return camera1Type;
	}

	public void setCamera1Type(String camera1Type) {
		this.camera1Type = camera1Type;
	}

	public String getCamera1Url() {
		return camera1Url;
	}

	public void setCamera1Url(String camera1Url) {
		this.camera1Url = camera1Url;
	}

	public String getCamera1Username() {
		return camera1Username;
	}

	public void setCamera1Username(String camera1Username) {
		this.camera1Username = camera1Username;
	}

	public String getCamera1Password() {
		return camera1Password;
	}

	public void setCamera1Password(String camera1Password) {
		this.camera1Password = camera1Password;
	}

	public String getCamera2Type() {
		return camera2Type;
	}

	public void setCamera2Type(String camera2Type) {
		this.camera2Type = camera2Type;
	}

	public String getCamera2Url() {
		return camera2Url;
	}

	public void setCamera2Url(String camera2Url) {
		this.camera2Url = camera2Url;
	}

	public String getCamera2Username() {
		return camera2Username;
	}

	public void setCamera2Username(String camera2Username) {
		this.camera2Username = camera2Username;
	}

	public String getCamera2Password() {
		return camera2Password;
	}

	public void setCamera2Password(String camera2Password) {
		this.camera2Password = camera2Password;
	}

	public String getCamera1RemoteUrl() {
		return camera1RemoteUrl;
	}

	public void setCamera1RemoteUrl(String camera1RemoteUrl) {
		this.camera1RemoteUrl = camera1RemoteUrl;
	}

	public String getCamera2RemoteUrl() {
		return camera2RemoteUrl;
	}

	public void setCamera2RemoteUrl(String camera2RemoteUrl) {
		this.camera2RemoteUrl = camera2RemoteUrl;
	}

	public int getCamera1ArchiveWait() {
		return camera1ArchiveWait;
	}

	public void setCamera1ArchiveWait(int camera1ArchiveWait) {
		this.camera1ArchiveWait = camera1ArchiveWait;
	}

	public int getCamera2ArchiveWait() {
		return camera2ArchiveWait;
	}

	public void setCamera2ArchiveWait(int camera2ArchiveWait) {
		this.camera2ArchiveWait = camera2ArchiveWait;
	}

	public int getCamera1Overlay() {
		return camera1Overlay;
	}

	public void setCamera1Overlay(int camera1Overlay) {
		this.camera1Overlay = camera1Overlay;
	}

	public int getCamera2Overlay() {
		return camera2Overlay;
	}

	public void setCamera2Overlay(int camera2Overlay) {
		this.camera2Overlay = camera2Overlay;
	}
	
	/**
	 * Type 2 gives RTSP; type 3 defers to the intercom_stream_type entry for this unit type; every
	 * other type, and any index other than 0 or 1, gives HTTP.
	 */
	public TransportProtocol getTransportProtocol(Context context, int cameraIndex) {
		TransportProtocol tp = TransportProtocol.HTTP;
		if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 2) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 2))
		{
			tp = TransportProtocol.RTSP;
		}
		else if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 3) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 3))
		{
			String[] stream_types = context.getResources().getStringArray(R.array.intercom_stream_type);
			String[] intercom_type_values = context.getResources().getStringArray(R.array.intercom_types_value);
			String unit_type_str = String.valueOf(unitType);
			
			// The last matching entry wins, and an unmatched unit type falls back to index 0.
			// intercom_stream_type must therefore be at least as long as intercom_types_value and
			// kept in the same order.
			int intercom_idx = 0;
			for(int i=0 ; i<intercom_type_values.length ; i++) {
				if(unit_type_str.contentEquals(intercom_type_values[i])) {
					intercom_idx = i;
				}
			}
			
			if(stream_types[intercom_idx].contentEquals(VPMainActivity.CAMERA_RTSP)) {
				tp = TransportProtocol.RTSP;
			}
		}
		return tp;
	}
	
	/**
	 * Mirrors getTransportProtocol: type 1 gives SINGLE_IMAGE, and type 3 gives SINGLE_IMAGE when
	 * the unit's stream-type entry equals CAMERA_JPEG. Everything else, including an index other
	 * than 0 or 1, streams.
	 */
	public VideoProtocol getVideoProtocol(Context context, int cameraIndex) {
		VideoProtocol vp = VideoProtocol.STREAMING;
		if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 1) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 1))
		{
			// Single images
			vp = VideoProtocol.SINGLE_IMAGE;
		}
		else if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 3) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 3))
		{
			String[] stream_types = context.getResources().getStringArray(R.array.intercom_stream_type);
			String[] intercom_type_values = context.getResources().getStringArray(R.array.intercom_types_value);
			String unit_type_str = String.valueOf(unitType);
			
			// Same lookup as in getTransportProtocol: the last match wins, and index 0 is used
			// when nothing matches.
			int intercom_idx = 0;
			for(int i=0 ; i<intercom_type_values.length ; i++) {
				if(unit_type_str.contentEquals(intercom_type_values[i])) {
					intercom_idx = i;
				}
			}
			
			if(stream_types[intercom_idx].contentEquals(VPMainActivity.CAMERA_JPEG)) {
				vp = VideoProtocol.SINGLE_IMAGE;
			}
		}
		return vp;
	}
	
	/**
	 * An overlay is returned only when the unit type equals circleHDID or circleLDID and the
	 * selected camera is type 3. For example, a circle unit whose camera 0 is type 3 with
	 * camera1Overlay 2 gives ZOOM.
	 */
	public OverlayType getOverlayType(Context context, int cameraIndex) {
		OverlayType ot = OverlayType.NONE;
		if (String.valueOf(unitType).contentEquals(context.getString(R.string.circleHDID)) || String.valueOf(unitType).contentEquals(context.getString(R.string.circleLDID))){
			if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 3) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 3))
			{
				int overlay = (cameraIndex == 0) ? camera1Overlay : camera2Overlay;
				if (overlay == 1){
					ot = OverlayType.FISHEYE;
				}else if(overlay == 2){
					ot = OverlayType.ZOOM;
				}
			}
		}
		return ot;
	}
	
	public String generateRequestURL(Context context, int cameraIndex) {
		String ret = "";
		TransportProtocol tp = getTransportProtocol(context, cameraIndex);
		if (tp == TransportProtocol.HTTP) {
			ret = "http://";
		} else if (tp == TransportProtocol.RTSP) {
			ret = "rtsp://";
		}
		
		// Username and Password
		if (cameraIndex == 0 && camera1Username != null && camera1Username.length() != 0 && camera1Password != null && camera1Password.length() != 0)
		{
			// Credentials are embedded only when both the username and the password are non-empty;
			// if either is missing, the URL has no user-info part.
			ret += camera1Username + ":" + camera1Password + "@";
		}
		else if (cameraIndex == 1 && camera2Username != null && camera2Username.length() != 0 && camera2Password != null && camera2Password.length() != 0)
		{
			ret += camera2Username + ":" + camera2Password + "@";
		}
		
		// URL
		if (cameraIndex == 0)
		{
			// VPService.isRemote() is checked on each call, so the same unit yields the remote or
			// local address depending on the service's state at that moment.
			if (VPService.isRemote())
				ret += camera1RemoteUrl;
			else
				ret += camera1Url;
		}
		else if (cameraIndex == 1)
		{
			if (VPService.isRemote())
				ret += camera2RemoteUrl;
			else
				ret += camera2Url;
		}
		
		// Only type 3 cameras get a suffix. It is taken from intercom_suffix at the same unit-type
		// index, so that array must also stay parallel to intercom_types_value.
		if ((cameraIndex == 0 && Integer.valueOf(camera1Type) == 3) || (cameraIndex == 1 && Integer.valueOf(camera2Type) == 3))
		{
			String[] suffixes = context.getResources().getStringArray(R.array.intercom_suffix);
			String[] intercom_type_values = context.getResources().getStringArray(R.array.intercom_types_value);
			String unit_type_str = String.valueOf(unitType);
			
			int intercom_idx = 0;
			for(int i=0 ; i<intercom_type_values.length ; i++) {
				if(unit_type_str.contentEquals(intercom_type_values[i])) {
					intercom_idx = i;
				}
			}
			
			String suffix = suffixes[intercom_idx];
			/* Circle intercoms may provide their own camera path;
			 * otherwise the configured suffix is used
			 */
			if (String.valueOf(unitType).contentEquals(context.getString(R.string.circleHDID))){
				// The Utils call receives the URL built so far, with scheme, credentials and host.
				// A null or empty result keeps the configured suffix.
				String circle_suffix = Utils.getCircleCameraPath(ret, Utils.CircleCameraType.HIGH_DEFINITION);
				if (circle_suffix != null && circle_suffix.length() != 0) suffix = circle_suffix;
			}else if (String.valueOf(unitType).contentEquals(context.getString(R.string.circleLDID))){
				String circle_suffix = Utils.getCircleCameraPath(ret, Utils.CircleCameraType.LOW_DEFINITION);
				if (circle_suffix != null && circle_suffix.length() != 0) suffix = circle_suffix;
			}
			// The suffix is appended directly after the base URL with no separator added, so any
			// needed slash must come from the stored URL or the suffix.
			ret += suffix;
		}
		
		return ret;
	}
	
}
