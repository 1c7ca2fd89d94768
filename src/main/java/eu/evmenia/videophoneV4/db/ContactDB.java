/*
 * Holds one contact's call and camera settings and converts them to and from string rows keyed by
 * "c_..." column names, and into camera addresses. Field initializers and the shorter constructors
 * take defaults from string resources of the application instance, so ApplicationContextHolder
 * must already hold that instance before any object is built. getValueOfDBField and the
 * column/value constructor use the same keys, so a row built by asExportData over every column can
 * be parsed back by that constructor. The protocol and overlay methods classify camera 0 or 1 by
 * its type string, falling back to the intercom template chosen by templateID. generateBaseURL and
 * generateFullCameraURL build on getTransportProtocol and getCameraURL.
 */
package eu.evmenia.videophoneV4.db;

import android.content.Context;

import eu.evmenia.videophoneV4.ApplicationContextHolder;
import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.Utils;
import eu.evmenia.videophoneV4.VPService;
import eu.evmenia.videophoneV4.camera.CameraInterface;

import java.util.HashMap;

/**
 * Cameras are addressed by index, 0 for the camera1 fields and 1 for the camera2 fields; the
 * per-camera methods give null, an empty URL or NONE for other indexes.
 */
public class ContactDB {
	/**
	 * Stored overlays are plain ints, and getOverlayType maps them to these constants by comparing
	 * against resource values rather than ordinals.
	 */
	public enum OverlayType{NONE,FISHEYE,ZOOM}
	public enum TransportProtocol{HTTP,RTSP}
	public enum VideoProtocol{SINGLE_IMAGE,STREAMING}

