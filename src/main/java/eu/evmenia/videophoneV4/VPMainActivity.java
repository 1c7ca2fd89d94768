/*
 * Runs the intercom's main screen: it binds to VPService and reacts to three inputs. These are the
 * service's local EVMENIA_RESULT broadcasts, the VP_CALL or VP_DOORCALL intents that start or
 * re-enter it, and the user's taps on the call, camera, volume and door-opener buttons. Call state
 * is split between this activity (isInCall, isDoorCallIncoming, the ringtone player, the screen
 * wake lock) and vpService.currentLine, and most flows read both before acting. An incoming SIP
 * call goes receiveCall → ringing, GPIO pulses, camera or caller picture → answer via
 * setAcceptedCallButton, and every end path returns the bar through initStandardButtons. The
 * service binding, the local receiver and the idleCheck thread that closes the screen after the
 * autohide time are started in onResume and torn down in onPause or onDestroy.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.archiving.MissedCallsManager;
import eu.evmenia.videophoneV4.camera.CameraView;
import eu.evmenia.videophoneV4.camera.CameraViewSingleImage;
import eu.evmenia.videophoneV4.camera.CameraViewStreaming;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;
import eu.evmenia.videophoneV4.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runnable is the body of the idleCheck watchdog thread. OnRequestPermissionsResultCallback
 * receives the answer to the permission request made in onResume.
 */