	private String sipID, displayName, ringtone;
	private boolean quickdial = false;
	private boolean outdoorStation = true;
	/**
	 * Field initializers run before every constructor body, including the one that delegates with
	 * this(...), so these resource reads happen for each new object even when the values are
	 * overwritten right after.
	 */
	private int templateID = Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.intercomTemplateCircleHDID));
	private String dtmfPrimary = null;
	private String dtmfAuxiliary = null;
	private String dtmfAccept = null;
	private String dtmfHangup = null;
	/**
	 * Media type and template ID are kept as ints parsed from resource strings, so the matching
	 * resources must hold decimal numbers or construction throws NumberFormatException.
	 */
	private int mediaType = Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.mediaTypeValueCameraStream));
	private String imagePath = null;
	/**
	 * Camera types are resource strings, and the protocol methods call contentEquals on them, so
	 * the selected camera's type must not be null when those methods run.
	 */
	private String camera1Type = ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueIntercom);
	private String camera1Url = null;
	private String camera1RemoteUrl = null;
	private String camera1Username = null;
	private String camera1Password = null;
	private int camera1Overlay = OverlayType.FISHEYE.ordinal();
	private int camera1ArchiveDelay = 0;
	/**
	 * Zoom is stored as the int from CAMERA_ZOOM.getValue(); the setters take the enum, while the
	 * getters and the export return the int.
	 */
	private int camera1Zoom = CameraInterface.CAMERA_ZOOM.FILL.getValue();
	/**
	 * Width and height start at 0 when nothing is recorded yet; this class only stores and exports
	 * them.
	 */
	private int camera1LastKnownWidth = 0;
	private int camera1LastKnownHeight = 0;
	private String camera2Type = ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueHttpMjpeg);
	private String camera2Url = null;
	private String camera2RemoteUrl = null;
	private String camera2Username = null;
	private String camera2Password = null;
	private int camera2Overlay = OverlayType.FISHEYE.ordinal();
	private int camera2ArchiveDelay = 0;
	private int camera2Zoom = CameraInterface.CAMERA_ZOOM.FILL.getValue();
	private int camera2LastKnownWidth = 0;
	private int camera2LastKnownHeight = 0;

	/**
	 * Message of the exception that the column/value constructor throws when the two arrays cannot
	 * be paired.
	 */
	public static final String EXCEPTION_IMPORT_NOT_MATCHING = "import not matching";

	/**
	 * Sets only the SIP ID; every other field keeps its initializer default, for example the
	 * Circle HD template and a camera-stream media type.
	 */
	public ContactDB(String sipID) {
		this.sipID = sipID;
	}
	
	/**
	 * Full constructor that the shorter ones delegate to; it assigns each argument as given, with
	 * no checks.
	 */
	public ContactDB(String sipID, String displayName, String ringtone, boolean quickdial, boolean outdoorStation,
                     int templateID, String dtmfPrimary, String dtmfAuxiliary, String dtmfAccept, String dtmfHangup,
                     int mediaType, String imagePath, String camera1Type, String camera1Url, String camera1RemoteUrl,
                     String camera1Username, String camera1Password, int camera1Overlay, int camera1ArchiveDelay,
                     int camera1Zoom, int camera1LastKnownWidth, int camera1LastKnownHeight, String camera2Type, String camera2Url, String camera2RemoteUrl,
                     String camera2Username, String camera2Password, int camera2Overlay, int camera2ArchiveDelay,
                     int camera2Zoom, int camera2LastKnownWidth, int camera2LastKnownHeight) {
		
		this.sipID = sipID;
		this.displayName = displayName;
		this.ringtone = ringtone;
		this.quickdial = quickdial;
		this.outdoorStation = outdoorStation;
		this.templateID = templateID;
		this.dtmfPrimary = dtmfPrimary;
		this.dtmfAuxiliary = dtmfAuxiliary;
		this.dtmfAccept = dtmfAccept;
		this.dtmfHangup = dtmfHangup;
		this.mediaType = mediaType;
		this.imagePath = imagePath;
		this.camera1Type = camera1Type;
		this.camera1Url = camera1Url;
		this.camera1RemoteUrl = camera1RemoteUrl;
		this.camera1Username = camera1Username;
		this.camera1Password = camera1Password;
		this.camera1Overlay = camera1Overlay;
		this.camera1ArchiveDelay = camera1ArchiveDelay;
		this.camera1Zoom = camera1Zoom;
		this.camera1LastKnownWidth = camera1LastKnownWidth;
		this.camera1LastKnownHeight = camera1LastKnownHeight;
		this.camera2Type = camera2Type;
		this.camera2Url = camera2Url;
		this.camera2RemoteUrl = camera2RemoteUrl;
		this.camera2Username = camera2Username;
		this.camera2Password = camera2Password;
		this.camera2Overlay = camera2Overlay;
		this.camera2ArchiveDelay = camera2ArchiveDelay;
		this.camera2Zoom = camera2Zoom;
		this.camera2LastKnownWidth = camera2LastKnownWidth;
		this.camera2LastKnownHeight = camera2LastKnownHeight;

	}

	/**
	 * Builds a contact from a row of column names and matching string values, such as a row built
	 * by asExportData.
	 */
	public ContactDB (String[] columns, String[] values) throws Exception
	{
		// Null arrays, an empty column list or arrays of different length are rejected with
		// EXCEPTION_IMPORT_NOT_MATCHING before any field is set.
		if(columns != null && values != null && columns.length>0 && columns.length == values.length)
		{
			// The map pairs names with values by position, so the column order in the row does not
			// matter; if a name repeats, the later value wins.
			HashMap<String, String> map = new HashMap<String, String>();
			for(int i = 0; i < columns.length; i++)
			{
				map.put(columns[i], values[i]);
			}

			// A missing string column leaves its field null, because HashMap.get returns null for
			// an absent key.
			sipID = map.get("c_sip_ID");
			displayName = map.get("c_display_name");
			ringtone = map.get("c_ringtone");
			// Boolean.parseBoolean gives true only for "true" in any case, so a missing or other
			// value reads as false.
			quickdial = Boolean.parseBoolean(map.get("c_quickdial"));
			outdoorStation = Boolean.parseBoolean(map.get("c_outdoor_station"));
			// Every numeric column is required: Integer.parseInt(null) or a non-number throws
			// NumberFormatException out of the constructor, even after the array check has passed.
			templateID = Integer.parseInt(map.get("c_template_ID"));
			dtmfPrimary = map.get("c_dtmf_primary");
			dtmfAuxiliary = map.get("c_dtmf_auxiliary");
			dtmfAccept = map.get("c_dtmf_accept");
			dtmfHangup = map.get("c_dtmf_hangup");
			mediaType = Integer.parseInt(map.get("c_media_type"));
			imagePath = map.get("c_image_path");
			camera1Type = map.get("c_camera1_type");
			camera1Url = map.get("c_camera1_url");
			camera1RemoteUrl = map.get("c_camera1_remote_url");
			camera1Username = map.get("c_camera1_username");
			camera1Password = map.get("c_camera1_password");
			camera1Overlay = Integer.parseInt(map.get("c_camera1_overlay"));
			camera1ArchiveDelay = Integer.parseInt(map.get("c_camera1_archive_delay"));
			camera1Zoom = Integer.parseInt(map.get("c_camera1_zoom"));
			camera1LastKnownWidth = Integer.parseInt(map.get("c_camera1_last_known_width"));
			camera1LastKnownHeight = Integer.parseInt(map.get("c_camera1_last_known_height"));

			camera2Type = map.get("c_camera2_type");
			camera2Url = map.get("c_camera2_url");
			camera2RemoteUrl = map.get("c_camera2_remote_url");
			camera2Username = map.get("c_camera2_username");
			camera2Password = map.get("c_camera2_password");
			camera2Overlay = Integer.parseInt(map.get("c_camera2_overlay"));
			camera2ArchiveDelay = Integer.parseInt(map.get("c_camera2_archive_delay"));
			camera2Zoom = Integer.parseInt(map.get("c_camera2_zoom"));
			camera2LastKnownWidth = Integer.parseInt(map.get("c_camera2_last_known_width"));
			camera2LastKnownHeight = Integer.parseInt(map.get("c_camera2_last_known_height"));
		}
		else
		{
			// Carries only the fixed message, so callers can match on
			// EXCEPTION_IMPORT_NOT_MATCHING.
			throw new Exception(EXCEPTION_IMPORT_NOT_MATCHING);
		}
	}

	/**
	 * Contact with no media: manual-config template, no DTMF codes, both cameras set to HTTP MJPEG
	 * with no URLs or credentials, FISHEYE overlay, FILL zoom and zero sizes.
	 */
	public ContactDB (String sipID, String displayName, String ringtone, boolean quickdial, boolean outdoorStation) {
		this(sipID, displayName, ringtone, quickdial, outdoorStation,
				Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.intercomTemplateManualConfigID)),
				null, null, null, null,
				Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.mediaTypeValueNoMedia)),
				null, ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueHttpMjpeg), null, null, null, null,
				OverlayType.FISHEYE.ordinal(), 0, CameraInterface.CAMERA_ZOOM.FILL.getValue(), 0, 0, ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueHttpMjpeg),
				null,null, null, null, OverlayType.FISHEYE.ordinal(), 0, CameraInterface.CAMERA_ZOOM.FILL.getValue(), 0, 0);
	}

	/**
	 * Same defaults as the five-argument constructor, but the media type is the image value and
	 * imagePath is kept for it.
	 */
	public ContactDB (String sipID, String displayName, String ringtone, boolean quickdial, boolean outdoorStation,
					  String imagePath) {
		this(sipID, displayName, ringtone, quickdial, outdoorStation,
				Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.intercomTemplateManualConfigID)),
				null, null, null, null, Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.mediaTypeValueImage)),
				imagePath, ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueHttpMjpeg), null, null,
				null, null, OverlayType.FISHEYE.ordinal(), 0, CameraInterface.CAMERA_ZOOM.FILL.getValue(), 0, 0, ApplicationContextHolder.getAppInstance().getString(R.string.cameraTypeValueHttpMjpeg),
				null,null, null, null, OverlayType.FISHEYE.ordinal(), 0, CameraInterface.CAMERA_ZOOM.FILL.getValue(), 0, 0);
	}
	
	/**
	 * Camera contact: delegates with the camera-stream media type and a null imagePath, passing
	 * every camera argument through unchanged.
	 */
	public ContactDB(String sipID, String displayName, String ringtone, boolean quickdial, boolean outdoorStation,
                     int templateID, String dtmfPrimary, String dtmfAuxiliary, String dtmfAccept, String dtmfHangup, String camera1Type,
                     String camera1Url, String camera1RemoteUrl, String camera1Username, String camera1Password, int camera1Overlay,
                     int camera1ArchiveDelay, int camera1Zoom, int camera1LastKnownWidth, int camera1LastKnownHeight, String camera2Type, String camera2Url,
                     String camera2RemoteUrl, String camera2Username, String camera2Password, int camera2Overlay,
                     int camera2ArchiveDelay, int camera2Zoom, int camera2LastKnownWidth, int camera2LastKnownHeight) {
		
		this(sipID, displayName, ringtone, quickdial, outdoorStation, templateID, dtmfPrimary, dtmfAuxiliary, dtmfAccept, dtmfHangup,
				Integer.parseInt(ApplicationContextHolder.getAppInstance().getString(R.string.mediaTypeValueCameraStream)), null,
				camera1Type, camera1Url, camera1RemoteUrl, camera1Username, camera1Password, camera1Overlay, camera1ArchiveDelay, camera1Zoom, camera1LastKnownWidth, camera1LastKnownHeight, camera2Type,
				camera2Url, camera2RemoteUrl, camera2Username, camera2Password, camera2Overlay, camera2ArchiveDelay, camera2Zoom, camera2LastKnownWidth, camera2LastKnownHeight);
	}

	public String getSipID () {
		return sipID;
	}

	public void setSipID(String sipID) {
		this.sipID = sipID;
	}

	public String getDisplayName () {
		return displayName;
	}

	public void setDisplayName (String displayName) {
		this.displayName = displayName;
	}

	public String getRingtone () {
		return ringtone;
	}

	public void setRingtone (String ringtone) {
		this.ringtone = ringtone;
	}

	public boolean isQuickdial () {
		return quickdial;
	}

	public void setQuickdial(boolean quickdial) {
		this.quickdial = quickdial;
	}

	public boolean isOutdoorStation() {
		return outdoorStation;
	}

	public void setOutdoorStation(boolean outdoorStation) {
		this.outdoorStation = outdoorStation;
	}

	public int getTemplateID() {
		return templateID;
	}

	public void setTemplateID(int templateID) {
		this.templateID = templateID;
	}

	public String getDtmfPrimary () {
		return dtmfPrimary;
	}

	public void setDtmfPrimary (String dtmfPrimary) {
		this.dtmfPrimary = dtmfPrimary;
	}

	public String getDtmfAuxiliary () {
		return dtmfAuxiliary;
	}

	public void setDtmfAuxiliary (String dtmfAuxiliary) {
		this.dtmfAuxiliary = dtmfAuxiliary;
	}

	public String getDtmfAccept () {
		return dtmfAccept;
	}

	public void setDtmfAccept (String dtmfAccept) {
		this.dtmfAccept = dtmfAccept;
	}

	public String getDtmfHangup () {
		return dtmfHangup;
	}

	public void setDtmfHangup (String dtmfHangup) {
		this.dtmfHangup = dtmfHangup;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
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

	public String getCamera1RemoteUrl() {
		return camera1RemoteUrl;
	}

	public void setCamera1RemoteUrl(String camera1RemoteUrl) {
		this.camera1RemoteUrl = camera1RemoteUrl;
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

	public int getCamera1Overlay () {
		return camera1Overlay;
	}

	public void setCamera1Overlay (int camera1Overlay) {
		this.camera1Overlay = camera1Overlay;
	}

	public int getCamera1ArchiveDelay () {
		return camera1ArchiveDelay;
	}

	public void setCamera1ArchiveDelay (int camera1ArchiveDelay) {
		this.camera1ArchiveDelay = camera1ArchiveDelay;
	}

	public int getCamera1Zoom() {
		return camera1Zoom;
	}

	/**
	 * The enum is reduced to its int value at once, so getCamera1Zoom returns that int and not the
	 * enum.
	 */
	public void setCamera1Zoom(CameraInterface.CAMERA_ZOOM camera1Zoom) {
		this.camera1Zoom = camera1Zoom.getValue();
	}

	public int getCamera1LastKnownWidth() {
		return camera1LastKnownWidth;
	}

	public void setCamera1LastKnownWidth(int camera1LastKnownWidth) {
		this.camera1LastKnownWidth = camera1LastKnownWidth;
	}

	public int getCamera1LastKnownHeight() {
		return camera1LastKnownHeight;
	}

	public void setCamera1LastKnownHeight(int camera1LastKnownHeight) {
		this.camera1LastKnownHeight = camera1LastKnownHeight;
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

	public String getCamera2RemoteUrl() {
		return camera2RemoteUrl;
	}

	public void setCamera2RemoteUrl(String camera2RemoteUrl) {
		this.camera2RemoteUrl = camera2RemoteUrl;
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

	public int getCamera2Overlay () {
		return camera2Overlay;
	}

	public void setCamera2Overlay (int camera2Overlay) {
		this.camera2Overlay = camera2Overlay;
	}

	public int getCamera2ArchiveDelay () {
		return camera2ArchiveDelay;
	}

	public void setCamera2ArchiveDelay (int camera2ArchiveDelay) {
		this.camera2ArchiveDelay = camera2ArchiveDelay;
	}

	public int getCamera2Zoom() {
		return camera2Zoom;
	}

	/**
	 * Same conversion as setCamera1Zoom, for the second camera.
	 */
	public void setCamera2Zoom(CameraInterface.CAMERA_ZOOM camera2Zoom) {
		this.camera2Zoom = camera2Zoom.getValue();
	}

	public int getCamera2LastKnownWidth() {
		return camera2LastKnownWidth;
	}

	public void setCamera2LastKnownWidth(int camera2LastKnownWidth) {
		this.camera2LastKnownWidth = camera2LastKnownWidth;
	}

	public int getCamera2LastKnownHeight() {
		return camera2LastKnownHeight;
	}

	public void setCamera2LastKnownHeight(int camera2LastKnownHeight) {
		this.camera2LastKnownHeight = camera2LastKnownHeight;
	}

	/**
	 * Reverse of the import constructor: maps a column name to the field's value as a string, with
	 * ints and booleans turned into text by String.valueOf.
	 */
	public String getValueOfDBField (String columnName) {
		String value = null;

		// An unknown column name matches no case and yields null; a null columnName makes the
		// String switch throw NullPointerException.
		switch(columnName)
		{
			case "c_sip_ID": value = sipID; break;
			case "c_display_name": value = displayName; break;
			case "c_quickdial": value = String.valueOf(quickdial); break;
			case "c_outdoor_station": value = String.valueOf(outdoorStation); break;
			case "c_template_ID": value = String.valueOf(templateID); break;
			case "c_ringtone": value = ringtone; break;
			case "c_dtmf_primary": value = dtmfPrimary; break;
			case "c_dtmf_auxiliary": value = dtmfAuxiliary; break;
			case "c_dtmf_accept": value = dtmfAccept; break;
			case "c_dtmf_hangup": value = dtmfHangup; break;
			case "c_media_type": value = String.valueOf(mediaType); break;
			case "c_image_path": value = imagePath; break;
			case "c_camera1_type": value = camera1Type; break;
			case "c_camera1_url": value = camera1Url; break;
			case "c_camera1_remote_url": value = camera1RemoteUrl; break;
			case "c_camera1_username":	value = camera1Username; break;
			case "c_camera1_password":	value = camera1Password; break;
			case "c_camera1_archive_delay": value = String.valueOf(camera1ArchiveDelay); break;
			case "c_camera1_overlay": value = String.valueOf(camera1Overlay); break;
			case "c_camera1_zoom": value = String.valueOf(camera1Zoom); break;
			case "c_camera1_last_known_width": value = String.valueOf(camera1LastKnownWidth); break;
			case "c_camera1_last_known_height": value = String.valueOf(camera1LastKnownHeight); break;
			case "c_camera2_type": value = camera2Type; break;
			case "c_camera2_url": value = camera2Url; break;
			case "c_camera2_remote_url": value = camera2RemoteUrl; break;
			case "c_camera2_username": value = camera2Username; break;
			case "c_camera2_password": value = camera2Password; break;
			case "c_camera2_archive_delay": value = String.valueOf(camera2ArchiveDelay); break;
			case "c_camera2_overlay": value = String.valueOf(camera2Overlay); break;
			case "c_camera2_zoom": value = String.valueOf(camera2Zoom); break;
			case "c_camera2_last_known_width": value = String.valueOf(camera2LastKnownWidth); break;
			case "c_camera2_last_known_height": value = String.valueOf(camera2LastKnownHeight); break;
		}

		return value;
	}

	/**
	 * Builds one export row in the order of selectedColumns, for example
	 * {"c_sip_ID","c_quickdial"} gives {sipID, "false"} for a new contact.
	 */
	public String[] asExportData (String[] selectedColumns) {
		String[] ret = null;

		// A null or empty selection returns null rather than an empty array, so callers must check
		// for it.
		if(selectedColumns != null && selectedColumns.length > 0)
		{
			ret = new String[selectedColumns.length];
			for(int i=0; i < selectedColumns.length; i++)
				ret[i] = getValueOfDBField(selectedColumns[i]);
		}
		return ret;
	}

	/**
	 * Picks how camera 0 or 1 is reached: HTTP MJPEG and HTTP JPEG types give HTTP, the RTSP type
	 * gives RTSP, and the intercom type defers to its template.
	 */
	public TransportProtocol getTransportProtocol(Context context, int cameraIndex)
	{
		TransportProtocol transportProtocol = null;
		// && binds tighter than ||, so each line checks only the camera that cameraIndex selects
		// and never reads the other camera's type.
		if(cameraIndex == 0 && (camera1Type.contentEquals(context.getString(R.string.cameraTypeValueHttpMjpeg)) || camera1Type.contentEquals(context.getString(R.string.cameraTypeValueHttpJpeg))) ||
			cameraIndex == 1 && (camera2Type.contentEquals(context.getString(R.string.cameraTypeValueHttpMjpeg)) || camera2Type.contentEquals(context.getString(R.string.cameraTypeValueHttpJpeg))))
		{
			transportProtocol = TransportProtocol.HTTP;
		}
		else if((cameraIndex == 0 && camera1Type.contentEquals(context.getString(R.string.cameraTypeValueRtsp))) ||
				(cameraIndex == 1 && camera2Type.contentEquals(context.getString(R.string.cameraTypeValueRtsp))))
		{
			transportProtocol = TransportProtocol.RTSP;
		}
		else if((cameraIndex == 0 && camera1Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom))) ||
				(cameraIndex == 1 && camera2Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom))))
		{
			/* type is undefined. Must be derived from templateID --> get template from array */
			String[] template = Utils.getIntercomTemplate(context, templateID);
			// An unknown templateID gives no template and the result stays null.
			if(template != null)
			{
				// The template is a string array whose stream-type entry sits at the position held
				// in an integer resource; that entry uses the same type strings as the camera
				// fields.
				String templateStreamType = template[context.getResources().getInteger(R.integer.intercomTemplateStreamTypeIndex)];
				if(templateStreamType.contentEquals(context.getString(R.string.cameraTypeValueHttpMjpeg)) || templateStreamType.contentEquals(context.getString(R.string.cameraTypeValueHttpJpeg)))
				{
					transportProtocol = TransportProtocol.HTTP;
				}
				else if (templateStreamType.contentEquals(context.getString(R.string.cameraTypeValueRtsp)))
				{
					transportProtocol = TransportProtocol.RTSP;
				}
			}
		}
		// Null means no protocol: an index other than 0 or 1, an unmatched type or a template
		// without a known stream type; generateBaseURL then writes no scheme.
		return transportProtocol;
	}

	/**
	 * Sorts the same type strings by delivery: MJPEG and RTSP are STREAMING, HTTP JPEG is
	 * SINGLE_IMAGE; the intercom type again uses the template's stream-type entry.
	 */
	public VideoProtocol getVideoProtocol (Context ctx, int cameraIndex) {
		VideoProtocol videoProtocol = null;
		// HTTP MJPEG is grouped with RTSP here but with HTTP JPEG in getTransportProtocol, so the
		// two methods answer different questions about the same type.
		if(cameraIndex == 0 && (camera1Type.contentEquals(ctx.getString(R.string.cameraTypeValueHttpMjpeg)) || camera1Type.contentEquals(ctx.getString(R.string.cameraTypeValueRtsp))) ||
				cameraIndex == 1 && (camera2Type.contentEquals(ctx.getString(R.string.cameraTypeValueHttpMjpeg)) || camera2Type.contentEquals(ctx.getString(R.string.cameraTypeValueRtsp))))
		{
			videoProtocol = VideoProtocol.STREAMING;
		}
		else if((cameraIndex == 0 && camera1Type.contentEquals(ctx.getString(R.string.cameraTypeValueHttpJpeg))) ||
				(cameraIndex == 1 && camera2Type.contentEquals(ctx.getString(R.string.cameraTypeValueHttpJpeg))))
		{
			videoProtocol = VideoProtocol.SINGLE_IMAGE;
		}
		else if((cameraIndex == 0 && camera1Type.contentEquals(ctx.getString(R.string.cameraTypeValueIntercom))) ||
				(cameraIndex == 1 && camera2Type.contentEquals(ctx.getString(R.string.cameraTypeValueIntercom))))
		{
			/* type is undefined. Must be derived from templateID --> get template from array */
			String[] template = Utils.getIntercomTemplate(ctx, templateID);
			// Without a template the result stays null.
			if(template != null)
			{
				String templateStreamType = template[ctx.getResources().getInteger(R.integer.intercomTemplateStreamTypeIndex)];
				// Same template entry as in getTransportProtocol, read with the
				// streaming/single-image split.
				if(templateStreamType.contentEquals(ctx.getString(R.string.cameraTypeValueHttpMjpeg)) || templateStreamType.contentEquals(ctx.getString(R.string.cameraTypeValueRtsp)))
				{
					videoProtocol = VideoProtocol.STREAMING;
				}
				else if (templateStreamType.contentEquals(ctx.getString(R.string.cameraTypeValueHttpJpeg)))
				{
					videoProtocol = VideoProtocol.SINGLE_IMAGE;
				}
			}
		}
		// Null for an index other than 0 or 1 or any type or template entry that matched nothing.
		return videoProtocol;
	}

	/**
	 * Returns NONE unless the contact uses a Circle HD or Circle LD template and the selected
	 * camera has the intercom type.
	 */
	public OverlayType getOverlayType (Context context, int cameraIndex) {
		OverlayType ov = OverlayType.NONE;

		// templateID is compared as text, so the resource IDs must be written exactly as
		// String.valueOf prints the int, for example "5" and not "05".
		if((String.valueOf(templateID).contentEquals(context.getString(R.string.intercomTemplateCircleHDID)) ||
				String.valueOf(templateID).contentEquals(context.getString(R.string.intercomTemplateCircleLDID))) &&
				(cameraIndex == 0 && camera1Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom)) ||
				cameraIndex == 1 && camera2Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom)))) {
			/* action depending on cameraOverlay */
			int cameraOverlay = (cameraIndex == 0) ? camera1Overlay : camera2Overlay;
			// The stored overlay int is compared with numbers parsed from resources; a value
			// matching none of the three leaves NONE.
			if (cameraOverlay == Integer.parseInt(context.getString(R.string.cameraOverlayValueNone))) {
				ov = OverlayType.NONE;
			} else if (cameraOverlay == Integer.parseInt(context.getString(R.string.cameraOverlayValueFisheye))) {
				ov = OverlayType.FISHEYE;
			} else if (cameraOverlay == Integer.parseInt(context.getString(R.string.cameraOverlayValueZoom))) {
				ov = OverlayType.ZOOM;
			}
		}
		return ov;
	}

	public String generateBaseURL(Context context, int cameraIndex)
	{
		String url = "";

		// A null protocol adds no scheme, so the result then starts straight with any credentials
		// or the stored URL.
		TransportProtocol transportProtocol = this.getTransportProtocol(context, cameraIndex);
		if(transportProtocol == TransportProtocol.HTTP)
		{
			url += "http://";
		}
		else if (transportProtocol == TransportProtocol.RTSP)
		{
			url += "rtsp://";
		}

		// Credentials are added only when both username and password are non-null and non-empty; a
		// username alone is left out.
		if(cameraIndex == 0 && camera1Username != null && camera1Username.length() != 0 && camera1Password != null && camera1Password.length() != 0)
		{
			url += camera1Username + ":" + camera1Password + "@";
		}
		else if(cameraIndex == 1 && camera2Username != null && camera2Username.length() != 0 && camera2Password != null && camera2Password.length() != 0)
		{
			url += camera2Username + ":" + camera2Password + "@";
		}

		// The stored URL is appended as held, so it is expected without its own scheme.
		return (url + getCameraURL(cameraIndex));
	}

	/**
	 * Chooses between the local and remote URL of the camera through VPService.isRemote(), read at
	 * each call; an index other than 0 or 1 gives "".
	 */
	public String getCameraURL (int cameraIndex) {
		String cameraUrl = "";
		if (cameraIndex == 0) {
			// Either field may be null, for example after the five-argument constructor, and that
			// null is returned as is.
			cameraUrl = VPService.isRemote() ? camera1RemoteUrl : camera1Url;
		} else if (cameraIndex == 1) {
			cameraUrl = VPService.isRemote() ? camera2RemoteUrl : camera2Url;
		}
		return cameraUrl;
	}

	/**
	 * Extends generateBaseURL with a path only for intercom cameras; every other type returns the
	 * base URL unchanged.
	 */
	public String generateFullCameraURL(Context context, int cameraIndex)
	{
		String fullCameraURL = this.generateBaseURL(context, cameraIndex);
		if(cameraIndex == 0 && camera1Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom)) ||
		   cameraIndex == 1 && camera2Type.contentEquals(context.getString(R.string.cameraTypeValueIntercom)))
		{
			/* type is undefined. Must be derived from templateID --> get template from array */
			String[] template = Utils.getIntercomTemplate(context, templateID);
			// Without a template for templateID the base URL is returned with no path.
			if(template != null)
			{
				// Default path taken from the template entry whose position is held in an integer
				// resource.
				String pathPostfix = template[context.getResources().getInteger(R.integer.intercomTemplatePathSuffixIndex)];
				Utils.CircleCameraType circleType = null;
				// Only the Circle HD and Circle LD template IDs pick a circle type; other
				// templates keep the template path.
				if(String.valueOf(templateID).contentEquals(context.getString(R.string.intercomTemplateCircleHDID)))
				{
					circleType = Utils.CircleCameraType.HIGH_DEFINITION;
				}
				else if (String.valueOf(templateID).contentEquals(context.getString(R.string.intercomTemplateCircleLDID)))
				{
					circleType = Utils.CircleCameraType.LOW_DEFINITION;
				}

				if(circleType != null)
				{
					// The circle path is computed from the base URL built so far, and only a
					// non-null, non-empty result replaces the template path.
					String circleCameraPath = Utils.getCircleCameraPath(fullCameraURL, circleType);
					if(circleCameraPath != null && circleCameraPath.length() != 0)
						pathPostfix = circleCameraPath;
				}

				// The path is joined straight after the base URL with no separator added, so the
				// template or circle path must bring its own leading slash if one is needed.
				fullCameraURL = fullCameraURL + pathPostfix;
			}
		}

		return fullCameraURL;
	}
}