@SuppressLint("HandlerLeak")
public class VPMainActivity extends Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * The password dialog accepts this value as well as the stored settings password.
	 */
	private static final String MASTER_PASSWORD		= "MASTER_PASSWORD_PLACEHOLDER";
	
	/**
	 * Indexes into cameraViews: the main camera is built first and shown first, and a left/right
	 * swipe moves between the two.
	 */
	private static final int MAIN_CAMERA = 0;
	private static final int AUXILIARY_CAMERA = 1;
	
	/**
	 * Extra keys read from the tab activity's result Intent in onActivityResult to get the contact
	 * name and SIP ID to dial.
	 */
	public  static final String CALLER_ID_KEY		= "QUICKDIAL_CALLERID";
	public  static final String CALLER_NAME_KEY		= "QUICKDIAL_CALLERNAME";
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog. VPSETTINGS and EVMENIA_ABOUT also serve
	 * as options-menu item ids, so all of them must stay distinct from each other.
	 */
	private static final int UPDATE_VPSETTINGS_DIALOG								= 3;
	private static final int PASSWORD_DIALOG										= 5;
	private static final int VPSETTINGS												= 2;
	private static final int EVMENIA_ABOUT											= 6;
	/**
	 * Shown from onResume when no license is valid and the trial has run out; its buttons either
	 * open settings or finish the activity.
	 */
	private static final int TRIAL_EXPIRED_DIALOG									= 7;
	/**
	 * The six remote-warning ids share one dialog body in onCreateDialog, and its OK button picks
	 * the action by comparing the id against these values.
	 */
	private static final int MAIN_REMOTEKNX_WARNING_DIALOG							= 8;
	private static final int AUXILIARY_REMOTEKNX_WARNING_DIALOG						= 9;
	private static final int MAIN_REMOTEDTMF_WARNING_DIALOG							= 10;
	private static final int AUXILIARY_REMOTEDTMF_WARNING_DIALOG					= 11;
	private static final int MAIN_REMOTEDOOROPENER_WARNING_DIALOG					= 12;
	private static final int AUXILIARY_REMOTEDOOROPENER_WARNING_DIALOG				= 13;
	/**
	 * Raised through handler message 0; its OK button resets the status line and the button bar.
	 */
	private static final int CALL_ERROR												= 4;
	
	/**
	 * Passed to ActivityCompat.requestPermissions; onRequestPermissionsResult does not check it
	 * because only one request is ever made here.
	 */
	private static final int REQUEST_PERMISSIONS_CODE								= 1; 
	
	/**
	 * True only while a SIP call is connected: set by the receiver's peer-name branch and cleared
	 * by every hangup or reject path. Being static, it survives re-creation of the activity.
	 */
	public  static boolean isInCall													= false;
	/**
	 * While true the idle watchdog will not finish the activity; each dialog that sets it clears
	 * it again in its button handlers.
	 */
	private static boolean isDialogActive 											= false;
	
	/**
	 * Set in onCreate and cleared in onDestroy so other components can tell whether this screen
	 * exists.
	 */
	public  static boolean isRunning												= false;
	/**
	 * Only cleared here, in closeVideo; the camera button reads it before deciding whether to open
	 * a stream.
	 */
	public  static boolean isVideoReady												= false;
	/**
	 * Starts at -1 (unspecified) and is replaced in onCreate by the orientation the device has at
	 * launch, which is then locked.
	 */
	public  static int 	   orientation												= -1;

	public  static final String CAMERA_MJPG											= "2";
    public  static final String CAMERA_JPEG                                            = "3";
	public  static final String CAMERA_RTSP											= "4";
    public  static final String CAMERA_CONFIG_INTERCOM_INDEX						= "3";
	public  static final String CAMERA_FREE         								= "15";
	
    /**
     * Names of the entries in the R.raw.gestures library; in initVideo a left swipe moves to the
     * next camera index and a right swipe to the previous one.
     */
    public  static final String GESTURE_LEFT                                        = "left";
    public  static final String GESTURE_RIGHT                                        = "right";

	/**
	 * Caller ID and name of the last incoming SIP call, stored by receiveCall so that the HANGUP
	 * broadcast can log a missed call.
	 */
	public  static String callerID													= "";
	public  static String callerName												= "";

	/**
	 * Set when a call ends unanswered; it switches the archive icon to the badge variant and makes
	 * the archive button open the missed-calls tab.
	 */
	public  static boolean missedCalls												= false;
	
	/**
	 * Broadcast action that the appGuardBroadcastReceiver listens for; on it the service is
	 * stopped and the screen closed.
	 */
	public  static final String TERMINATE_FROM_APPGUARD                             = "eu.evmenia.videophoneV4.terminate_from_appguard";
	
	/**
	 * Base context kept statically for code that runs without an activity reference, such as the
	 * missed-call logging in the HANGUP branch.
	 */
	public  static Context context													= null;

	/**
	 * Preference key holding the speaker mute state, so that onResume can re-apply the mute after
	 * the activity comes back.
	 */
	public  static final String VP_MUTE_MODE										= "vp_mute_mode";
	
	public  static final String BROADCAST_CLOSE_LAUNCHER_LOCKSCREEN					= "eu.evmenia.launcher.lockscreen.TERMINATE";
	
	/**
	 * Intent extra naming what to do: VP_CALL and VP_DOORCALL start call handling and VP_CLOSE
	 * finishes the screen. Call handling overwrites it with "" so that a later onResume does not
	 * ring again.
	 */
	public  static final String VP_ACTION											= "action";
	public  static final String VP_CALL												= "call";
	public  static final String VP_DOORCALL                                         = "doorcall";
	/**
	 * Extras of a door-call intent: the zero-based subsystem index and whether to show that
	 * subsystem's cameras.
	 */
	public  static final String VP_NUMBER                                           = "number";
    public  static final String VP_DOORVIDEO                                        = "video";
	/**
	 * Extra and values passed to VPTabActivity to choose which tab it opens with.
	 */
	public  static final String VP_TAB_ACTION										= "VP_TAB_ACTION";
	public  static final String VP_TAB_QUICKDIAL									= "VP_TAB_QUICKDIAL";
	public  static final String VP_TAB_MISSEDCALLS									= "VP_TAB_MISSEDCALLS";
	public  static final String VP_TAB_ARCHIVE										= "VP_TAB_ARCHIVE";
	public  static final String VP_TAB_DIALPAD										= "VP_TAB_DIALPAD";
	public  static final String VP_CLOSE											= "action_close_vp_app";
	/**
	 * Used as request codes in startActivityForResult, but onActivityResult compares them with the
	 * result code. The tab activity therefore has to return one of them as its result code for a
	 * call to be dialed.
	 */
	public  static final int   ACTIVITY_QUICKDIAL_CALL								= 2;
	public  static final int   ACTIVITY_ARCHIVE										= 3;
	public  static final int   ACTIVITY_DIALPAD_CALL								= 4;
	public  static final int   ACTIVITY_MISSEDCALLS									= 5;

	
	/**
	 * Static database handler, created anew in each onCreate and used for every external and
	 * internal unit lookup.
	 */
	public static VPDatabaseHandler dbHandler										= null;
	
	/**
	 * Null until onServiceConnected and set back to null by unbindVPService, which is why almost
	 * every path checks it before use.
	 */
	private VPService vpService														= null;
	/**
	 * The one active ringing or wait-tone player; stopRinging stops, releases and clears it.
	 */
	private MediaPlayer ringtone_mp													= null; 
	/**
	 * Set by getMediaAudioFocus and initVolumeButton and cleared in onDestroy; several click
	 * handlers call it without a null check and rely on one of those having run first.
	 */
	private AudioManager audioManager												= null;
	/**
	 * Scratch reference that most init methods and the handler overwrite, so it never reliably
	 * points at any one button between calls.
	 */
	private ImageButton imageButton1												= null;
	/**
	 * Idle watchdog thread running this class's run(); at most one exists, because onResume
	 * interrupts and joins the old one before starting a new one.
	 */
	private Thread idleCheck 														= null;
	/**
	 * Wall-clock milliseconds of the last user interaction, written by touch() and read by the
	 * watchdog.
	 */
	private long lastUsed															= -1L;
	/**
	 * Autohide period in milliseconds, computed from the "autohide" preference when the watchdog
	 * starts.
	 */
	private long period																= 0L;
	/**
	 * This device's own SIP username, appended to the "registration OK" status text.
	 */
	private String showID															= "";
	private SharedPreferences sharedPreferences										= null;
	/**
	 * True from receiveDoorCall until a door call is ended by the reject button, the timeout
	 * message or terminateDoorCallNow; it keeps the watchdog and the ONLINE status update away.
	 */
	private boolean isDoorCallIncoming												= false;
	private BroadcastReceiver receiver 												= null;
	/**
	 * Auto-hangup timer for the current door call; each new door call cancels it and makes a new
	 * one, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer doorTimer															= null;
	
	/**
	 * Screen-bright wake lock held during calls and ringing so the display stays on while the
	 * intercom is in use.
	 */
	private WakeLock inCallKeepDisplayOnWakeLock									= null;
	
	/**
	 * Either null when no video is shown or a list of exactly two views, main camera at index 0
	 * and auxiliary at index 1.
	 */
	private ArrayList<CameraView> cameraViews										= null;
	private int currentCameraIndex 													= MAIN_CAMERA;
    private GestureOverlayView cameraGestureOverlay                                 = null;
    /**
     * Built from the raw gesture file when the activity object is created; onCreate must call
     * load() before initVideo can use it to recognize swipes.
     */
    private GestureLibrary gestureLib                                               = GestureLibraries.fromRawResource(this, R.raw.gestures);
    /**
     * Absolute path of the ffmpeg binary copied into the app's files directory, set on every
     * onResume.
     */
    public  static String ffmpegExecutablePath                                      = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, it shuts down both the service and
     * this screen when the terminate broadcast arrives.
     */
    private final BroadcastReceiver appGuardBroadcastReceiver                       = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			VPService.logger.log("received app-guard terminate", "APPGUARDRECEIVER");
			if (vpService != null) {
				VPService.logger.log("stopping service", "APPGUARDRECEIVER");
				vpService.stopSelf();
			}
			finish();
			VPService.logger.log("terminating", "APPGUARDRECEIVER");
		}
	};
	
	/**
	 * Handles messages that other threads send to reach the UI thread: 0 shows the call-error
	 * dialog, 1 an on-hold toast, 2 starts the countdown, 3 and 4 hide and show the reject button,
	 * and 5 ends a door call.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
				showDialog(CALL_ERROR);
			else if (msg.what == 1)
				Toast.makeText(getBaseContext(), getString(R.string.onHold),
						Toast.LENGTH_LONG).show();
			else if (msg.what == 2)
				new CountdownTask().execute();
			else if (msg.what == 3) 
			{
				// Messages 3 and 4 are sent 7 seconds apart by CountdownTask, so the reject button
				// is unavailable for that window.
				imageButton1 = (ImageButton) findViewById(R.id.rejectCallButton);
				if (imageButton1 != null) 
				{
					imageButton1.setEnabled(false);
					imageButton1.setClickable(false);
					imageButton1.setVisibility(View.INVISIBLE);
				}
			} else if (msg.what == 4) 
			{
				imageButton1 = (ImageButton) findViewById(R.id.rejectCallButton);
				if (imageButton1 != null) 
				{
					imageButton1.setEnabled(true);
					imageButton1.setClickable(true);
					imageButton1.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 5) {
				// Sent by CloseDoorCallTask from its timer thread when a door call times out. It
				// runs the same steps as terminateDoorCallNow except cancelling the timer, which
				// has already fired.
				stopRinging();
				touch();
				isDoorCallIncoming = false;
				releaseInCallKeepDisplayOnWakeLock();
				initStandardButtons();
				if (vpService != null && vpService.isRegistrationOK())
					updateStatus(getString(R.string.registrationOK) + " ["
							+ showID + "]");
				else
					updateStatus(getString(R.string.registrationFailed));
				// The audio manager can still be null here if no ringtone was ever requested,
				// hence the check.
				if (audioManager != null)
					audioManager.abandonAudioFocus(audiofocusListener);
			}
		}
	};
	
	/**
	 * Once the service is bound, handles the intent that started the activity, because receiveCall
	 * needs vpService.callerID to exist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			VPService.logger.log("service connected", "MAIN");
			Log.d("EVMENIA", "VPMAIN - onServiceConnected");
			vpService = ((VPService.LocalBinder) iservice).getService();
			
			// A first run of the service opens the dialog that leads to settings.
			if (vpService.firstAccess)
			{
				showDialog(UPDATE_VPSETTINGS_DIALOG);
			}

			// A missing extra becomes the string "null" so the contentEquals checks can run; it
			// matches neither call action and leads to the standard buttons.
			String action = getIntent().getStringExtra(VP_ACTION);
			if (action == null)
				action = "null";
			if (action.contentEquals(VP_CALL)) {
				VPService.logger.log("incoming call", "MAIN");
				initStandardButtons();
				receiveCall();
			} else if (action.contentEquals(VP_DOORCALL)) {
				VPService.logger.log("incoming door call", "MAIN");
				initStandardButtons();
				// Subsystem defaults to 0 and video to off when the intent omits them.
				receiveDoorCall(getIntent().getIntExtra(VP_NUMBER, 0), getIntent().getBooleanExtra(VP_DOORVIDEO, false));
			} else {
				initStandardButtons();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only a toast is shown; vpService keeps its old reference.
			Toast.makeText(getBaseContext(), getString(R.string.error16), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * When another app takes audio focus, the ringing player is released so the ring does not play
	 * over it. On a permanent loss the focus is also given up here.
	 */
	private OnAudioFocusChangeListener audiofocusListener = new OnAudioFocusChangeListener()
	{
			@Override
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (ringtone_mp != null) {
						VPService.logger.log("releasing ring", "MAIN");
						ringtone_mp.release();
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					audioManager.abandonAudioFocus(audiofocusListener);
					if (ringtone_mp != null) {
						VPService.logger.log("releasing ring", "MAIN");
						ringtone_mp.release();
					}
				}
			}
		};
		
	/**
	 * Builds the screen once per activity instance. The logger and crash handler come first so
	 * that everything after can log. Next come the wake lock, the database and the app-guard
	 * receiver. Then the orientation is locked, the layout and theme are applied, the window flags
	 * are set, the local receiver is created and layout listeners are added that size buttons
	 * after the first pass.
	 */
	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (sharedPreferences == null)
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		Utils.setDefaultSettingsForDevice(this);
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());

		// The lock wakes the device and stays bright while held, and leaves the screen on briefly
		// after release; the release call right after does nothing on a fresh lock, as it only
		// acts when the lock is held.
		inCallKeepDisplayOnWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), getPackageName());
		releaseInCallKeepDisplayOnWakeLock();

		dbHandler = new VPDatabaseHandler(this);

		// The service normally creates the shared logger; if this screen starts first it creates
		// the logger and runs it on its own thread.
		if (VPService.logger == null) {
			VPService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
			new Thread(VPService.logger).start();
		}
		VPService.logger.log("UI onCreate", "MAIN");
		// This receiver uses the global broadcast system, unlike the EVMENIA_RESULT receiver,
		// which goes through LocalBroadcastManager in onResume.
		registerReceiver(appGuardBroadcastReceiver, new IntentFilter(TERMINATE_FROM_APPGUARD));
		
		// Maps the current rotation and configuration to a fixed orientation so the screen will
		// not rotate later. For example ROTATION_90 reported as portrait gives REVERSE_PORTRAIT.
		// If the configuration is neither portrait nor landscape, the static field keeps its
		// previous value, -1 on first start.
		switch (getWindowManager().getDefaultDisplay().getRotation()) 
		{
			case Surface.ROTATION_0 :
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;

			case Surface.ROTATION_90 :
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;

			case Surface.ROTATION_180 :
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;

			case Surface.ROTATION_270 :
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{	
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
		}
		setRequestedOrientation(orientation);

		// setDesign looks up views, so it has to run after setContentView.
		setContentView(R.layout.vp_main);
		setDesign();

		// Lets the intercom appear over the lock screen and turn the display on when a call brings
		// it to the front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED	| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
										| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Allows network access on the UI thread, which the caller-picture downloads in
		// initiateCall and receiveCall do synchronously.
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		VPMainActivity.context = getBaseContext();

		isRunning = true;

		// Handles the service's EVMENIA_RESULT broadcasts. The EVMENIA_MESSAGE extra is either a
		// keyword (REJECT, HANGUP, ONLINE, OFFLINE) or, for a call that has connected, the peer's
		// name or ID.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getStringExtra(VPService.EVMENIA_MESSAGE);
				// A missing extra becomes "", which matches no keyword and so takes the final
				// connected-call branch.
				if (action == null)
					action = "";
				if (action.contentEquals("REJECT"))
				{
					VPService.logger.log("received reject", "MAIN");
					// The remote side rejected: stop ringing, close video, end the SIP session in
					// the background, and return the bar to idle.
					stopRinging();
					if (vpService != null)
					{
						closeVideo();
						new Hangup().execute();
						updateStatus(getString(R.string.closingCall));
					}
					isInCall = false;
					releaseInCallKeepDisplayOnWakeLock();
					initStandardButtons();
					audioManager.abandonAudioFocus(audiofocusListener);
				} else if (action.contentEquals("HANGUP"))
				{	
					VPService.logger.log("received hangup", "MAIN");
					stopRinging();
					// A call that ends before it was ever connected counts as missed when the
					// archive is enabled. For example, a call that rang and was hung up by the
					// caller is logged and badges the archive button.
					if (sharedPreferences.getBoolean("enableArchive", true) && !isInCall)
					{
						MissedCallsManager.addMissedCall(VPMainActivity.context, callerID, callerName);
						missedCalls = true;
					}
					if (vpService != null)
					{
						closeVideo();
						new Hangup().execute();
						updateStatus(getString(R.string.closingCall));
					}
					isInCall = false;
					releaseInCallKeepDisplayOnWakeLock();
					initStandardButtons();
					audioManager.abandonAudioFocus(audiofocusListener);
				} else if (action.contentEquals("ONLINE"))
				{
					VPService.logger.log("received online", "MAIN");
					// While a door call is ringing, the status line shows the door call, so the
					// registration text is held back.
					if (!isDoorCallIncoming)
						updateStatus(getString(R.string.registrationOK) + " [" + showID + "]");
				} else if (action.contentEquals("OFFLINE"))
				{
					VPService.logger.log("received offline", "MAIN");
					stopRinging();
					updateStatus(getString(R.string.registrationFailed));
					closeVideo();
					initStandardButtons();
				} else
				{	
					if (vpService != null && vpService.isExecutingDooropenerSequence) {
						isInCall = false;
						releaseInCallKeepDisplayOnWakeLock();
						vpService.isExecutingDooropenerSequence = false;
					} else {
						isInCall = true;
						acquireInCallKeepDisplayOnWakeLock();
					}
					// During a connected call the volume button becomes the microphone mute
					// toggle.
					initMicrophoneButton();
					stopRinging();
					VPService.logger.log("broadcast - action: " + action, "MAIN");
					Log.d("EVMENIA", "VPMAIN - Broadcast - action: " + action);					
					updateStatus(getString(R.string.connectedWith) + " " + action);
					// Code 3 is the accept tone. "x" means none is configured, and an unknown
					// caller gives "", which sends nothing. Sending sleeps the configured delay
					// before each digit on this thread.
					String dtmfToneString = getDTMFStringFromID(vpService.callerID, 3);
					if (!dtmfToneString.contentEquals("x"))
						sendCustomPortDTMF(dtmfToneString, 0);
				}
			}
		};

		final ImageButton phonebookButton = (ImageButton) findViewById(R.id.phonebookButton);
		final ImageButton archiveButton = (ImageButton) findViewById(R.id.archiveButton);

		final ImageButton button = (ImageButton) findViewById(R.id.acceptCallButton);

		// After the first layout pass the phonebook and archive buttons take the accept button's
		// height; the listener then removes itself so this runs once.
		ViewTreeObserver vto = button.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
	        public void onGlobalLayout() {
				phonebookButton.getLayoutParams().height = button.getHeight();
				archiveButton.getLayoutParams().height = button.getHeight();
				ViewTreeObserver obs = button.getViewTreeObserver();
		        // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only have
		        // the deprecated name.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            obs.removeOnGlobalLayoutListener(this);
		        } else {
		            obs.removeGlobalOnLayoutListener(this);
		        }
		    }
		});

        final ImageButton additionalDooropener1Button = (ImageButton) findViewById(R.id.additionalDooropener1Button);
        final ImageButton additionalDooropener2Button = (ImageButton) findViewById(R.id.additionalDooropener2Button);
        final ImageButton additionalDooropener3Button = (ImageButton) findViewById(R.id.additionalDooropener3Button);
        final ImageButton additionalDooropener4Button = (ImageButton) findViewById(R.id.additionalDooropener4Button);

        final GestureOverlayView gestureOverlay = (GestureOverlayView) findViewById(R.id.cameraGestureOverlay);

        // Sizes the four additional door-opener buttons from the camera overlay after its first
        // layout, then removes the listener.
        ViewTreeObserver vto2 = gestureOverlay.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // Each button gets a quarter of the overlay's smaller side, and the width left
                // over is split into three gaps. For example a 800×400 overlay gives 100-pixel
                // buttons and a margin of (800−400)/3 = 133; buttons 1–3 get that left margin and
                // button 4 none.
                int additionalDooropenersButtonSize = Math.min(gestureOverlay.getHeight() / 4, gestureOverlay.getWidth() / 4);
                int layoutMargin = (gestureOverlay.getWidth() - (additionalDooropenersButtonSize * 4)) / 3;

                additionalDooropener1Button.getLayoutParams().height = additionalDooropenersButtonSize;
                additionalDooropener1Button.getLayoutParams().width = additionalDooropenersButtonSize;
                ((ViewGroup.MarginLayoutParams) additionalDooropener1Button.getLayoutParams()).leftMargin = layoutMargin;
                additionalDooropener2Button.getLayoutParams().height = additionalDooropenersButtonSize;
                additionalDooropener2Button.getLayoutParams().width =  additionalDooropenersButtonSize;
                ((ViewGroup.MarginLayoutParams) additionalDooropener2Button.getLayoutParams()).leftMargin = layoutMargin;
                additionalDooropener3Button.getLayoutParams().height = additionalDooropenersButtonSize;
                additionalDooropener3Button.getLayoutParams().width =  additionalDooropenersButtonSize;
                ((ViewGroup.MarginLayoutParams) additionalDooropener3Button.getLayoutParams()).leftMargin = layoutMargin;
                additionalDooropener4Button.getLayoutParams().height = additionalDooropenersButtonSize;
                additionalDooropener4Button.getLayoutParams().width =  additionalDooropenersButtonSize;

                ViewTreeObserver obs = gestureOverlay.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // gesture to swipe camera streams
        cameraGestureOverlay = (GestureOverlayView) findViewById(R.id.cameraGestureOverlay);
        // Swipes are recognized but not drawn on top of the video.
        cameraGestureOverlay.setGestureColor(Color.WHITE);
        cameraGestureOverlay.setGestureVisible(false);

        // Loads the gesture definitions that recognize() in initVideo depends on; the boolean
        // result is not checked.
        gestureLib.load();
	}
	 
	/**
	 * Only call and door-call intents replace the current intent; onResume, which follows, then
	 * acts on them. VP_CLOSE finishes the screen and any other action is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		VPService.logger.log("new intent: " + intent.getStringExtra(VP_ACTION), "MAIN");
		Log.d("EVMENIA", "VPMAIN - onNewIntent: " + intent.getStringExtra(VP_ACTION));
		if (intent.getStringExtra(VP_ACTION) != null)
		{
			if (intent.getStringExtra(VP_ACTION).contentEquals(VPMainActivity.VP_CALL) || intent.getStringExtra(VP_ACTION).contentEquals(VP_DOORCALL))
			{
				setIntent(intent);
			} else if (intent.getStringExtra(VP_ACTION).contentEquals(VP_CLOSE))
			{
				finish();
			}
		}
	}

	/**
	 * Leaving the screen stops ringing and video and unregisters the local receiver. If the pause
	 * came from the display turning off, the activity is finished instead of being kept in the
	 * background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		VPService.logger.log("UI onPause", "MAIN");
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		boolean screenOn;
		
		// isInteractive replaces isScreenOn from Lollipop on; both say whether the display is on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			screenOn = powerManager.isScreenOn();
		else
			screenOn = powerManager.isInteractive();
		
		if (!screenOn)
			finish();
	
		stopRinging();
		// Unmutes the music stream without saving, so the stored mute preference survives and
		// onResume can apply it again.
		unmuteSpeaker(false);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
		int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		
		// The camera button is reset to its off icon because closeVideo below removes any stream.
		imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
		imageButton1.setImageResource(getResources().getIdentifier("icon_cameraoff_" + symbolsetCode, "drawable", getPackageName()));
		imageButton1.setSelected(false);
		imageButton1.refreshDrawableState();
		closeVideo();

		// Call events arriving while paused are not delivered to this screen; onResume registers
		// the receiver again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/**
	 * Runs on every return to the front. It prepares ffmpeg, restores the mute state and requests
	 * missing permissions. After stopping the old idle thread it checks the license. With a valid
	 * license or running trial it binds the service, applies the theme, starts a new watchdog and
	 * registers the receiver. Last it reloads the extra door openers and replays a pending call
	 * intent.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		VPService.logger.log("UI onResume", "MAIN");

		// Copies the ffmpeg binary only if it is missing; otherwise this just refreshes the path
		// and the execute bit.
		prepareFFMPEGExcecutable();

		// Restores the speaker mute that was saved the last time the user toggled it.
		if (isMuted()) 
			muteSpeaker();
		else
			unmuteSpeaker(true);

		Log.d("EVMENIA", "VPMAIN - onResume");
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Collects every required permission that is not granted and asks for all of them in one
		// request; a denial finishes the activity in onRequestPermissionsResult.
		List<String> notGrantedPermissions = new ArrayList<String>();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.USE_SIP);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.RECORD_AUDIO);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			notGrantedPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if (notGrantedPermissions.size() != 0) {
			String[] neededPermission = new String[notGrantedPermissions.size()];
			notGrantedPermissions.toArray(neededPermission);
			ActivityCompat.requestPermissions(this, neededPermission, REQUEST_PERMISSIONS_CODE);
		}
		
		String licenseKey = sharedPreferences.getString("license", "");
		
		// the previous idle timer ends before the screen goes on
		if (idleCheck != null)
		{
			// Interrupting ends the watchdog's sleep, which makes run() return; join waits for
			// that so two watchdogs never run at once.
			idleCheck.interrupt();
			try 
			{
				idleCheck.join();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// The app is blocked only when all three hold: not on the dedicated touch panel, no valid
		// license key, and an expired trial. Then the service is stopped, the receiver and
		// watchdog are not started, and the expired dialog is shown.
		if (!LicenseChecker.isEvmeniaTouchpanel() && !LicenseChecker.isValidLicense(licenseKey, this) && LicenseChecker.trialVersionExpired(this))
		{
			Intent stopService = new Intent(this, VPService.class);
			stopService(stopService);
			unbindVPService();
			showDialog(TRIAL_EXPIRED_DIALOG);
		} else
		{
			if (sharedPreferences.getBoolean("keepDisplayOn", false)) 
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			showID = sharedPreferences.getString("voipUsername", "");
	
			// Binding is asynchronous. After a fresh bind, onServiceConnected handles the intent,
			// and the replay block below runs only when the service was already bound, such as
			// after onNewIntent.
			if (vpService == null)
				bindVPService();

			setDesign();
	
			// A new watchdog per resume, since the previous one was stopped above.
			idleCheck = new Thread(this);
			idleCheck.start();
	
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(VPService.EVMENIA_RESULT));
		}

		// Re-read each time so that changes made in settings show up as soon as the user comes
		// back.
		loadAdditionalDooropeners();

		Intent intent = getIntent();
		if (intent != null && vpService != null)
		{
			String action = intent.getStringExtra(VP_ACTION);
			// Call handling clears VP_ACTION, so a later resume finds "" and skips this block.
			if (action != null && action.length() != 0)
			{
				if (action.contentEquals(VP_CALL)) 
				{
					VPService.logger.log("UI onResume taking call", "MAIN");
					receiveCall();
				} else if (action.contentEquals(VP_DOORCALL)) 
				{
					VPService.logger.log("UI onResume taking doorcall", "MAIN");
					receiveDoorCall(intent.getIntExtra(VP_NUMBER, 0), intent.getBooleanExtra(VP_DOORVIDEO, false));
				}
			}
		}
	}

	/**
	 * Tears down in order: the app-guard receiver, audio, the watchdog, any SIP call still on the
	 * line, the view tree and camera streams, and finally the service binding.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		VPService.logger.log("UI onDestroy", "MAIN");
		Log.d("EVMENIA", "VPMAIN - onDestroy");

		unregisterReceiver(appGuardBroadcastReceiver);

		if (audioManager != null) 
		{
			audioManager.abandonAudioFocus(audiofocusListener);
			audioManager.setSpeakerphoneOn(false);
			audioManager = null;
		}

		if (idleCheck != null)
		{
			idleCheck.interrupt();
			try {
				idleCheck.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (vpService != null)
		{
			// A call still ringing is refused with SIP 486 (Busy Here); a connected one is hung
			// up. The line is reset in both cases so the service holds no stale session.
			if (vpService.currentLine.getRecvCallState())
			{
				int rt = vpService.sipSDK.rejectCall(vpService.currentLine.getSessionID(), 486);
				VPService.logger.log("reject ringtone " + rt, "MAIN");
				Log.d("EVMENIA", "VPMAIN - Reject rt: " + rt);
			} else if (vpService.currentLine.getSessionState())
			{
				int rt = vpService.sipSDK.hangUp(vpService.currentLine.getSessionID());
				VPService.logger.log("hangup ringtone" + rt, "MAIN");
				Log.d("EVMENIA", "VPMAIN - Hangup rt: " + rt);
			}
			vpService.currentLine.reset();
		}

		isRunning = false;
		// Clears every drawable callback in the tree and removes all views so that the drawables
		// keep no reference to this activity.
		unbindDrawables(findViewById(R.id.mainView));
		System.gc();

		closeVideo();
        cameraGestureOverlay.removeAllViews();

        if (cameraViews != null) {
            for (CameraView cameraView : cameraViews) {
                cameraView.stopPlayback();
            }
        }
        cameraViews = null;

		unbindVPService();
	}

    /**
     * Anything short of full success counts as refusal, including an empty result array from an
     * interrupted request. The service is then stopped and the activity finished, since it cannot
     * work without these permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = true;
        if (grantResults.length > 0 && permissions.length == grantResults.length) {
            for (int permissionCheck : grantResults) {
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                }
            }
        } else {
            permissionGranted = false;
        }

        if(!permissionGranted)
        {
            Intent stopService = new Intent(this, VPService.class);
            stopService(stopService);
            unbindVPService();

            finish();
        }
    }

    /**
     * Sets up the four optional door-opener buttons, numbered 1–4 in
     * AdditionalDooropenerPreferences. Each is shown only when enabled, gets its icon and theme
     * colors, and shares one click handler that acts by its configured type.
     */
    public void loadAdditionalDooropeners() {
        VPService.logger.log("loading additional dooropeners", "MAIN");

        final AdditionalDooropenerPreferences adPreferences = new AdditionalDooropenerPreferences(this);

        View.OnClickListener adButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's view id selects its preference number; an unknown id leaves -1 and
                // the click does nothing.
                int additionalDooropenerNr = -1;
                switch (view.getId()) {
                    case R.id.additionalDooropener1Button:
                        additionalDooropenerNr = 1;
                        break;
                    case R.id.additionalDooropener2Button:
                        additionalDooropenerNr = 2;
                        break;
                    case R.id.additionalDooropener3Button:
                        additionalDooropenerNr = 3;
                        break;
                    case R.id.additionalDooropener4Button:
                        additionalDooropenerNr = 4;
                        break;
                    default:
                        break;
                }
                VPService.logger.log("click on additional dooropener " + additionalDooropenerNr, "MAIN");
                if (additionalDooropenerNr != -1) {
                    int type = adPreferences.getType(additionalDooropenerNr);
                    // Type 0 sends a KNX command; any other type pulses a digital output.
                    if (type == 0) {
                        String ip = adPreferences.getKNXIP(additionalDooropenerNr);
                        final String remoteIP = adPreferences.getKNXRemoteIP(additionalDooropenerNr);
                        final String username = adPreferences.getKNXUsername(additionalDooropenerNr);
                        final String password = adPreferences.getKNXPassword(additionalDooropenerNr);
                        final String id = adPreferences.getKNXID(additionalDooropenerNr);
                        String duration = adPreferences.getKNXDuration(additionalDooropenerNr);
                        // An empty duration means 2000 ms.
                        final int timeout = (duration != null && !duration.contentEquals("")) ? Integer.parseInt(duration) : 2000;
                        // && binds tighter than ||, so an ID is always required together with
                        // either a local IP while on the local network or a remote IP while
                        // remote. For example, remote with only a local IP set shows the warning
                        // toast.
                        if (id != null && !id.contentEquals("") &&
                                (ip != null && !ip.contentEquals("")   && VPService.isLocal() ||
                                 remoteIP != null && !remoteIP.contentEquals("") && VPService.isRemote())) {

                            if (VPService.isRemote()) {
                                // From outside the local network the user must confirm before the
                                // command goes to the remote address; the flag keeps the watchdog
                                // from closing the screen under the dialog.
                                isDialogActive = true;
                                Builder remoteKNXDialogBuilder = new Builder(VPMainActivity.this);
                                remoteKNXDialogBuilder.setMessage(R.string.doorOpenerKNXremoteWarning);
                                remoteKNXDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        isDialogActive = false;
                                        Utils.sendKnxCommand(VPMainActivity.this, remoteIP, id, String.valueOf(timeout), username, password);
                                    }
                                });
                                remoteKNXDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        isDialogActive = false;
                                    }
                                });
                                remoteKNXDialogBuilder.create().show();
                            } else {
                                // On the local network a host name is resolved to an IP before
                                // sending.
                                ip = Utils.replaceHostnameWithIP(ip);
                                Utils.sendKnxCommand(VPMainActivity.this, ip, id, String.valueOf(timeout), username, password);
                            }

                        } else {
                            Toast.makeText(VPMainActivity.this, R.string.additionalDooropenerClickWarning, Toast.LENGTH_SHORT).show();
                        }
                    } else { // DIO TYPE
                        int output = adPreferences.getDigitalOutput(additionalDooropenerNr);
                        String duration = adPreferences.getDigitalOutputDuration(additionalDooropenerNr);
                        if (!GPIO.gpioPresent()) {
                            Toast.makeText(VPMainActivity.this, R.string.additionalDooropenerDIOWarning, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Output numbers are stored from 1 but the GPIO task counts from 0: output
                        // 2 with an empty duration becomes {1, 2000}.
                        int timeout = (duration != null && !duration.contentEquals("")) ? Integer.parseInt(duration) : 2000;
                        Integer[] params = new Integer[2];
                        params[0] = output - 1;
                        params[1] = timeout;
                        new AsyncTimedSetGPIO().execute(params);
                    }
                }
            }
        };

        ImageButton additionalDooropener1Button = (ImageButton) findViewById(R.id.additionalDooropener1Button);
        ImageButton additionalDooropener2Button = (ImageButton) findViewById(R.id.additionalDooropener2Button);
        ImageButton additionalDooropener3Button = (ImageButton) findViewById(R.id.additionalDooropener3Button);
        ImageButton additionalDooropener4Button = (ImageButton) findViewById(R.id.additionalDooropener4Button);

        ImageButton[] additionalDooropenerButtons = new ImageButton[]{additionalDooropener1Button, additionalDooropener2Button,
                additionalDooropener3Button, additionalDooropener4Button};

        for (int i = 0; i < additionalDooropenerButtons.length; i++) {
            ImageButton adButton = additionalDooropenerButtons[i];
            // Disabled buttons are GONE, so they take no space in the row.
            if (adPreferences.getEnabled(i + 1)) {
                adButton.setVisibility(View.VISIBLE);
            } else {
                adButton.setVisibility(View.GONE);
            }

            // The icon always comes from symbol set 2, whatever symbol set the rest of the screen
            // uses.
            String buttonString = "icon_" + adPreferences.getIconPrefix(i + 1) + "_2";
            adButton.setImageResource(getResources().getIdentifier(buttonString, "drawable", getPackageName()));

            int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
            // Themes 0 and 6 are the dark ones: dark button background with a white icon tint; all
            // others use the light background with black tint.
            if (theme == 6 || theme == 0) {
                adButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_6));
                adButton.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.white)));
            } else {
                adButton.setBackground(ContextCompat.getDrawable(this, R.anim.button_1));
                adButton.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.black)));
            }

            adButton.setOnClickListener(adButtonListener);
        }
    }

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * emptying every group, so the children are visited before they are removed.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}
	
	/**
	 * Shows live video for a unit and returns true once the camera views are built and playing.
	 * The unit comes from the fake one passed by door calls or from a database lookup by SIP ID.
	 * Without a unit, or without a first camera URL, it returns false and the caller shows a
	 * picture instead.
	 */
	private boolean initVideo(String _ID, boolean _isActive, VPExternalUnitDB fakeExternalUnit)
	{
		VPExternalUnitDB externalUnit = fakeExternalUnit != null ? fakeExternalUnit : dbHandler.getExternalUnitByVoipID(_ID);

		// door calls pass no voip ID but a prepared unit
		if ((_ID != null || fakeExternalUnit != null) && externalUnit != null)
		{
            // A unit without a first camera URL has no video; the toast is shown only while the
            // service is bound.
            if (externalUnit.getCamera1Url() == null || externalUnit.getCamera1Url().length() == 0) {
                if (vpService != null)
                    Toast.makeText(this, getString(R.string.cameraError3), Toast.LENGTH_LONG).show();
                return false;
            }

            cameraGestureOverlay.setBackgroundColor(Color.BLACK);

            // Old streams are stopped before the list is replaced, so no player is left running
            // unreferenced.
            if (cameraViews != null) {
                for (CameraView cameraView : cameraViews) {
                    cameraView.stopPlayback();
                }
            }

            VPService.logger.log("perparing camera streams", "MAIN");
            cameraViews = new ArrayList<CameraView>();
            CameraView cameraView1;
            // Each camera gets the view type its protocol needs: single still images or a
            // continuous stream.
            if (externalUnit.getVideoProtocol(this, MAIN_CAMERA) == VPExternalUnitDB.VideoProtocol.SINGLE_IMAGE) {
                VPService.logger.log("camera stream 1 of type single image", "MAIN");
                cameraView1 = new CameraViewSingleImage(this);
            } else {
                VPService.logger.log("camera stream 1 of type streaming", "MAIN");
                cameraView1 = new CameraViewStreaming(this);
            }
            // _isActive marks a call from this unit rather than just looking at its camera.
            cameraView1.setCameraUnit(externalUnit, MAIN_CAMERA, _isActive);

            CameraView cameraView2;
            if (externalUnit.getVideoProtocol(this, AUXILIARY_CAMERA) == VPExternalUnitDB.VideoProtocol.SINGLE_IMAGE) {
                VPService.logger.log("camera stream 2 of type single image", "MAIN");
                cameraView2 = new CameraViewSingleImage(this);
            } else {
                VPService.logger.log("camera stream 2 of type streaming", "MAIN");
                cameraView2 = new CameraViewStreaming(this);
            }
            cameraView2.setCameraUnit(externalUnit, AUXILIARY_CAMERA, _isActive);

            cameraViews.add(cameraView1);
			cameraViews.add(cameraView2);
			// Every call adds another listener; closeVideo removes them all, which is why callers
			// close video before opening it again.
			cameraGestureOverlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
				@Override
				public void onGesturePerformed (GestureOverlayView gestureOverlayView, Gesture gesture){
					ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

					for (Prediction prediction : predictions) {
						// Only predictions scoring above 3.0 count. A left swipe moves to the next
						// camera and a right one to the previous, clamped to the list: at index 0
						// a right swipe stays at 0, so nothing is restarted.
						if (prediction.score > 3.0) {
                            int nextCameraIndex = currentCameraIndex;

							if (prediction.name.contentEquals(GESTURE_LEFT)) {
								nextCameraIndex = Math.min(currentCameraIndex + 1, cameraViews.size() - 1);
							} else if (prediction.name.contentEquals(GESTURE_RIGHT)) {
								nextCameraIndex = Math.max(currentCameraIndex - 1, 0);
							}

                            if (nextCameraIndex != currentCameraIndex) {
                                cameraViews.get(currentCameraIndex).stopPlayback();
                                currentCameraIndex = nextCameraIndex;
                                displayCameraAtIndex(nextCameraIndex);
                            }
                        }
					}
				}
			});
			// A double tap saves a screenshot from whichever camera is showing.
			GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
				public boolean onDoubleTap(MotionEvent e) {
					cameraViews.get(currentCameraIndex).takeManualScreenshot();
					return true;
				}
			};

            final GestureDetector gestureDetector = new GestureDetector(this, simpleOnGestureListener);
			cameraGestureOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});

            currentCameraIndex = MAIN_CAMERA;
            displayCameraAtIndex(currentCameraIndex);
            return true;
		}
		// Outside a call, a missing unit or camera is reported only while the line is idle, so a
		// ringing or active call without video raises no error.
		if (!isInCall)
		{
			if (vpService != null && !vpService.currentLine.getRecvCallState() && !vpService.currentLine.getSessionState())
				Toast.makeText(this, getString(R.string.cameraError4), Toast.LENGTH_SHORT).show();
		}
		return false;
	}

    /**
     * The overlay holds one camera at a time: its children are replaced before playback starts.
     * Callers stop the previous view themselves.
     */
    private void displayCameraAtIndex(int cameraIndex) {
        VPService.logger.log("displaying camera #" + cameraIndex, "MAIN");

        cameraGestureOverlay.removeAllViews();
        cameraGestureOverlay.addView(cameraViews.get(cameraIndex));

        cameraViews.get(cameraIndex).startPlayback();
    }
	
	/**
	 * Stops and drops all camera views and restores the theme background. It also removes the
	 * gesture and touch listeners, because they index cameraViews, which is null from here on.
	 */
	private void closeVideo() {
		VPService.logger.log("closing video", "MAIN");

		if (cameraViews != null) {
            for (CameraView cameraView : cameraViews) {
                cameraView.stopPlayback();
            }
		}
        cameraViews = null;
		cameraGestureOverlay.removeAllViews();
        // setBackground exists from Jelly Bean on; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            cameraGestureOverlay.setBackgroundDrawable(getCameraBackgroundDrawable());
        } else {
            cameraGestureOverlay.setBackground(getCameraBackgroundDrawable());
        }
		cameraGestureOverlay.removeAllOnGesturePerformedListeners();
		cameraGestureOverlay.setOnTouchListener(null);
		isVideoReady = false;
	}
	
	/**
	 * Can be called from background threads such as the Hangup task, because the text change is
	 * posted to the UI thread.
	 */
	private void updateStatus(final String status)
	{		
		VPService.logger.log("received status " + status, "MAIN");
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView labelView = (TextView) findViewById(R.id.sipStatusTextview);
				if (labelView != null)
					labelView.setText(status);
			}
		});
	}
	
	/**
	 * Stops the watchdog and the service and unbinds before opening settings. onResume restarts
	 * the thread and binds again when the user returns.
	 */
	private void updatePreferences()
	{
		VPService.logger.log("starting settings activity, perparing", "MAIN");
		if (idleCheck != null) 
		{
			idleCheck.interrupt();
			try {
				idleCheck.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		VPService.logger.log("starting settings activity", "MAIN");
		Intent stopService = new Intent(this, VPService.class);
		stopService(stopService);
		unbindVPService();
		Intent vpSettings = new Intent(getBaseContext(), VPSettings.class);
		startActivity(vpSettings);
	}

	/**
	 * Initiate Call
	 * 
	 * @param _contactname
	 * @param _voipID
	 */
	public void initiateCall(String _contactname, String _voipID) 
	{
		VPService.logger.log("making call", "MAIN");
		// The screen lock and audio focus are taken before any check, so the display stays on
		// while the call is set up.
		acquireInCallKeepDisplayOnWakeLock();
		getMediaAudioFocus();
		VPService.logger.log("calling " + _contactname + " [" + _voipID + "]", "MAIN");
		String status = "";
		// The name is left out when it equals the ID: "Front door"/"101" shows the calling text
		// with "Front door [101]", while "101"/"101" shows only "[101]".
		if (_voipID.contentEquals(_contactname))
			status = getString(R.string.calling) + " [" + _voipID + "]";
		else
			status = getString(R.string.calling) + " " + _contactname + " [" + _voipID + "]";
		updateStatus(status);
		if (vpService != null)
		{
			// No new call while the line already has a session or a ringing incoming call, or when
			// no audio codec is enabled; the calling status stays on screen.
			if (vpService.currentLine.getSessionState()
					|| vpService.currentLine.getRecvCallState()
					|| vpService.sipSDK.isAudioCodecEmpty())
				return;
			
			long sessionID = vpService.sipSDK.call(_voipID, false, false);
			// A session ID of zero or less means the SDK did not start the call.
			if (sessionID <= 0) 
			{
				VPService.logger.log("call failed", "MAIN");
				updateStatus("Call failure");
				return;
			}
			// Stored on the service's line so that the hangup, reject and DTMF paths can find this
			// session later.
			vpService.callerName = _contactname;
			vpService.callerID = _voipID;
			vpService.currentLine.setSessionID(sessionID);
			vpService.currentLine.setSessionState(true);
			vpService.currentLine.setVideoState(false);
		}
		// The wait tone loops on the music stream. create() loads the raw resource, and reset()
		// returns the player to idle so setDataSource and prepare can run again. Any failure is
		// logged and the call goes on in silence.
		if (getMediaAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			try 
			{
				VPService.logger.log("starting ringing", "MAIN");
				ringtone_mp = MediaPlayer.create(getBaseContext(), R.raw.wait_tone);
				ringtone_mp.reset();
				ringtone_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				ringtone_mp.setLooping(true);
				ringtone_mp.setDataSource(getBaseContext(), Uri.parse("android.resource://eu.evmenia.videophoneV4/" + R.raw.wait_tone));
				ringtone_mp.prepare();
				ringtone_mp.start();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// Removes video and listeners from earlier use before the callee's cameras are opened.
		closeVideo();

		// false marks an outgoing call: the streams are for viewing, not for answering.
		boolean videoReady = initVideo(_voipID, false, null);
		if (videoReady)
		{
			int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference",
					"0"));
			int symbolset = Integer.valueOf(sharedPreferences.getString(
					"symbolsetListPreference", "0"));
			int symbolsetCode = getSymbolSetCode(theme, symbolset);

			imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
			imageButton1.setImageResource(getResources().getIdentifier(
					"icon_cameraon_" + symbolsetCode, "drawable", getPackageName()));
			imageButton1.setSelected(true);
			imageButton1.refreshDrawableState();
		} else
		{
			// Without video, the background shows the callee's picture from the internal unit, or
			// the outgoing-call image for the theme.
			String picture = "";
			VPInternalUnitDB internalUnit = dbHandler.getInternalUnitByVoipID(_voipID);
			if (internalUnit != null)
				picture = internalUnit.getImageFile();
			
			int theme = Integer.valueOf(sharedPreferences.getString(
					"themeListPreference", "0"));
			int resource = R.drawable.outgoing_call;
			if (theme == 6 || theme == 0)
				resource = R.drawable.outgoing_call_6;
			
			if (!picture.contentEquals(""))
			{
				VPService.logger.log("loading picture", "MAIN");
				// Only a scheme of exactly "http" is downloaded, synchronously on this thread;
				// anything else, https included, is treated as a file path.
				if (picture.split(":")[0].contentEquals("http"))
				{
					Bitmap b = null;
					HttpURLConnection conn = null;
					try
					{
						URL url = new URL(picture);
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						b = BitmapFactory.decodeStream(conn.getInputStream());
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					} finally
					{
						if (conn != null)
							conn.disconnect();
					}
					if (b != null)
						cameraGestureOverlay.setBackground(new BitmapDrawable(b));
					else
					{
						VPService.logger.log("failed loading picture from URL", "MAIN");
						cameraGestureOverlay.setBackgroundResource(resource);
						Toast.makeText(getBaseContext(), getString(R.string.error20), Toast.LENGTH_LONG).show();
					}
				} else
				{
					cameraGestureOverlay.setBackground(new BitmapDrawable(picture));
				}
			} else
				cameraGestureOverlay.setBackgroundResource(resource);

			// There is nothing to switch on, so the camera button is disabled for this call.
			imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
			imageButton1.setEnabled(false);
		}

		// The accept button has no use during an outgoing call.
		disableCallButton();
	}

	private void receiveCall() 
	{
		// An incoming SIP call ends any ringing door call first, because both share the ringer,
		// the status line and the button bar.
		terminateDoorCallNow();

		VPService.logger.log("receiving call", "MAIN");
		// Cleared here and set only when the service reports that the call is connected.
		isInCall = false;
		
		acquireInCallKeepDisplayOnWakeLock();
		TelephonyManager tp = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// During a GSM call the screen is finished; finish() only schedules closing, so the method
		// continues below.
		if (!(tp.getCallState() == TelephonyManager.CALL_STATE_IDLE)) 
		{
			VPService.logger.log("TelephonyManager call state not idle", "MAIN");
			finish();
		}
		
		String callerName = "";
		VPService.logger.log("receiving call from VPService " + vpService, "MAIN");
		Log.d("EVMENIA", "VPMAIN - receiveCall - vpService: " + vpService);
		if (vpService != null)
		{
			// The database name replaces the one from the service and is written back to it; an
			// unknown ID keeps the service's name.
			callerName = getCallerNameFromID(vpService.callerID);
			if (callerName.contentEquals(""))
				callerName = vpService.callerName;
			else
				vpService.callerName = callerName;
		} 
		if (getMediaAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			String mediapath = "";
			VPExternalUnitDB external = dbHandler.getExternalUnitByVoipID(vpService.callerID);
			if (external != null)
				mediapath = external.getRingtone();
			else
			{
				VPInternalUnitDB internal = dbHandler.getInternalUnitByVoipID(vpService.callerID);
				if (internal != null)
					mediapath = internal.getRingtone();
			}
			// Ringtone choice falls back step by step: the unit's own ringtone, then the
			// "defaultRingtone" preference, then the system default. An empty path, the default
			// marker or a URI that does not exist moves to the next step.
			if (mediapath == null || mediapath.length() == 0 || mediapath.contentEquals(getString(R.string.default_ringtone)) || !existsURI(mediapath))
			{
				mediapath = sharedPreferences.getString("defaultRingtone",
						getString(R.string.default_overall_ringtone));
				if (!existsURI(mediapath))
				{
					mediapath = Settings.System.DEFAULT_RINGTONE_URI.toString();
				}
			}
			
			// With the ring volume at zero the call stays silent: no player is made, although the
			// tone itself would play on the music stream.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0)
			{
				try 
				{
					VPService.logger.log("starting ringing", "MAIN");
					ringtone_mp = MediaPlayer.create(getBaseContext(), Uri.parse(mediapath));
					ringtone_mp.reset();
					ringtone_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					ringtone_mp.setLooping(true);
					ringtone_mp.setDataSource(getBaseContext(), Uri.parse(mediapath));
					ringtone_mp.prepare();
					ringtone_mp.start();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			} else
				ringtone_mp = null;
		}

		// Each output set to "1" is pulsed on an incoming call for its activation time. For
		// example IOOutput3 = "1" with "1500" sends {2, 1500}; an empty time means 2000 ms.
		for (int i = 1; i <= 4; i++)
		{
			if (sharedPreferences.getString("IOOutput" + i, "0").contentEquals("1"))
			{
				String timeout = sharedPreferences.getString("IOOutput" + i + "ActivationTime", "2000");
				int timeout_int = 2000;
				if (!timeout.contentEquals(""))
					timeout_int = Integer.parseInt(timeout);
				if (GPIO.gpioPresent())
				{
					Integer[] params = new Integer[2];
					params[0] = i-1;
					params[1] = timeout_int;
					new AsyncTimedSetGPIO().execute(params);
				}
			}
		}
		
		String status = "";
		if (callerName.contentEquals(vpService.callerID))
			status = getString(R.string.incomingCall) + " [" + vpService.callerID + "]";
		else
			status = getString(R.string.incomingCall) + " " + callerName + " [" + vpService.callerID + "]";
		updateStatus(status);
		
		closeVideo();

		// Kept statically for the HANGUP branch, which logs a missed call with them.
		this.callerID = vpService.callerID;
		this.callerName = callerName;
		// true marks an incoming call for the camera views.
		boolean videoReady = initVideo(vpService.callerID, true, null);
		if (videoReady)
		{
			int theme = Integer.valueOf(sharedPreferences.getString(
					"themeListPreference", "0"));
			int symbolset = Integer.valueOf(sharedPreferences.getString(
					"symbolsetListPreference", "0"));
			int symbolsetCode = getSymbolSetCode(theme, symbolset);

			imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
			imageButton1.setImageResource(getResources().getIdentifier(
					"icon_cameraon_" + symbolsetCode, "drawable", getPackageName()));
			imageButton1.setSelected(true);
			imageButton1.refreshDrawableState();
		} else
		{
			String picture = "";
			
			VPInternalUnitDB internalUnit = dbHandler.getInternalUnitByVoipID(vpService.callerID);
			if (internalUnit != null)
				picture = internalUnit.getImageFile();
			
			int theme = Integer.valueOf(sharedPreferences.getString(
					"themeListPreference", "0"));
			int resource = R.drawable.incoming_call;
			if (theme == 6 || theme == 0)
				resource = R.drawable.incoming_call_6;
			if (!picture.contentEquals(""))
			{
				VPService.logger.log("loading picture", "MAIN");
				if (picture.split(":")[0].contentEquals("http"))
				{
					Bitmap b = null;
					HttpURLConnection conn = null;
					try
					{
						URL url = new URL(picture);
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						b = BitmapFactory.decodeStream(conn.getInputStream());
					} catch (MalformedURLException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					} finally
					{
						if (conn != null)
							conn.disconnect();
					}
					if (b != null)
					{
						cameraGestureOverlay.setBackground(new BitmapDrawable(b));
					} else {
						VPService.logger.log("failed loading picture", "MAIN");
						Toast.makeText(getBaseContext(), getString(R.string.error20), Toast.LENGTH_LONG).show();
						cameraGestureOverlay.setBackgroundResource(resource);
					}	
				} else if (new File(Uri.parse(picture).getPath()).exists())
				{
					cameraGestureOverlay.setBackground(new BitmapDrawable(picture));
				} else
					cameraGestureOverlay.setBackgroundResource(resource);
			} else
				cameraGestureOverlay.setBackgroundResource(resource);
			
			imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
			imageButton1.setEnabled(false);
		}
		
		// From here the accept button answers the call, and both door-opener buttons work in
		// ringing mode.
		setAcceptedCallButton();
		initMainDooropenerButton(View.VISIBLE, true);
		initAuxiliaryDooropenerButton(View.VISIBLE, true);
		// Marks the intent as handled so that a later onResume does not ring again.
		getIntent().putExtra(VP_ACTION, "");
	}
	
	/**
	 * Handles a doorbell that is not a SIP call: it rings with the default tone and pulses the
	 * outputs set to "1". It shows that subsystem's cameras if asked, or the incoming-call image.
	 * The call then ends by itself after the configured timeout.
	 */
	private void receiveDoorCall(int subsystem, boolean showVideo)
	{
		terminateDoorCallNow();

		VPService.logger.log("receiving doorcall", "MAIN");
		isDoorCallIncoming = true;

		acquireInCallKeepDisplayOnWakeLock();

		// Hides the call and camera buttons and turns the end button into a reject for the door
		// call.
		initDoorCallButtons();

		if (getMediaAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			// Door calls have no unit in the database, so the per-unit ringtone does not apply.
			String mediapath = sharedPreferences.getString("defaultRingtone", getString(R.string.default_overall_ringtone));
			if (!existsURI(mediapath)) {
				mediapath = Settings.System.DEFAULT_RINGTONE_URI.toString();
			}

			VPService.logger.log("start ringing", "MAIN");
			try 
			{
				ringtone_mp = MediaPlayer.create(getBaseContext(), Uri.parse(mediapath));
				ringtone_mp.reset();
				ringtone_mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				ringtone_mp.setLooping(true);
				ringtone_mp.setDataSource(getBaseContext(), Uri.parse(mediapath));
				ringtone_mp.prepare();
				ringtone_mp.start();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		for (int i = 1; i <= 4; i++) {
			if (sharedPreferences.getString("IOOutput" + i, "0").contentEquals("1")) {
				String timeout = sharedPreferences.getString("IOOutput" + i + "ActivationTime", "2000");
				int timeout_int = 2000;
				if (!timeout.contentEquals("")) {
					timeout_int = Integer.parseInt(timeout);
				}
				if (GPIO.gpioPresent()) {
					Integer[] params = new Integer[2];
					params[0] = i - 1;
					params[1] = timeout_int;
					new AsyncTimedSetGPIO().execute(params);
				}
			}
		}

		// Subsystems count from 0 but are shown from 1: subsystem 0 shows the door-call text
		// followed by "1".
		String status = getString(R.string.incomingDoorcall) + " " + (subsystem + 1);

		updateStatus(status);

		closeVideo();

		if (showVideo) {
            // Camera settings are read per subsystem; an empty type becomes 0, and when remote the
            // remote URLs replace the local ones.
            DioPreferences preferences = new DioPreferences(getBaseContext());
            String camera1Url = preferences.getCamera1UrlPref(subsystem);
            String camera1Type = preferences.getCamera1TypePref(subsystem);
            String camera1User = preferences.getCamera1UsernamePref(subsystem);
            String camera1Pass = preferences.getCamera1PasswordPref(subsystem);
            String camera2Url = preferences.getCamera2UrlPref(subsystem);
            String camera2Type = preferences.getCamera2TypePref(subsystem);
            String camera2User = preferences.getCamera2UsernamePref(subsystem);
            String camera2Pass = preferences.getCamera2PasswordPref(subsystem);
            int camera1ArchiveWait = Integer.valueOf(preferences.getCamera1ArchiveWaitPref(subsystem));
            int camera2ArchiveWait = Integer.valueOf(preferences.getCamera2ArchiveWaitPref(subsystem));

            int camera1TypeInt = 0;
            int camera2TypeInt = 0;
            if (!camera1Type.contentEquals(""))
                camera1TypeInt = Integer.parseInt(camera1Type);

            if (!camera2Type.contentEquals(""))
                camera2TypeInt = Integer.parseInt(camera2Type);

            if (VPService.isRemote()) {
                camera1Url = preferences.getCamera1RemoteUrlPref(subsystem);
                camera2Url = preferences.getCamera2RemoteUrlPref(subsystem);
            }

            // Wraps the camera settings in an external-unit object so that initVideo can use them.
            // Only the camera fields come from the preferences; the other arguments are fixed
            // values.
            VPExternalUnitDB fakeExternalUnit = new VPExternalUnitDB(
                    "", 0, "", null, false, "x", "x",
                    "x", "x", String.valueOf(camera1TypeInt), camera1Url, camera1User, camera1Pass,
                    String.valueOf(camera2TypeInt), camera2Url, camera2User, camera2Pass,
                    camera1Url, camera2Url, camera1ArchiveWait, camera2ArchiveWait, 1, 1
            );

            // A null ID with a unit takes initVideo's door-call path.
            boolean videoReady = initVideo(null, true, fakeExternalUnit);
            if (videoReady) {
                int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
                int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
                int symbolsetCode = getSymbolSetCode(theme, symbolset);

                imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
                imageButton1.setImageResource(getResources().getIdentifier("icon_cameraon_" + symbolsetCode, "drawable", getPackageName()));
                imageButton1.setSelected(true);
                imageButton1.refreshDrawableState();
            }
		}else{
			int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
			int resource = R.drawable.incoming_call;
			if (theme == 6 || theme == 0)
				resource = R.drawable.incoming_call_6;
			cameraGestureOverlay.setBackgroundResource(resource);
			imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
			imageButton1.setEnabled(false);
		}

		setAcceptedCallButton();
		getIntent().putExtra(VP_ACTION, "");

		String doorcallTimeoutString = sharedPreferences.getString("doorcallTimeoutPreference", "");
		// An empty or zero timeout falls back to the default resource; seconds become
		// milliseconds, so "30" gives 30000.
		if (doorcallTimeoutString == null || doorcallTimeoutString.length() == 0 || Integer.parseInt(doorcallTimeoutString) == 0)
			doorcallTimeoutString = getString(R.string.doorcallTimeoutValueDefault);
		int doorcallTimeout = Integer.valueOf(doorcallTimeoutString) * 1000;
		VPService.logger.log("terminating previous doorcall auto-hangup and starting new with " + doorcallTimeout + "s", "MAIN");
		if (doorTimer != null)
			doorTimer.cancel();

		// A daemon timer thread, so it does not keep the process alive.
		doorTimer = new Timer("timer", true);
		doorTimer.schedule(new CloseDoorCallTask(), doorcallTimeout);
	}

	/**
	 * Runs on the timer's thread and only posts message 5, so that the UI work of ending the door
	 * call happens on the main thread; a door call already ended is left alone.
	 */
	private class CloseDoorCallTask extends TimerTask {
		public void run() {
			if (isDoorCallIncoming)
				handler.sendEmptyMessage(5);
		}
	}
	
	/**
	 * Turns on the speakerphone and requests full focus for the music stream, returning the
	 * request result. Callers ring only when it is AUDIOFOCUS_REQUEST_GRANTED.
	 */
	public int getMediaAudioFocus()
	{
		VPService.logger.log("requesting audio focus", "MAIN");
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
		return audioManager.requestAudioFocus(audiofocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The tab activity's result code tells whether to dial: quick-dial, dial-pad and
		// missed-call results all place a call, and 6 opens settings.
		if (resultCode == ACTIVITY_QUICKDIAL_CALL || resultCode == ACTIVITY_DIALPAD_CALL || resultCode == ACTIVITY_MISSEDCALLS)
		{
			String contactname = data.getStringExtra(CALLER_NAME_KEY);
			String voipID = data.getStringExtra(CALLER_ID_KEY);
			touch();
			isDialogActive = false;
			initiateCall(contactname, voipID);
		} else if (resultCode == 6)
			updatePreferences();
	}

	/**
	 * Applies theme, symbol set and background to every button and to the layout. It is called
	 * from onCreate and on every onResume, so preference changes show without a restart.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void setDesign() 
	{
		if (sharedPreferences == null)
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
		int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
		int background = Integer.valueOf(sharedPreferences.getString("backgroundListPreference", "0"));

		// The buttons and icons arrays are parallel. A null icon means that button's image is set
		// elsewhere: the door openers just below and the camera by call state.
		int buttons[] = {R.id.acceptCallButton,
						 R.id.rejectCallButton,
						 R.id.phonebookButton,
						 R.id.archiveButton,
						 R.id.mainDooropenerButton,
						 R.id.auxiliaryDooropenerButton,
						 R.id.cameraButton,
						 R.id.volumedownButton,
						 R.id.volumeButton,
						 R.id.volumeupButton };
		String icons[] = { 	"icon_accept_",
							"icon_reject_",
							"icon_phonebook_",
							"icon_archive_",
							null,
							null,
							null,
							"icon_volumedown_",
							"icon_volumeon_",
							"icon_volumeup_" };

		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		for (int i = 0; i < buttons.length; i++) 
		{
			ImageButton button = (ImageButton) findViewById(buttons[i]);
			button.setColorFilter(null);
			if (theme == 2) {	
				button.setAlpha(1f);
				button.setBackground(ContextCompat.getDrawable(this, R.anim.button_1));
			} else if (theme == 3) {	
				button.setAlpha(1f);
				button.setBackground(ContextCompat.getDrawable(this, R.anim.button_1));
			} else if (theme == 5) {
				button.setAlpha(1f);
                button.setBackground(ContextCompat.getDrawable(this, R.anim.button_3));
			} else if (theme == 6 || theme == 0) {	
                // mutate() gives this button its own drawable state, so the color filter does not
                // spread to other buttons that use the same resource.
                Drawable background6 = ContextCompat.getDrawable(this, R.drawable.button_6);
                background6.mutate();
				if (button.getId() == R.id.acceptCallButton) {
					background6.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_dark)));
					button.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_dark)));
				} else if (button.getId() == R.id.rejectCallButton) {
					background6.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_dark)));
					button.setColorFilter(Utils.generateColorFilter(ContextCompat.getColor(this, android.R.color.holo_red_dark)));
				} else if (button.getId() == R.id.phonebookButton || button.getId() == R.id.archiveButton) {
					// Phonebook and archive use a different untinted background in the dark
					// themes.
					background6 = ContextCompat.getDrawable(this, R.drawable.button_6_2);
				}
				button.setAlpha(1f);
                button.setBackground(background6);
			} else {
				button.setAlpha(1f);
				button.setBackground(ContextCompat.getDrawable(this, R.anim.button_2));
			}

			if (icons[i] != null)
				button.setImageResource(getResources().getIdentifier(icons[i] + symbolsetCode, "drawable", getPackageName()));
			button.refreshDrawableState();
		}

		int id;
		// Door-opener icons are "icon_<symbol>_<code>", with key and light as defaults: symbol set
		// 2 gives "icon_key_2". A missing resource makes getIdentifier return 0, which leaves the
		// button without an image.
		String mainDooropenerSymbol = "icon_" + sharedPreferences.getString("mainDoorOpenerSymbolPreference", "key") + "_" + symbolsetCode;
		String auxiliaryDooropenerSymbol = "icon_" + sharedPreferences.getString("auxiliaryDoorOpenerSymbolPreference", "light") + "_" + symbolsetCode;
		ImageButton mdButton = (ImageButton) findViewById(R.id.mainDooropenerButton);
		ImageButton adButton = (ImageButton) findViewById(R.id.auxiliaryDooropenerButton);
		id = getResources().getIdentifier(mainDooropenerSymbol, "drawable", getPackageName());
		mdButton.setImageResource(id);
		id = getResources().getIdentifier(auxiliaryDooropenerSymbol, "drawable", getPackageName());
		adButton.setImageResource(id);

		// Background 0 follows the theme; any other value uses the image at backgroundPath, or
		// background_0 if that file is gone.
		if (background == 0)
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.mainView);
			Drawable background_drawable = null;
			switch (theme)
			{
				case 0:
				case 6:
                    layout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
					break;
				case 1:
					background_drawable = ContextCompat.getDrawable(this, R.drawable.background_1);
					background_drawable.setAlpha(255);
					break;
				case 2:
					background_drawable = ContextCompat.getDrawable(this, R.drawable.background_2);
					background_drawable.setAlpha(140);
					break;
				case 3:
					layout.setBackgroundColor(Color.parseColor("#FF00A5D2"));
					break;
				case 4:
					background_drawable = ContextCompat.getDrawable(this, R.drawable.background_4);
					background_drawable.setAlpha(255);
					break;
				case 5:
					background_drawable = ContextCompat.getDrawable(this, R.drawable.background_5);
					background_drawable.setAlpha(255);
					break;
				default:
					background_drawable = ContextCompat.getDrawable(this, R.drawable.background_0);
					background_drawable.setAlpha(255);
					break;
			}
			if (background_drawable != null)
				layout.setBackground(background_drawable);
		} else 
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.mainView);
			String path = sharedPreferences.getString("backgroundPath", "");
			File temp_backgroundFile = new File(path);
			if (temp_backgroundFile.exists())
			{
				BitmapDrawable background_drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path));
				layout.setBackground(background_drawable);
			} else
			{
                layout.setBackground(ContextCompat.getDrawable(this, R.drawable.background_0));
			}
		}

		if (missedCalls) 
		{
			// The badge icon replaces the normal archive icon that the loop above set.
			ImageButton archiveIB = (ImageButton) findViewById(R.id.archiveButton);
			archiveIB.setImageResource(getResources().getIdentifier("icon_archive_badge_" + symbolsetCode, "drawable", getPackageName()));
			archiveIB.refreshDrawableState();
		}
		
		TextView labelView = (TextView) findViewById(R.id.sipStatusTextview);
		if (theme == 6 || theme == 0) {
			labelView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			labelView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
		} else {
			labelView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
			labelView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
		}
		
		// Called last so that the volume button reflects mute and do-not-disturb rather than the
		// plain icon from the loop.
		initVolumeButton();
	}

	/**
	 * A chosen symbol set is used as is. 0 means "follow the theme": the theme's position in
	 * themeValues selects the entry at the same position in themeSymbolset. For example, if theme
	 * "3" sits at index 2 and themeSymbolset[2] is "2", the code is 2. A theme not in the list
	 * gives 1.
	 */
	private int getSymbolSetCode(int theme, int symbolset)
	{
		int symbolsetCode = symbolset;
		
		if (symbolset == 0)
		{
			symbolsetCode = 1;
			String[] themeArray = getResources().getStringArray(R.array.themeValues);
			for (int i = 0; i < themeArray.length; i++)
			{
				if (themeArray[i].contentEquals(String.valueOf(theme)))
				{
					symbolsetCode = Integer.valueOf(getResources().getStringArray(R.array.themeSymbolset)[i]);
				}
			}
		}
		return symbolsetCode;
	}

	public void initStandardButtons()
	{
	    // Posted to the UI thread because it is also called from the receiver, timers and
	    // background tasks. setUIButtonsVisibility runs last so that the user's hidden-button
	    // preferences override the visibilities set by the inits before it.
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCallButton(View.VISIBLE);
                initSpyCameraButton(View.VISIBLE);
                initVolumeupButton();
                initVolumedownButton();
                initVolumeButton();
                initMainDooropenerButton(View.VISIBLE, false);
                initAuxiliaryDooropenerButton(View.VISIBLE, false);
                initEndCallButton();
                initArchiveButton(View.VISIBLE);
                initPhonebookButton(View.VISIBLE);
                initVideophoneLogo();
                setUIButtonsVisibility();
            }
        });
	}

	public void initVideophoneLogo() {
		ImageView image = (ImageView) findViewById(R.id.vpImageview);
		if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With an empty password, settings open directly; otherwise the password
                    // dialog asks first.
                    if (sharedPreferences.getString("password", getString(R.string.defaultPassword)).contentEquals(""))
                        updatePreferences();
                    else
                        showDialog(PASSWORD_DIALOG);
                }
            });
        }
	}

	public void initArchiveButton(int visibility) 
	{
		// Shows the badge icon while missed calls exist and opens the tab activity on the
		// missed-calls tab in that case, otherwise on the archive.
		imageButton1 = (ImageButton) findViewById(R.id.archiveButton);
		if (imageButton1 != null) 
		{
			imageButton1.setVisibility(visibility);
			int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
			int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
			int symbolsetCode = getSymbolSetCode(theme, symbolset);
			if (missedCalls) 
				imageButton1.setImageResource(getResources().getIdentifier("icon_archive_badge_" + symbolsetCode, "drawable", getPackageName()));
			else
				imageButton1.setImageResource(getResources().getIdentifier("icon_archive_" + symbolsetCode, "drawable", getPackageName()));
			imageButton1.refreshDrawableState();
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on archive button", "MAIN");
					Intent archiveIntent = new Intent(VPMainActivity.this, eu.evmenia.videophoneV4.tabs.VPTabActivity.class);
					if (missedCalls)
						archiveIntent.putExtra(VP_TAB_ACTION, VP_TAB_MISSEDCALLS);
					else
						archiveIntent.putExtra(VP_TAB_ACTION, VP_TAB_ARCHIVE);
					startActivityForResult(archiveIntent, ACTIVITY_ARCHIVE);
				}
			});
		}
	}

	public void initPhonebookButton(int visibility) 
	{
		// Opens the quick-dial tab; picking a contact returns ACTIVITY_QUICKDIAL_CALL, which
		// onActivityResult dials.
		imageButton1 = (ImageButton) findViewById(R.id.phonebookButton);
		if (imageButton1 != null) 
		{
			imageButton1.setVisibility(visibility);
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on phonebook button", "MAIN");
					Intent quickdial = new Intent(VPMainActivity.this, eu.evmenia.videophoneV4.tabs.VPTabActivity.class);
					quickdial.putExtra(VP_TAB_ACTION, VP_TAB_QUICKDIAL);
					startActivityForResult(quickdial, ACTIVITY_QUICKDIAL_CALL);
				}
			});
		}
	}

	public void initDoorCallButtons()
	{
	    // Sets up the bar for a door call. A door opener set to "0" would work through a SIP call,
	    // which a door call lacks, so it is hidden; openers set to KNX or GPIO stay visible.
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initCallButton(View.INVISIBLE);
                initSpyCameraButton(View.INVISIBLE);
                initVolumeupButton();
                initVolumedownButton();
                initVolumeButton();
                String mainDooropener = sharedPreferences.getString("mainDoorOpener", "0");
                String auxiliaryDooropener = sharedPreferences.getString("auxiliaryDoorOpener", "0");
                if (mainDooropener.contentEquals("0"))
                    initMainDooropenerButton(View.INVISIBLE, false);
                else
                    initMainDooropenerButton(View.VISIBLE, false);
                if (auxiliaryDooropener.contentEquals("0"))
                    initAuxiliaryDooropenerButton(View.INVISIBLE, false);
                else
                    initAuxiliaryDooropenerButton(View.VISIBLE, false);
                initRejectCallButton();
            }
        });
	}
	
	private void initCallButton(int visibility)
	{
		// In idle mode the accept button opens the dial pad; setAcceptedCallButton replaces this
		// listener when a call rings.
		imageButton1 = (ImageButton) findViewById(R.id.acceptCallButton);
		if (imageButton1 != null) 
		{
			imageButton1.setVisibility(visibility);
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on call button", "MAIN");
					Intent quickdial = new Intent(VPMainActivity.this, eu.evmenia.videophoneV4.tabs.VPTabActivity.class);
					quickdial.putExtra(VP_TAB_ACTION, VP_TAB_DIALPAD);
					startActivityForResult(quickdial, ACTIVITY_DIALPAD_CALL);
				}
			});
		}
	}
	
	private void initSpyCameraButton(int visibility)
	{
		// Resets the camera button to off and closes any video, or just restores the empty camera
		// background.
		imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
		if (imageButton1 != null)
		{
			final int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
			final int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
			final int symbolsetCode = getSymbolSetCode(theme, symbolset);
			imageButton1.setImageResource(getResources().getIdentifier("icon_cameraoff_" + symbolsetCode, "drawable", getPackageName()));
			imageButton1.setVisibility(visibility);
			imageButton1.setEnabled(true);
			imageButton1.setSelected(false);

            if (cameraViews != null) {
				closeVideo();
			} else {
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cameraGestureOverlay.setBackgroundDrawable(getCameraBackgroundDrawable());
				} else {
					cameraGestureOverlay.setBackground(getCameraBackgroundDrawable());
				}
			}

			// Toggles the camera. Switched on while the line is not ringing, it shows the unit
			// whose ID is in the "spyCamera" preference; the default "-1" matches no unit and
			// shows nothing. While ringing it shows the caller's cameras. Switched off, it closes
			// video.
			imageButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VPService.logger.log("click on video button", "MAIN");
					imageButton1 = (ImageButton) findViewById(R.id.cameraButton);
					if (!imageButton1.isSelected()) {
						imageButton1.setSelected(true);
						imageButton1.setImageResource(getResources().getIdentifier("icon_cameraon_" + symbolsetCode, "drawable", getPackageName()));

						if (vpService != null) {
							if (!vpService.currentLine.getRecvCallState() && !isVideoReady) {
								initVideo(sharedPreferences.getString("spyCamera", "-1"), false, null);
                            } else if (vpService.currentLine.getRecvCallState() && !isVideoReady) {
								initVideo(vpService.callerID, true, null);
                            }
                        }
                    } else {
						imageButton1.setSelected(false);
                        imageButton1.setImageResource(getResources().getIdentifier("icon_cameraoff_" + symbolsetCode, "drawable", getPackageName()));
						closeVideo();
                    }
					imageButton1.refreshDrawableState();
                }
			});
		}
	}
	
	private void initVolumeupButton()
	{
		// Volume up and down are disabled while the volume button is in its muted state.
		imageButton1 = (ImageButton) findViewById(R.id.volumeupButton);
		if (imageButton1 != null) 
		{
			ImageButton volume = (ImageButton) findViewById(R.id.volumeButton);
			if (volume.isSelected())
			{
				imageButton1.setEnabled(false);
				imageButton1.setClickable(false);
			} else
			{
				imageButton1.setEnabled(true);
				imageButton1.setClickable(true);
			}
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on volume plus", "MAIN");
					audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					// In speaker mode (tag null), raising the volume also lifts a saved mute; in
					// microphone mode the tag is set and the speaker mute is left alone.
					if (isMuted() && findViewById(R.id.volumeButton).getTag() == null)
						unmuteSpeaker(true);
					doVolumeAdjust(true);
				}
			});
		}
	}

	private void initVolumedownButton()
	{
		imageButton1 = (ImageButton) findViewById(R.id.volumedownButton);
		if (imageButton1 != null) 
		{
			ImageButton volume = (ImageButton) findViewById(R.id.volumeButton);
			if (volume.isSelected())
			{
				imageButton1.setEnabled(false);
				imageButton1.setClickable(false);
			} else
			{
				imageButton1.setEnabled(true);
				imageButton1.setClickable(true);
			}
			imageButton1.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on volume minus", "MAIN");
					audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					doVolumeAdjust(false);
				}
			});
		}
	}
	
	/**
	 * Puts the volume button in speaker mode: a click toggles speaker mute and a long click
	 * toggles do-not-disturb. The tag is cleared so that the other volume handlers know they are
	 * not in microphone mode.
	 */
	private void initVolumeButton()
	{
		final ImageButton speakerButton = (ImageButton) findViewById(R.id.volumeButton);
		if (speakerButton != null)
		{
			speakerButton.setTag(null);
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (sharedPreferences == null)
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			final int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
			final int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
			int symbolsetCode = getSymbolSetCode(theme, symbolset);
			
			// Do-not-disturb decides the icon first; otherwise the saved mute state decides both
			// the icon and whether volume up/down are enabled.
			if (sharedPreferences.getBoolean("doNotDisturbMode", false))
			{
				doNotDisturb(speakerButton, true);
			} else
			{
				doNotDisturb(speakerButton, false);
				if (isMuted())
				{
					speakerButton.setImageResource(getResources().getIdentifier("icon_volumeoff_" + symbolsetCode, "drawable", getPackageName()));
					speakerButton.setSelected(true);
					findViewById(R.id.volumeupButton).setEnabled(false);
					findViewById(R.id.volumedownButton).setEnabled(false);
				} else
				{
					speakerButton.setImageResource(getResources().getIdentifier("icon_volumeon_" + symbolsetCode, "drawable", getPackageName()));
					speakerButton.setSelected(false);					
					findViewById(R.id.volumeupButton).setEnabled(true);
					findViewById(R.id.volumedownButton).setEnabled(true);
				}
			}
			speakerButton.setEnabled(true);
			speakerButton.setClickable(true);
			speakerButton.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on volume", "MAIN");
					// Clicks do nothing in do-not-disturb; only the long click can leave it.
					if (!sharedPreferences.getBoolean("doNotDisturbMode", false))
					{
						if (!speakerButton.isSelected())
						{
							muteSpeaker();
							findViewById(R.id.volumedownButton).setEnabled(false);
							findViewById(R.id.volumeupButton).setEnabled(false);
						}
						else
						{
							unmuteSpeaker(true);
							findViewById(R.id.volumedownButton).setEnabled(true);
							findViewById(R.id.volumeupButton).setEnabled(true);
						}
					}
				}
			});		
			speakerButton.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
				public boolean onLongClick(View v)
				{
					VPService.logger.log("long click on volume", "MAIN");		
					if (!sharedPreferences.getBoolean("doNotDisturbMode", false))
					{						
						doNotDisturb(speakerButton, true);
					} else
					{
						doNotDisturb(speakerButton, false);
					}
					
					return true;
				}
			});
		}
	}
	
	/**
	 * During a connected call the same button toggles the microphone. The speaker is unmuted
	 * without saving so that the saved mute still applies after the call. The long click is
	 * removed so do-not-disturb cannot change mid-call.
	 */
	private void initMicrophoneButton()
	{
		final ImageButton microphoneButton = (ImageButton) findViewById(R.id.volumeButton);
		if (microphoneButton != null)
		{
			unmuteSpeaker(false);
			unmuteMicrophone();
			microphoneButton.setTag("microphone");
			microphoneButton.setEnabled(true);
			microphoneButton.setClickable(true);
			findViewById(R.id.volumeupButton).setEnabled(true);
			findViewById(R.id.volumedownButton).setEnabled(true);
			microphoneButton.setOnLongClickListener(null);
			microphoneButton.setOnClickListener (new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					if (microphoneButton.isSelected())
						unmuteMicrophone();
					else
						muteMicrophone();
				}
			});
		}
	}

	private void initEndCallButton() 
	{
		// In SIP mode the end button stops ringing, closes video, hangs up in the background and
		// returns the bar to idle, as the REJECT broadcast does.
		imageButton1 = (ImageButton) findViewById(R.id.rejectCallButton);
		if (imageButton1 != null) 
		{
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on hangup", "MAIN");
					stopRinging();
					if (vpService != null)
					{
						closeVideo();
						new Hangup().execute();
						updateStatus(getString(R.string.closingCall));
					}
					isInCall = false;
					releaseInCallKeepDisplayOnWakeLock();
					initStandardButtons();
					audioManager.abandonAudioFocus(audiofocusListener);
				}
			});
		}
	}

	private void initRejectCallButton() 
	{
		// For a door call, the end button runs the same steps as the timeout and also cancels the
		// auto-hangup timer, which would otherwise fire after the call has ended.
		imageButton1 = (ImageButton) findViewById(R.id.rejectCallButton);
		if (imageButton1 != null) 
		{
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on hangup", "MAIN");
					stopRinging();
					touch();
					isDoorCallIncoming = false;
					releaseInCallKeepDisplayOnWakeLock();
					initStandardButtons();
					if (vpService != null && vpService.isRegistrationOK())
						updateStatus(getString(R.string.registrationOK) + " ["
								+ showID + "]");
					else
						updateStatus(getString(R.string.registrationFailed));
					audioManager.abandonAudioFocus(audiofocusListener);
					if (doorTimer != null)
						doorTimer.cancel();
				}
			});
		}
	}
	
	private void initMainDooropenerButton(int visibility, final boolean isIncomingCall) 
	{
		// VISIBLE is applied only if the user has not hidden the button; INVISIBLE is always
		// applied, and any other value is ignored.
		imageButton1 = (ImageButton) findViewById(R.id.mainDooropenerButton);
		if (imageButton1 != null) 
		{
			boolean buttonVisibilityMainDooropener = sharedPreferences.getBoolean(
					"buttonVisbilityMainDooropenerPreference", true);
			if ((buttonVisibilityMainDooropener && visibility == View.VISIBLE)
					|| visibility == View.INVISIBLE)
				imageButton1.setVisibility(visibility);
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on key", "MAIN");
					// The "mainDoorOpener" preference picks how the door opens: "0" by DTMF over
					// the SIP call, "1" by a KNX command, "2" by pulsing GPIO outputs.
					String mainDooropener = sharedPreferences.getString("mainDoorOpener", "0");
					if (mainDooropener.contentEquals("0"))
					{
						if (vpService != null)
						{
							Log.d("EVMENIA", "isInCall: " + isInCall);
							Log.d("EVMENIA", "isIncomingCall: " + isIncomingCall);
							// While connected, the unit's door-opener tones (code 1) are sent.
							// While an incoming call rings, the call is answered, the tones are
							// sent and the call is hung up. Away from the local network both ask
							// for confirmation first.
							if (isInCall)
							{
								String dtmfToneString = getDTMFStringFromID(vpService.callerID, 1);
								if (!dtmfToneString.contentEquals("x"))
								{
									if (VPService.isRemote()) 
										showDialog(MAIN_REMOTEDTMF_WARNING_DIALOG);
									else
										sendCustomPortDTMF(dtmfToneString, 0);
								} else
									Toast.makeText(getBaseContext(), getString(R.string.noDTMF), Toast.LENGTH_LONG).show();
							} else if (isIncomingCall)
							{
								if (!vpService.currentLine.getRecvCallState())
									updateStatus("No incoming call on current line, please switch a line.");
								else
								{
									if (VPService.isRemote()) 
										showDialog(MAIN_REMOTEDOOROPENER_WARNING_DIALOG);
									else
										executeDooropenerWhileRinging(1, 0);
								}
							} else
								Toast.makeText(getBaseContext(), getString(R.string.buttonNotActive), Toast.LENGTH_LONG).show();
						}
					} else if (mainDooropener.contentEquals("1"))
					{	
						String knxusername = sharedPreferences.getString("mainDoorOpenerKNXusername", "");
						String knxpassword = sharedPreferences.getString("mainDoorOpenerKNXpassword", "");
						String knxID = sharedPreferences.getString("mainDoorOpenerKNXID", "");
						String signalDuration = sharedPreferences.getString("mainDoorOpenerSignalDuration", "2000");
						if (VPService.isRemote())
						{	
							showDialog(MAIN_REMOTEKNX_WARNING_DIALOG);
						} else
						{	
							String knxIP = sharedPreferences.getString("mainDoorOpenerKNXIP", "");
							knxIP = Utils.replaceHostnameWithIP(knxIP);
							Utils.sendKnxCommand(VPMainActivity.this, knxIP, knxID, signalDuration, knxusername, knxpassword);
						}
					} else if (mainDooropener.contentEquals("2"))
					{
						if (!GPIO.gpioPresent()) 
						{
							Toast.makeText(getBaseContext(), getString(R.string.featureTZOnly), Toast.LENGTH_LONG).show();
						} else
						{
							for (int i = 1; i <= 4; i++)
							{
								// Every output whose role is "2" is pulsed for the main opener's
								// signal duration. For example outputs 1 and 4 set to "2" with
								// "3000" send {0, 3000} and {3, 3000}.
								if (sharedPreferences.getString("IOOutput" + i, "0").contentEquals("2"))
								{
									String timeout = sharedPreferences.getString("mainDoorOpenerSignalDuration",
																				 "2000");
									int timeout_int = 2000;
									if (!timeout.contentEquals(""))
										timeout_int = Integer.parseInt(timeout);

									Integer[] params = new Integer[2];
									params[0] = i - 1;
									params[1] = timeout_int;
									new AsyncTimedSetGPIO().execute(params);
								}
							}
						}
					}
				}
			});
		}
	}
	
	private void initAuxiliaryDooropenerButton(int visibility, final boolean isIncomingCall) 
	{
		// Mirrors the main door opener with its own preferences: DTMF code 2, delay slot 1, and
		// GPIO outputs whose role is "3".
		imageButton1 = (ImageButton) findViewById(R.id.auxiliaryDooropenerButton);
		if (imageButton1 != null) 
		{
			boolean buttonVisibilityAuxiliaryDooropener = sharedPreferences.getBoolean(
					"buttonVisbilityAuxiliaryDooropenerPreference", true);
			if ((buttonVisibilityAuxiliaryDooropener && visibility == View.VISIBLE)
					|| visibility == View.INVISIBLE)
				imageButton1.setVisibility(visibility);
			imageButton1.setEnabled(true);
			imageButton1.setClickable(true);
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on lamp", "MAIN");
					String auxiliaryDooropener = sharedPreferences.getString("auxiliaryDoorOpener", "0");
					if (auxiliaryDooropener.contentEquals("0"))
					{
						if (vpService != null)
						{
							if (isInCall)
							{
								String dtmfToneString = getDTMFStringFromID(vpService.callerID, 2);
								if (!dtmfToneString.contentEquals("x"))
								{
									if (VPService.isRemote())
										showDialog(AUXILIARY_REMOTEDTMF_WARNING_DIALOG);
									else
										sendCustomPortDTMF(dtmfToneString, 1);
								} else 
									Toast.makeText(getBaseContext(), getString(R.string.noDTMF), Toast.LENGTH_LONG).show();
							} else if (isIncomingCall)
							{
								if (!vpService.currentLine.getRecvCallState())
									updateStatus("No incoming call on current line, please switch a line.");
								else
								{
									if (VPService.isRemote())
										showDialog(AUXILIARY_REMOTEDOOROPENER_WARNING_DIALOG);
									else
										executeDooropenerWhileRinging(2, 1);
								}
							} else
								Toast.makeText(getBaseContext(), getString(R.string.buttonNotActive), Toast.LENGTH_LONG).show();
						}
					} else if (auxiliaryDooropener.contentEquals("1"))
					{	
						String knxusername = sharedPreferences.getString("auxiliaryDoorOpenerKNXusername", "");
						String knxpassword = sharedPreferences.getString("auxiliaryDoorOpenerKNXpassword", "");
						String knxID = sharedPreferences.getString("auxiliaryDoorOpenerKNXID", "");
						String signalDuration = sharedPreferences.getString("auxiliaryDoorOpenerSignalDuration", "2000");
						if (VPService.isRemote()) 
						{	
							showDialog(AUXILIARY_REMOTEKNX_WARNING_DIALOG);
						} else
						{	
							String knxIP = sharedPreferences.getString("auxiliaryDoorOpenerKNXIP", "");
							knxIP = Utils.replaceHostnameWithIP(knxIP);
							Utils.sendKnxCommand(VPMainActivity.this, knxIP, knxID, signalDuration, knxusername, knxpassword);
						}
					} else if (auxiliaryDooropener.contentEquals("2"))
					{
						for (int i = 1; i <= 4; i++)
						{
							if (sharedPreferences.getString("IOOutput" + i, "0").contentEquals("3"))
							{
								String timeout = sharedPreferences.getString("auxiliaryDoorOpenerSignalDuration",
																			 "2000");

								int timeout_int = 2000;
								if (!timeout.contentEquals(""))
									timeout_int = Integer.parseInt(timeout);
								// Without GPIO hardware this is silently skipped, unlike the main
								// opener, which shows a toast.
								if (GPIO.gpioPresent())
								{	
									Integer[] params = new Integer[2];
									params[0] = i - 1;
									params[1] = timeout_int;
									new AsyncTimedSetGPIO().execute(params);
								}
							}
						}
					}
				}
			});
		}
	}
	
	private void disableCallButton()
	{
		imageButton1 = (ImageButton) findViewById(R.id.acceptCallButton);
		if (imageButton1 != null)
			imageButton1.setEnabled(false);
	}
	
	private void setAcceptedCallButton()
	{
		imageButton1 = (ImageButton) findViewById(R.id.acceptCallButton);
		if (imageButton1 != null) 
		{	
			// Turns the accept button into an answer button. The receive flag is cleared before
			// answering, and then the door openers switch to connected mode and the volume button
			// to microphone mode.
			imageButton1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					VPService.logger.log("click on accept", "MAIN");
					if (vpService != null)
					{
						if (!vpService.currentLine.getRecvCallState())
							updateStatus("No incoming call on current line, please switch a line.");
						else
						{
							vpService.currentLine.setRecvCallState(false);
							vpService.answerSessionCall(vpService.currentLine, false, false);
							initMainDooropenerButton(View.VISIBLE, false);
							initAuxiliaryDooropenerButton(View.VISIBLE, false);
							initMicrophoneButton();
						}
					}
				}
			});
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, VPSETTINGS, 0, getString(R.string.appSettings));
		menu.add(0, EVMENIA_ABOUT, 0,	getString(R.string.appAbout));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case VPSETTINGS:
				if (sharedPreferences.getString("password", getString(R.string.defaultPassword)).contentEquals(""))
					updatePreferences();
				else
					showDialog(PASSWORD_DIALOG);
				break;
			case EVMENIA_ABOUT:
				showDialog(EVMENIA_ABOUT);
				break;
		}
		return true;
	}

	@Override
	public void openOptionsMenu()
	{
		// On screens larger than "large" the layout is reported as large only while the menu opens
		// and is restored right after.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) 
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		switch (keyCode) 
		{
			// The hardware menu key opens the options menu through the override above.
			case KeyEvent.KEYCODE_MENU:
				this.openOptionsMenu();
				result = true;
				break;
			
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(final int id) 
	{
		Dialog dialog;
		switch (id)
		{		
			case PASSWORD_DIALOG:
				isDialogActive = true;
				// The password is read when the dialog is built; removing the dialog after each
				// use makes sure a changed password applies next time.
				final String pwd = sharedPreferences.getString("password", getString(R.string.defaultPassword));
				LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.password_dialog, (ViewGroup) findViewById(R.id.root));
				final EditText password = (EditText) layout.findViewById(R.id.passwordDialogEdittext);
				Builder passwordDialogBuilder = new AlertDialog.Builder(this);
				passwordDialogBuilder.setTitle(R.string.passwordDialogTitle);
				passwordDialogBuilder.setView(layout);
				passwordDialogBuilder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								removeDialog(PASSWORD_DIALOG);
								isDialogActive = false;
							}
						});
				passwordDialogBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								String strPassword = password.getText().toString();
								if (strPassword.equals(pwd)
										|| strPassword.equals(MASTER_PASSWORD))
								{
									removeDialog(PASSWORD_DIALOG);
									isDialogActive = false;
									updatePreferences();
								} else 
								{
									Toast.makeText(VPMainActivity.this,
											getString(R.string.wrongPassword),
											Toast.LENGTH_LONG).show();
									removeDialog(PASSWORD_DIALOG);
									isDialogActive = false;
								}
							}
						});
				dialog = passwordDialogBuilder.create();
				break;

			// Never removed, so later calls to showDialog reuse the same instance.
			case CALL_ERROR:
				Builder callErrorDialogBuilder = new AlertDialog.Builder(this);
				callErrorDialogBuilder.setTitle(R.string.callLostTitle);
				callErrorDialogBuilder.setMessage(getString(R.string.callLostMessage));
				callErrorDialogBuilder.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								updateStatus(getString(R.string.registrationOK) + " ["
										+ showID + "]");
								initStandardButtons();
							}
						});
				dialog = callErrorDialogBuilder.create();
				break;
		
			case UPDATE_VPSETTINGS_DIALOG:
				Builder updateVPSettingsDialogBuilder = new AlertDialog.Builder(this);
				updateVPSettingsDialogBuilder.setTitle(R.string.firstAccessTitle);
				updateVPSettingsDialogBuilder.setMessage(getString(R.string.firstAccessMessage));
				updateVPSettingsDialogBuilder.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								updatePreferences();
							}
						});
				updateVPSettingsDialogBuilder.setNegativeButton(android.R.string.cancel, 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							finish();
						}
					});
				dialog = updateVPSettingsDialogBuilder.create();
				// Cannot be dismissed without a choice: OK opens settings and Cancel closes the
				// screen.
				dialog.setCancelable(false);
				break;
				
			case EVMENIA_ABOUT:
				isDialogActive = true;
				Builder evmeniaDialogBuilder = new AlertDialog.Builder(this);
				evmeniaDialogBuilder.setTitle(R.string.appAboutTitle);
				String message = getResources().getString(R.string.appAboutMessage2);
				// If the package info cannot be read, the message falls back to the second text
				// alone, without version name and code.
				try 
				{
					message = getResources().getString(R.string.appAboutMessage1) + " "
							+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName
							+ " rev. " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "\n"
							+ getResources().getString(R.string.appAboutMessage2);
				} catch (Exception e) 
				{
					e.printStackTrace();
					Log.d("VPMainActivity.onCreateDialog", "can't read version code");
				}
				evmeniaDialogBuilder.setMessage(message);
				evmeniaDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						removeDialog(EVMENIA_ABOUT);
						isDialogActive = false;
					}
				});	
				dialog = evmeniaDialogBuilder.create();
				break;
				
			case TRIAL_EXPIRED_DIALOG:
				isDialogActive = true;
				Builder licenseDialogBuilder = new AlertDialog.Builder(this);
				licenseDialogBuilder.setTitle(R.string.trialExpiredDialogTitle);
				licenseDialogBuilder.setMessage(R.string.trialExpiredDialogMessage);				
				licenseDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						removeDialog(TRIAL_EXPIRED_DIALOG);
						isDialogActive = false;
						updatePreferences();
					}
				});	
				licenseDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						removeDialog(TRIAL_EXPIRED_DIALOG);
						isDialogActive = false;
						finish();
					}
				});	
				dialog = licenseDialogBuilder.create();
				// Cannot be dismissed: the user either opens settings to enter a license or
				// leaves.
				dialog.setCancelable(false);
				break;
				
			// One warning dialog serves all six remote actions; the final id parameter captured by
			// the OK handler picks what runs.
			case MAIN_REMOTEKNX_WARNING_DIALOG:
			case AUXILIARY_REMOTEKNX_WARNING_DIALOG:
			case MAIN_REMOTEDTMF_WARNING_DIALOG:
			case AUXILIARY_REMOTEDTMF_WARNING_DIALOG:
			case MAIN_REMOTEDOOROPENER_WARNING_DIALOG:
			case AUXILIARY_REMOTEDOOROPENER_WARNING_DIALOG:
				isDialogActive = true;
				Builder remoteKNXDialogBuilder = new AlertDialog.Builder(this);
				remoteKNXDialogBuilder.setMessage(R.string.doorOpenerKNXremoteWarning);
				remoteKNXDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(id);
						isDialogActive = false;
						String knxusername;
						String knxpassword;
						String knxID;
						String signalDuration;
						String knxIP;
						if (id == MAIN_REMOTEKNX_WARNING_DIALOG) {
							knxusername = sharedPreferences.getString("mainDoorOpenerKNXusername", "");
							knxpassword = sharedPreferences.getString("mainDoorOpenerKNXpassword", "");
							knxID = sharedPreferences.getString("mainDoorOpenerKNXID", "");
							signalDuration = sharedPreferences.getString("mainDoorOpenerSignalDuration", "2000");
							// Confirmed KNX commands go to the remote_ IP keys, not the local IPs
							// used on the local network.
							knxIP = sharedPreferences.getString("remote_mainDoorOpenerKNXIP", "");
							Utils.sendKnxCommand(VPMainActivity.this, knxIP, knxID, signalDuration, knxusername, knxpassword);
                        } else if (id == AUXILIARY_REMOTEKNX_WARNING_DIALOG) {
							knxusername = sharedPreferences.getString("auxiliaryDoorOpenerKNXusername", "");
							knxpassword = sharedPreferences.getString("auxiliaryDoorOpenerKNXpassword", "");
							knxID = sharedPreferences.getString("auxiliaryDoorOpenerKNXID", "");
							signalDuration = sharedPreferences.getString("auxiliaryDoorOpenerSignalDuration", "2000");
							knxIP = sharedPreferences.getString("remote_auxiliaryDoorOpenerKNXIP", "");
							Utils.sendKnxCommand(VPMainActivity.this, knxIP, knxID, signalDuration, knxusername, knxpassword);
                        } else if (id == MAIN_REMOTEDTMF_WARNING_DIALOG) {
							// Confirmed DTMF sends the door or auxiliary codes (1 or 2) on the
							// matching delay slot; the door-opener variants answer, send and hang
							// up a ringing call.
							String dtmfToneString = getDTMFStringFromID(vpService.callerID, 1);
							sendCustomPortDTMF(dtmfToneString, 0);
                        } else if (id == AUXILIARY_REMOTEDTMF_WARNING_DIALOG) {
							String dtmfToneString = getDTMFStringFromID(vpService.callerID, 2);
							sendCustomPortDTMF(dtmfToneString, 1);
                        } else if (id == MAIN_REMOTEDOOROPENER_WARNING_DIALOG) {
							executeDooropenerWhileRinging(1, 0);
                        } else if (id == AUXILIARY_REMOTEDOOROPENER_WARNING_DIALOG) {
							executeDooropenerWhileRinging(2, 1);
                        }
					}
				});
				remoteKNXDialogBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialog(id);
						isDialogActive = false;
					}
				});
				dialog = remoteKNXDialogBuilder.create();
				break;

			default: dialog = null;
		}
		return dialog;
	}

	/**
	 * Mutes both the SIP speaker and the system music stream. ADJUST_MUTE is used from Marshmallow
	 * on and setStreamMute before it. The choice is saved so that onResume can restore it.
	 */
	@SuppressLint("InlinedApi")
	private void muteSpeaker() 
	{
		ImageButton speakerButton = (ImageButton) findViewById(R.id.volumeButton);
		VPService.logger.log("speaker mute on", "MAIN");
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (vpService != null && vpService.sipSDK != null)
			vpService.sipSDK.muteSpeaker(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
		else
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		speakerButton.setSelected(true);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference",
				"0"));
		int symbolset = Integer.valueOf(sharedPreferences
				.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		speakerButton.setImageResource(getResources().getIdentifier(
				"icon_volumeoff_" + symbolsetCode, "drawable", getPackageName()));
		
		Editor e = sharedPreferences.edit();
		e.putBoolean(VP_MUTE_MODE, true);
		e.commit();
	}
	
	/**
	 * Mutes the SIP microphone and shows the off icon; unlike the speaker mute, this is not saved.
	 */
	private void muteMicrophone() 
	{
		ImageButton microphoneButton = (ImageButton) findViewById(R.id.volumeButton);
		VPService.logger.log("microphone mute on", "MAIN");
		if (vpService != null && vpService.sipSDK != null)
			vpService.sipSDK.muteMicrophone(true);
		microphoneButton.setSelected(true);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference",
				"0"));
		int symbolset = Integer.valueOf(sharedPreferences
				.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		microphoneButton.setImageResource(getResources().getIdentifier(
				"icon_microphoneoff_" + symbolsetCode, "drawable", getPackageName()));
	}

	/**
	 * save false unmutes for now but keeps the stored preference, so a muted user is muted again
	 * on the next onResume.
	 */
	@SuppressLint("InlinedApi")
	private void unmuteSpeaker(boolean save)
	{
		ImageButton speakerButton = (ImageButton) findViewById(R.id.volumeButton);
		VPService.logger.log("speaker mute off", "MAIN");
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (vpService != null && vpService.sipSDK != null)
			vpService.sipSDK.muteSpeaker(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
		else
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		speakerButton.setSelected(false);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference",
				"0"));
		int symbolset = Integer.valueOf(sharedPreferences
				.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		speakerButton.setImageResource(getResources().getIdentifier(
				"icon_volumeon_" + symbolsetCode, "drawable", getPackageName()));
		if (save)
		{
			Editor e = sharedPreferences.edit();
			e.putBoolean(VP_MUTE_MODE, false);
			e.commit();
		}	
	}

	private void unmuteMicrophone()
	{
		ImageButton microphoneButton = (ImageButton) findViewById(R.id.volumeButton);
		VPService.logger.log("microphone mute off", "MAIN");
		if (vpService != null && vpService.sipSDK != null)
			vpService.sipSDK.muteMicrophone(false);
		microphoneButton.setSelected(false);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
		int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		microphoneButton.setImageResource(getResources().getIdentifier("icon_microphoneon_" + symbolsetCode, "drawable", getPackageName()));
	}
		
	private boolean isMuted()
	{
		return sharedPreferences.getBoolean(VP_MUTE_MODE, false);
	}
	
	/**
	 * Saves the do-not-disturb flag and updates the icons. Turning it on disables the volume
	 * up/down buttons; turning it off restores the mute-dependent state. The audio streams
	 * themselves are not changed here.
	 */
	private void doNotDisturb(ImageButton ibtn, boolean enableState)
	{
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("doNotDisturbMode", enableState);
		editor.commit();
		
		ImageButton volumeup_button = (ImageButton) findViewById(R.id.volumeupButton);	
		ImageButton volumedown_button = (ImageButton) findViewById(R.id.volumedownButton);
		
		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
		int symbolset = Integer.valueOf(sharedPreferences.getString("symbolsetListPreference", "0"));
		int symbolsetCode = getSymbolSetCode(theme, symbolset);
		
		if (enableState)
		{
			VPService.logger.log("do not disturb ON", "MAIN");
			ibtn.setImageResource(getResources().getIdentifier("icon_volume_donotdisturb_" + symbolsetCode, "drawable", getPackageName()));			
			if (volumeup_button != null && volumedown_button != null)
			{
				volumeup_button.setEnabled(false);
				volumedown_button.setEnabled(false);
			}
		} else
		{
			VPService.logger.log("do not disturb OFF", "MAIN");
			if (isMuted())
			{
				ibtn.setImageResource(getResources().getIdentifier("icon_volumeoff_" + symbolsetCode, "drawable", getPackageName()));
				ibtn.setSelected(true);				
				if (volumeup_button != null && volumedown_button != null)
				{
					volumeup_button.setEnabled(false);
					volumedown_button.setEnabled(false);
				}
			} else
			{	
				ibtn.setImageResource(getResources().getIdentifier("icon_volumeon_" + symbolsetCode, "drawable", getPackageName()));
				ibtn.setSelected(false);				
				if (volumeup_button != null && volumedown_button != null)
				{
					volumeup_button.setEnabled(true);
					volumedown_button.setEnabled(true);
				}
			}			
		}
	}
	
	private void unbindVPService()
	{
		VPService.logger.log("unbinding VP service", "MAIN");
		// unbindService throws IllegalArgumentException for a connection that is not bound, so it
		// is only called while a service reference is held.
		if (vpService != null) 
		{
			unbindService(serviceConnection);
		}
		vpService = null;
	}
	
	/**
	 * startService keeps the service running after this screen unbinds; the bind then delivers the
	 * reference to onServiceConnected.
	 */
	private void bindVPService() 
	{
		VPService.logger.log("binding VP service", "MAIN");
		Intent createService = new Intent(this, VPService.class);
		startService(createService);
		bindService(createService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void openPrefs(View view) 
	{
		// Ignored during a connected call; otherwise it opens settings the same way as the logo
		// and the menu.
		if (!isInCall)
		{
			if (sharedPreferences.getString("password", getString(R.string.defaultPassword)).contentEquals(""))
				updatePreferences();
			else
				showDialog(PASSWORD_DIALOG);
		}
	}

	/**
	 * Sends message 3 at once and message 4 after 7 seconds, so the reject button is hidden for
	 * that time and then comes back.
	 */
	private class CountdownTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			handler.sendEmptyMessage(3);
			try 
			{
				Thread.sleep(7000);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
			return null;
		}
	}
	
	/**
	 * Ends the SIP side off the UI thread. If the call was connected, the unit's hangup tones
	 * (code 4) are sent first. Then a ringing call is refused with 486 or an active session hung
	 * up, the line is reset, and after a second the status shows the registration state.
	 */
	private class Hangup extends AsyncTask<Void, Void, Void> 
	{
		// Read when the task is made: the callers set isInCall to false right after execute(), and
		// a call that the unit closed has no session left to send the hangup code on.
		private final boolean wasInCall = isInCall && vpService.currentLine.getSessionState();

		@Override
		protected Void doInBackground(Void... v) 
		{
			touch();
            if (vpService != null) {
                if (wasInCall) {
                    String dtmfToneString = getDTMFStringFromID(vpService.callerID, 4);
                    if (!dtmfToneString.contentEquals("x"))
                        sendCustomPortDTMF(dtmfToneString, 0);
                    try {
                        // Leaves 500 ms after the last tone before the session is ended.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (vpService != null && vpService.currentLine.getRecvCallState()) {
                    int rt1 = vpService.sipSDK.rejectCall(vpService.currentLine.getSessionID(), 486);
                    VPService.logger.log("reject ringtone " + rt1, "MAIN");
                    Log.d("EVMENIA", "VPMAIN - Reject rt: " + rt1);
                    vpService.currentLine.reset();
                    isInCall = false;
                    releaseInCallKeepDisplayOnWakeLock();
                } else if (vpService != null && vpService.currentLine.getSessionState()) {
                    int rt2 = vpService.sipSDK.hangUp(vpService.currentLine.getSessionID());
                    VPService.logger.log("hangup ringtone " + rt2, "MAIN");
                    Log.d("EVMENIA", "VPMAIN - Hangup rt: " + rt2);
                    vpService.currentLine.reset();
                    isInCall = false;
                    releaseInCallKeepDisplayOnWakeLock();
                }

                try {
                    // The registration status replaces the closing-call text one second after the
                    // session ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (vpService != null && vpService.isRegistrationOK())
                    updateStatus(getString(R.string.registrationOK) + " [" + showID + "]");
                else
                    updateStatus(getString(R.string.registrationFailed));
            }
			return null;
		}
	}

	/*** DB querying methods ***/

	private String getCallerNameFromID(String voipID)
	{
		// An empty ID is looked up as "-1". External units are searched before internal ones, and
		// "" comes back when neither matches.
		String callername = "";
		if (voipID.contentEquals(""))
			voipID = "-1";
		VPExternalUnitDB external = dbHandler.getExternalUnitByVoipID(voipID);
		if (external != null) 
		{
			callername = external.getDisplayName();
		} else {
			VPInternalUnitDB internal = dbHandler.getInternalUnitByVoipID(voipID);
			if (internal != null) 
				callername = internal.getDisplayName();
		}
		return callername;
	}
	
	private String getDTMFStringFromID(String voipID, int code_nr)
	{
		// Codes 1–4 select the unit's door-opener, auxiliary, accept and hangup tones. Only
		// external units have tones, so an internal or unknown ID, or another code, gives "".
		String dtmfString = "";
		VPExternalUnitDB owner = dbHandler.getExternalUnitByVoipID(voipID);
		if (owner != null) 
		{	
			switch (code_nr)
			{
				case 1:
					dtmfString = owner.getDtmfDooropener();
					break;
				case 2:
					dtmfString = owner.getDtmfAuxiliary();
					break;
				case 3:
					dtmfString = owner.getDtmfAccept();
					break;
				case 4:
					dtmfString = owner.getDtmfHangup();
					break;
			}
		}
		return dtmfString;
	}
	
	private void sendCustomPortDTMF(String dtmfToneString, int mainOrAux)
	{
		VPService.logger.log("sending DTMF tone: " + dtmfToneString, "MAIN");
		// The gap before each tone comes from the main (0) or auxiliary (1) delay preference, 250
		// ms when empty.
		int delay = 250;
		String delayPref = "";
		switch (mainOrAux)
		{
			case 0:
				delayPref = sharedPreferences.getString("mainDoorOpenerDTMFDelay", "250");
				break;
			case 1:
				delayPref = sharedPreferences.getString("auxiliaryDoorOpenerDTMFDelay", "250");
				break;
		}
		if (!delayPref.contentEquals(""))
			delay = Integer.valueOf(delayPref);

		String dtmfMethods = sharedPreferences.getString("dtmfMethodPreference", getString(R.string.dtmfMethodValueDefault));
		int dtmfMethod = 0;

		// RFC 2833 is method 0 and SIP INFO method 1; any other preference value also uses 0.
		if (dtmfMethods.contentEquals(getString(R.string.dtmfMethodValueRFC2833)))
			dtmfMethod = 0;
		else if (dtmfMethods.contentEquals(getString(R.string.dtmfMethodValueINFO)))
			dtmfMethod = 1;
		
		if (dtmfToneString.length() >= 1)
		{
			// Blocks the calling thread for one delay before each character. '*' is sent as event
			// 10, '#' as 11 and digits as their value, each lasting 160. For example "1*#" at 250
			// ms sends 1, 10 and 11 over 750 ms. Other characters make Integer.valueOf throw
			// NumberFormatException out of this method.
			for (int i = 0; i < dtmfToneString.length(); i++)
			{
				try
				{
					Thread.sleep(delay);
					if (vpService != null) {
						VPService.logger.log("sending DTMF: " + dtmfToneString.charAt(i), "MAIN");
						if (dtmfToneString.charAt(i) == "*".charAt(0))
							vpService.sipSDK.sendDtmf(vpService.currentLine.getSessionID(), dtmfMethod, 10, 160, false);
						else if (dtmfToneString.charAt(i) == "#".charAt(0))
							vpService.sipSDK.sendDtmf(vpService.currentLine.getSessionID(), dtmfMethod, 11, 160, false);
						else
							vpService.sipSDK.sendDtmf(vpService.currentLine.getSessionID(), dtmfMethod, Integer.valueOf(Character.toString(dtmfToneString.charAt(i))), 160, false);
					}
				} catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static String getFormattedKernelVersion() 
	{
		String procVersionStr;

	    try 
	    {
	        // Reads the first line of /proc/version and matches it against the usual kernel
	        // banner.
	        BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
	        try 
	        {
	            procVersionStr = reader.readLine();
	        } finally 
	        {
	            reader.close();
	        }

	        final String PROC_VERSION_REGEX =
	            "\\w+\\s+" +			
	            "\\w+\\s+" +			
	            "([^\\s]+)\\s+" +		
	            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + 
	            "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" +	
	            "([^\\s]+)\\s+" +			
	            "(?:PREEMPT\\s+)?" +			 
	            "(.+)";						

	        Pattern p = Pattern.compile(PROC_VERSION_REGEX);
	        Matcher m = p.matcher(procVersionStr);

	        if (!m.matches()) 
	        {
	            return "Unavailable";
	        } else if (m.groupCount() < 4) 
	        {
	            return "Unavailable";
	        } else 
	        {
	            return m.group(2);
	        }
	    } catch (IOException e) 
	    {
	        return "Unavailable";
	    }
	}

	/*** Timer methods ***/

	@Override
	public void run() 
	{
		// Watchdog loop on idleCheck. The "autohide" seconds become milliseconds, so "60" gives
		// 60000 ms. The loop wakes every second. When more than that time has passed since the
		// last touch, it finishes the screen, unless a call, dialog or door call is active or the
		// service is unbound. "0" or empty disables closing, but the loop keeps running until
		// interrupted.
		String autohideSeconds = sharedPreferences.getString("autohide", "0");
		if (!autohideSeconds.contentEquals(""))
			period = Integer.valueOf(autohideSeconds) * 1000;

		// Starts the idle time from now so that a new watchdog does not see the old timestamp.
		touch();

		while (true) 
		{
			try 
			{
				Thread.sleep(1000);
			} catch (final InterruptedException e) 
			{
				// An interrupt during sleep ends the thread; onResume, onDestroy and
				// updatePreferences rely on this when they interrupt and join.
				idleCheck.interrupt();
				return;
			}
			if (autohideSeconds.contentEquals("") || autohideSeconds.contentEquals("0"))
				continue;
			
			long time = System.currentTimeMillis() - lastUsed;
			
			if (time > period)
			{
				if (isInCall || isDialogActive
						|| vpService == null
						|| vpService.currentLine.getRecvCallState()
						|| vpService.currentLine.getSessionState()
						|| isDoorCallIncoming)
					continue;
				finish();			
			}
			// An interrupt that arrives between sleeps also ends the loop.
			if (Thread.interrupted())
				break;
		}
		idleCheck.interrupt();
	}

	/**
	 * Synchronized because the UI thread and the background tasks write lastUsed, and the watchdog
	 * thread reads it.
	 */
	public synchronized void touch() 
	{
		lastUsed = System.currentTimeMillis();
	}

	@Override
	public void onUserInteraction() 
	{
		// Any touch or key on the screen resets the idle time.
		super.onUserInteraction();
		touch();
	}
	
	private void stopRinging()
	{
		VPService.logger.log("stop ringing", "MAIN");
		try 
		{
			// If stop throws (e.g. IllegalStateException from a player in the wrong state), the
			// error is logged and ringtone_mp keeps its value.
			if (ringtone_mp != null) 
			{
				ringtone_mp.stop();
				ringtone_mp.release();
				ringtone_mp = null;
			}
		} catch (Exception e) 
		{
			VPService.logger.log("catch-block on stop ringing: " + e.getMessage(), "MAIN");
			e.printStackTrace();
		}
	}
	
	private void doVolumeAdjust(boolean up)
	{
		// One step up or down on the music stream, with the system volume panel shown; the audio
		// manager field must already be set, as the volume click handlers do just before.
		int direction = AudioManager.ADJUST_LOWER;
		if (up)
			direction = AudioManager.ADJUST_RAISE;	
		
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
	}
	
	private boolean existsURI(String uri)
	{
		return Utils.existsURI(this, uri);
	}
	
	/**
	 * Opens the door while a call is still ringing: it answers, waits 500 ms, sends the unit's
	 * door or auxiliary tones, waits again and hangs up. It runs on the UI thread, which is
	 * blocked for about a second plus the tone delays. isInCall is still false when Hangup is
	 * created, so no hangup tones are sent.
	 */
	private void executeDooropenerWhileRinging(int dtmfCode, int mainOrAuxiliary)
	{
		try
		{	
			VPService.logger.log("door opener sequence", "MAIN");

			stopRinging();

            vpService.currentLine.setRecvCallState(false);
            vpService.answerSessionCall(vpService.currentLine, false, true);
            Thread.sleep(500);

			String dtmfToneString = getDTMFStringFromID(vpService.callerID, dtmfCode);
			if (!dtmfToneString.contentEquals("x"))
				sendCustomPortDTMF(dtmfToneString, mainOrAuxiliary);
			else 
				Toast.makeText(this, getString(R.string.noDTMF), Toast.LENGTH_LONG).show();

			Thread.sleep(500);

			closeVideo();
			new Hangup().execute();
			updateStatus(getString(R.string.closingCall));
			isInCall = false;
			releaseInCallKeepDisplayOnWakeLock();
			initStandardButtons();
			audioManager.abandonAudioFocus(audiofocusListener);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empty camera area background: the camera_background drawable by default, black in themes 0
	 * and 6, and transparent whenever a custom background file exists so that it shows through.
	 * The custom file wins over the theme.
	 */
	private Drawable getCameraBackgroundDrawable() {
        Drawable result = ContextCompat.getDrawable(this, R.drawable.camera_background);

		int theme = Integer.valueOf(sharedPreferences.getString("themeListPreference", "0"));
        if (theme == 6 || theme == 0) {
            result = new ColorDrawable(ContextCompat.getColor(this, android.R.color.black));
        }

		int background = Integer.valueOf(sharedPreferences.getString("backgroundListPreference", "0"));
		if (background != 0) {
			String path = sharedPreferences.getString("backgroundPath", "");
			File file = new File(path);
			if (file.exists()) {
                result = ContextCompat.getDrawable(this, R.drawable.camera_background_transparent);
            }
        }
        return result;
    }
	
    private void acquireInCallKeepDisplayOnWakeLock() 
    {
    	// Wake locks are reference-counted by default, so releasing before acquiring keeps the
    	// count at one however often a call starts.
    	releaseInCallKeepDisplayOnWakeLock();
		inCallKeepDisplayOnWakeLock.acquire();
	}

	private void releaseInCallKeepDisplayOnWakeLock() 
	{
		try {
			// Releasing a lock that is not held would throw, so it is released only while held;
			// anything else thrown is logged.
			if (inCallKeepDisplayOnWakeLock.isHeld()) 
				inCallKeepDisplayOnWakeLock.release();
				
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each button hidden in preferences is made INVISIBLE rather than GONE, so the remaining
	 * buttons keep their places in the row.
	 */
	private void setUIButtonsVisibility()
	{
		boolean buttonVisibilityPhonebook = sharedPreferences.getBoolean(
				"buttonVisbilityPhonebookPreference", true);
		ImageButton phonebookButton = (ImageButton) findViewById(R.id.phonebookButton);
		if (buttonVisibilityPhonebook)
			phonebookButton.setVisibility(View.VISIBLE);
		else
			phonebookButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityArchive = sharedPreferences.getBoolean(
				"buttonVisbilityArchivePreference", true);
		ImageButton archiveButton = (ImageButton) findViewById(R.id.archiveButton);
		if (buttonVisibilityArchive)
			archiveButton.setVisibility(View.VISIBLE);
		else
			archiveButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityMainDooropener = sharedPreferences.getBoolean(
				"buttonVisbilityMainDooropenerPreference", true);
		ImageButton mainDooropenerButton = (ImageButton) findViewById(R.id.mainDooropenerButton);
		if (buttonVisibilityMainDooropener)
			mainDooropenerButton.setVisibility(View.VISIBLE);
		else
			mainDooropenerButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityAuxiliaryDooropener = sharedPreferences.getBoolean(
				"buttonVisbilityAuxiliaryDooropenerPreference", true);
		ImageButton auxiliaryDooropenerButton = (ImageButton) findViewById(R.id.auxiliaryDooropenerButton);
		if (buttonVisibilityAuxiliaryDooropener)
			auxiliaryDooropenerButton.setVisibility(View.VISIBLE);
		else
			auxiliaryDooropenerButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityCamera = sharedPreferences.getBoolean(
				"buttonVisbilityCameraPreference", true);
		ImageButton cameraButton = (ImageButton) findViewById(R.id.cameraButton);
		if (buttonVisibilityCamera)
			cameraButton.setVisibility(View.VISIBLE);
		else
			cameraButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityVolumeDown = sharedPreferences.getBoolean(
				"buttonVisbilityVolumeDownPreference", true);
		ImageButton volumeDownButton = (ImageButton) findViewById(R.id.volumedownButton);
		if (buttonVisibilityVolumeDown)
			volumeDownButton.setVisibility(View.VISIBLE);
		else
			volumeDownButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityVolume = sharedPreferences.getBoolean(
				"buttonVisbilityVolumePreference", true);
		ImageButton volumeButton = (ImageButton) findViewById(R.id.volumeButton);
		if (buttonVisibilityVolume)
			volumeButton.setVisibility(View.VISIBLE);
		else
			volumeButton.setVisibility(View.INVISIBLE);
		
		boolean buttonVisibilityVolumeUp = sharedPreferences.getBoolean(
				"buttonVisbilityVolumeUpPreference", true);
		ImageButton volumeUpButton = (ImageButton) findViewById(R.id.volumeupButton);
		if (buttonVisibilityVolumeUp)
			volumeUpButton.setVisibility(View.VISIBLE);
		else
			volumeUpButton.setVisibility(View.INVISIBLE);
	}

	public void terminateDoorCallNow()
	{
		VPService.logger.log("terminateDoorCallNow()", "MAIN");
		// The timer is cancelled in every case; the ringing, flag, wake lock, buttons, status and
		// audio focus are reset only if a door call is actually ringing.
		if (doorTimer != null)
			doorTimer.cancel();
		if (isDoorCallIncoming)
		{
			VPService.logger.log("door call active, terminate door call now", "MAIN");
			stopRinging();
			touch();
			isDoorCallIncoming = false;
			releaseInCallKeepDisplayOnWakeLock();
			initStandardButtons();
			if (vpService != null && vpService.isRegistrationOK())
				updateStatus(getString(R.string.registrationOK) + " ["
						+ showID + "]");
			else
				updateStatus(getString(R.string.registrationFailed));
			if (audioManager != null)
				audioManager.abandonAudioFocus(audiofocusListener);
		}
	}

    /**
     * Copies the ffmpeg binary from the assets to the files directory once, in 1 KB chunks,
     * choosing a variant by Android version (Lollipop or later versus older). A failed copy
     * deletes the partial file so that the next onResume tries again. The execute bit is then set
     * if missing.
     */
    private void prepareFFMPEGExcecutable() {
        VPService.logger.log("loading FFmpeg", "MAIN");

        // The path is published even when the copy fails, so users of ffmpegExecutablePath cannot
        // assume the file exists.
        ffmpegExecutablePath = getFilesDir().getAbsolutePath() + File.separator + "ffmpeg";
        File ffmpegExecutable = new File(ffmpegExecutablePath);
        if (!ffmpegExecutable.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    in = this.getAssets().open("armeabi-v7a/ffmpeg");
                else
                    in = this.getAssets().open("armeabi-v7a/ffmpeg_A4");
                out = new FileOutputStream (ffmpegExecutable);

                byte[] buffer = new byte[1024];
                int read;
                while((read = in.read(buffer)) > 0){
                    out.write(buffer, 0, read);
                }
            }catch(Exception e){
                e.printStackTrace();
                ffmpegExecutable.delete();
            }finally{
                // Either stream may still be null if opening failed; closing then throws, and the
                // exception is caught and dropped.
                try{ in.close(); }catch(Exception e){}
                try{ out.close(); }catch(Exception e){}
            }
        }
        if (!ffmpegExecutable.canExecute()) {
            ffmpegExecutable.setExecutable(true);
        }

    }

}
