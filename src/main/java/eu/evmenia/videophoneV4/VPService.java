/*
 * Runs the app's long-lived Android service that owns the PortSIP SDK instance, registers one SIP
 * account, tracks a single call line and reports to the screens through in-process broadcasts.
 * Setup goes initializePortSIP, initializeLocalProfile, prepareRegistration, then goOnline. The
 * SDK answers through the OnPortSIPEvent callbacks: registration results update isRegistered, the
 * foreground notification and a delayed reconnect, while call events update currentLine and
 * callerID/callerName. refresh tears everything down with goOffline and reruns setup. When GPIO is
 * present, a timer polls four digital inputs and opens the main activity for door calls; on
 * Android Q and later, a background incoming call raises a ringing notification that may be
 * archived as a missed call when the call closes.
 */
package eu.evmenia.videophoneV4;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import eu.evmenia.videophoneV4.archiving.MissedCallsManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;
import eu.evmenia.videophoneV4.logging.Logger;
import eu.evmenia.videophoneV4.tabs.VPTabActivity;

import java.net.InetAddress;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only the registration and invite callbacks carry logic; the other OnPortSIPEvent methods are
 * left empty, so those SDK events are dropped.
 */
public class VPService extends Service implements OnPortSIPEvent {
    
  /**
   * Extra key under which sendResult stores its status text, such as "ONLINE", "OFFLINE",
   * "HANGUP", "REJECT", a failure text or a caller label.
   */
  public static final String EVMENIA_MESSAGE = "eu.evmenia.videophone.EVMENIA_MSG";
  /**
   * Action of every status broadcast; it is sent through LocalBroadcastManager, so only receivers
   * in this process get it.
   */
  public static final String EVMENIA_RESULT = "eu.evmenia.videophone.REQUEST_PROCESSED";
  /**
   * Poll period in milliseconds of the digital-input check scheduled in onCreate.
   */
  public static final int DIO_TIMER = 250;
  
  private static final String SIP_TIMER = "SIP-Registration-Check";
  private static final String DIGITALINPUT_CHECK_TIMER = "Input-Status-Check";
  private static final String DIGITALINPUT_CALL_TIMER = "Input-Call";
  
  /**
   * Extra keys stored on the incoming-call notification so removeIncomingCallNotification can read
   * back who called when it logs a missed call.
   */
  private static final String INCOMING_CALL_NOTIFICATION_EXTRA_NAME = "name";
  private static final String INCOMING_CALL_NOTIFICATION_EXTRA_ID = "id";
  
  /**
   * String resource IDs reused as notification IDs; being two different resources they differ, so
   * the status notification and the incoming-call notification never replace each other.
   */
  private static final int NOTIFICATION_STOP              = R.string.VOIPstopped;
  private static final int INCOMING_CALL_NOTIFICATION_ID = R.string.incomingCall;
  
  /**
   * Payload type for RTP keep-alive packets, which are enabled only in remote mode; 126 lies in
   * the dynamic RTP payload range.
   */
  public static final int RTP_KEEPALIVE_PAYLOAD_TYPE = 126;
  public static final int RTP_KEEPALIVE_TRANSMIT_TIME = 15000;
  public static final int KEEPALIVE_TIME = 30;
  
  /**
   * Shared by the whole process and created once in onCreate; a service recreated in the same
   * process reuses the running logger instead of starting a second logging thread.
   */
  public static Logger logger = null;
  /**
   * Static so isLocal and isRemote can be asked without a service instance; it starts as LOCAL and
   * changes only in refresh.
   */
  private static Utils.ConnectionType connectionType = Utils.ConnectionType.LOCAL;
  
  private SharedPreferences preferences = null;
  
  public PortSipSdk sipSDK = null;
  
  private String licenseKey="YOUR_PORTSIP_LICENSE_KEY";
  private String logPath = null;
  
  /**
   * Filled in onInviteIncoming from the SIP caller URI and display name, then read by
   * onInviteConnected to build the label sent to the UI.
   */
  public String callerID = "";
  public String callerName = "";
  
  /**
   * Set by onRegisterSuccess, cleared by onRegisterFailure and closePortSIPProfile; onStartCommand
   * and isRegistrationOK report it.
   */
  private boolean isRegistered = false;
  
  /**
   * The only call line; every call callback works on this one object, and onInviteIncoming refuses
   * calls while it is null.
   */
  public Line currentLine = null;
  /**
   * Result of the last prepareRegistration; registration starts only when it is 0.
   */
  private int prepareRegistrationResult = -1;
  
  private Timer sipTimer = null;
  private Timer digitalInputCheckTimer = null;
  /**
   * Holds the pending delayed door-call launch; cancelling it drops a launch that has not fired
   * yet.
   */
  private Timer digitalInputCallTimer = null;
  
  /**
   * Set when username, server or password is empty; the service then stops itself instead of
   * registering.
   */
  public boolean firstAccess = false;
  public boolean renewSIP = false;

  //------------------------------------------------------------------------------------------------------------------------------------
  // Service implementation:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  public class LocalBinder extends Binder {
    
    /**
     * Lets a client bound through onBind reach this running instance directly, which works only
     * within the same process.
     */
    VPService getService() {
      return VPService.this;
    }
    
  }

  private final IBinder binder = new LocalBinder();
  private LocalBroadcastManager broadcaster = null;
  private NetworkStateBroadcastReceiver networkStateBroadcastReceiver = null;
  
  /**
   * Created when the service object is built, so it posts to the main thread; it is used only for
   * the delayed reconnect.
   */
  private Handler handler = new Handler();
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    if (logger == null) {
      logger = new Logger(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
      new Thread(logger).start();
    }
    logger.log("starting background service", "SIP");
    logger.log("logging started", "MAIN");
    
    Log.d("EVMENIA", "SERVICE - onCreate");
    
    Utils.setDefaultSettingsForDevice(this);
    
    preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    
    //Starting UncaughtExceptionHandler
    Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
    
    //Initialize GPIO driver
    GPIO.init(this);
    
    //Setup timer for checking Digital inputs
    if (GPIO.gpioPresent()) {
      // Polling starts at once (delay 0) and repeats every DIO_TIMER ms on the timer's own thread,
      // not on the main thread.
      digitalInputCheckTimer = new Timer(DIGITALINPUT_CHECK_TIMER);
      digitalInputCheckTimer.schedule(checkDigitalInput, 0, DIO_TIMER);
      // Created up front so onDestroy and the poll task can cancel it; each door call then
      // replaces it with a fresh Timer, because a cancelled Timer cannot schedule again.
      digitalInputCallTimer = new Timer(DIGITALINPUT_CALL_TIMER);
    }
    
    //Setup receiver for network connect/disconnect
    networkStateBroadcastReceiver = new NetworkStateBroadcastReceiver(this, this);
    // Registered here and unregistered in onDestroy; the pair must stay balanced, since
    // unregistering a receiver that is not registered throws.
    this.registerReceiver(networkStateBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    
    //Setup broadcast mechanism
    broadcaster = LocalBroadcastManager.getInstance(this);
    
    //Initialize first line
    currentLine = new Line(0);
    
    SelfRestartAlarm.setup(this);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Removed first so a reconnect queued by onRegisterFailure cannot rebuild the SIP stack after
    // teardown has begun.
    handler.removeCallbacks(reconnect);
    
    logger.log("stopping background service", "SIP");
    Log.d("EVMENIA", "SERVICE - onDestroy");
    if (sipTimer != null) {
      sipTimer.cancel();
      sipTimer = null;
    }
    if (digitalInputCheckTimer != null) {
      digitalInputCheckTimer.cancel();
      digitalInputCheckTimer.purge();
    }
    if (digitalInputCallTimer != null) {
      digitalInputCallTimer.cancel();
      digitalInputCallTimer.purge();
    }
    // Ends any ringing or active call and releases the SDK before the service goes away.
    goOffline();
    this.unregisterReceiver(networkStateBroadcastReceiver);
    
  }

  @Override  
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("EVMENIA", "SERVICE - onStartCommand");
    // Status is re-broadcast on every start command except while an incoming call is ringing.
    if (!currentLine.getRecvCallState()) {
      if (isRegistered)
        sendResult("ONLINE");
      else
        sendResult("OFFLINE");
    }
    // START_STICKY makes Android recreate the service after killing it and call this method again
    // with a null intent, which this method never reads.
    return Service.START_STICKY;   
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
  
  //------------------------------------------------------------------------------------------------------------------------------------
  // State functions:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  public void initializePortSIP() {
    logger.log("initializing PortSIP: SIP-SDK " + sipSDK, "SIP");
    logger.log("initializing PortSIP: is registered " + isRegistered, "SIP");
    
    Log.d("EVMENIA", "SERVICE - initializePortSIP - mSipSdk: " + sipSDK);
    Log.d("EVMENIA", "SERVICE - initializePortSIP - isRegistered: " + isRegistered);
    
    // The SDK is built once and kept; closePortSIPProfile nulls it, so the next call after a
    // teardown creates a new one and re-attaches this service as its listener.
    if (sipSDK == null) {
      
      sipSDK = new PortSipSdk();
      sipSDK.setOnPortSIPEvent(this);
      
    }
    
    initializeLocalProfile();
    
  }
  
  public void initializeLocalProfile() {
   
    // preferences is normally set in onCreate; this check covers a call that arrives before that.
    if (preferences == null)
      preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    
    logger.log("initializeLocalProfile()", "SIP");
    
    // Mute is applied only when the setting is on; this method never unmutes.
    if (preferences.getBoolean(VPMainActivity.VP_MUTE_MODE, false)) { //Mute mode turned on, lets mute SIP sdk speaker and microphone
      logger.log("setting sipSDK on mute", "SIP");
      sipSDK.muteSpeaker(true);
      sipSDK.muteMicrophone(true);
    }
    
    // Local mode values; a remote connection replaces server and port below but keeps username and
    // password.
    String server = Utils.parseLocalVoipAddress(preferences.getString("voipIP", "")); // proxy & registrar
    String username = preferences.getString("voipUsername", "");
    String password = preferences.getString("voipPassword", "");
    String port = preferences.getString("voipPort", "5060");    
    
    int remoteRTPmin = -1;
    int remoteRTPmax = -1;
    
    //Check if remote
    if (isRemote()) {
      
      logger.log("initializeLocalProfile() remote", "SIP");
      
      // Remote mode uses the stored server value as given, without parseLocalVoipAddress.
      server = preferences.getString("remote_voipIP", "");
      port = preferences.getString("remote_voipPort", "5060");
      
      // A non-numeric range sets both bounds to -1, and prepareRegistration still passes them to
      // setRtpPortRange.
      try {
        remoteRTPmin = Integer.valueOf(preferences.getString("remote_rtpPortMin", "10000"));
        remoteRTPmax = Integer.valueOf(preferences.getString("remote_rtpPortMax", "20000"));
      } catch (Exception e) {
        logger.log("error parsing min/max RTP port", "SIP");
        remoteRTPmin = -1;
        remoteRTPmax = -1;
        e.printStackTrace();
      }
      
    }
    
    //Check if user configured yet
    if (username.length() == 0 || server.length() == 0 || password.length() == 0) {
      
      // Any of the three being empty counts as not yet configured; no registration is attempted
      // and the service stops.
      logger.log("first access detected", "SIP");
      firstAccess = true;
      stopSelf();
      
    } else {
      
      //Try to resolve in case DynDNS service in use
      try {
        // Turns a host name, for example one kept current by a dynamic DNS service, into an IP
        // address string; a literal IP is returned without a lookup, and if resolution throws, the
        // configured name is passed on unchanged.
        InetAddress address = InetAddress.getByName(server);
        String hostAddress = address.getHostAddress();
        logger.log("possible dynDNS resolve: " + server + " => " + hostAddress, "SIP");
        server = hostAddress;
      } catch (Exception e) {
        e.printStackTrace();
      }
  
      firstAccess = false;
      // A 0 result means every setup step succeeded; any other value was already broadcast as
      // OFFLINE or, for a rejected license key, returned as -1 without a broadcast.
      prepareRegistrationResult = prepareRegistration(username, server, password, port, remoteRTPmin, remoteRTPmax);
      if (prepareRegistrationResult == 0) //Registration successfully prepared
        goOnline();

    }
    
  }
  
  /**
   * Creates the call manager, initializes the SDK, sets the license key and the user, then
   * configures codecs, audio processing, keep-alive and, in remote mode, RTP keep-alive and the
   * port range. Each step runs only if the previous one returned 0, and the first failing SDK code
   * is returned. A toast is shown only while the main activity is running.
   */
  private int prepareRegistration(final String username, final String SIPServer, 
      final String SIPPassword, final String SIPPort, final int remoteRTPmin, final int remoteRTPmax) {
    
    int rt;
    final String localIP = "0.0.0.0";
    Random r = new Random();
    // nextInt(4940) yields 0..4939, so the local SIP port is 5060..9999, picked anew on each
    // preparation.
    int userPort = r.nextInt(4940) + 5060;
    
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    
    // Initialize SDK with some parameters
    Environment.getExternalStorageDirectory();
    // The log directory is the external storage root plus a trailing slash, handed to initialize
    // below.
    logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + '/';
    
    // Created before initialize and deleted again in closePortSIPProfile.
    sipSDK.CreateCallManager(getBaseContext());
    
    rt = sipSDK
            .initialize(0, -1, logPath, 1,
                    getString(R.string.app_name), 0, 0);
    
    
    if (rt != 0) {
      
      if (VPMainActivity.isRunning) {
        logger.log("PortSIP init error: " + rt, "SIP");
        Toast.makeText(VPMainActivity.context, "portSIP Init Error", Toast.LENGTH_LONG).show();
      }
        
      sendResult("OFFLINE");
      
    } else {
      // Only two result codes are acted on: the trial code continues with a toast, the rejected
      // code aborts with -1 before setUser.
      int nSetKeyRet = sipSDK.setLicenseKey(licenseKey);
      logger.log("set key ret: " + nSetKeyRet, "SIP");
      Log.d("EVMENIA", "nSetKeyRet: " + nSetKeyRet);
      
      if (nSetKeyRet == -60087) { //Trial license key
        
        if (VPMainActivity.isRunning) {
          logger.log("PortSIP trial", "SIP");
          Toast.makeText(VPMainActivity.context, "portSIP TRIAL", Toast.LENGTH_LONG).show();
        }
        
      } else if (nSetKeyRet == -60086) { //Wrong license key
        
        if (VPMainActivity.isRunning) {
          logger.log("PortSIP no license", "SIP");
          Toast.makeText(VPMainActivity.context, "portSIP NO LICENSE", Toast.LENGTH_LONG).show();
        }
        
        return -1;
        
      }
      
      // SIPPort must be numeric. Integer.valueOf throws on an empty string; both port settings
      // default to 5060.
      rt = sipSDK.setUser(username, username, username, SIPPassword, localIP,
              userPort, "", SIPServer, Integer.valueOf(SIPPort), "", 0,
              "", 5060);
      
      if (rt != 0) {
        
        if (VPMainActivity.isRunning) {
          logger.log("PortSIP setUser error: " + rt, "SIP");
          Toast.makeText(VPMainActivity.context, "portSIP setUser Error", Toast.LENGTH_LONG).show();
        }
          
        sendResult("OFFLINE");
        
      } else {
        
        //Audio codecs (PCMA, PCMU)
        sipSDK.addAudioCodec(8);
        sipSDK.addAudioCodec(0);
        
        //Turn VAD on or off
        sipSDK.enableVAD(true);

        //Noise handling
        sipSDK.enableAEC(7);
        sipSDK.enableANS(4);
        
        //Automatic gain control
        if (sharedPreferences.getBoolean("automaticGainControlPreference", getResources().getBoolean(R.bool.automaticGainControlDefaultValue)))
          sipSDK.enableAGC(1);
        else
          sipSDK.enableAGC(0);
        
        //Enable CNG detection
        sipSDK.enableCNG(true);
        
        //Set 30 second keep alive time
        rt = sipSDK.setKeepAliveTime(KEEPALIVE_TIME);

        if (rt != 0) {
          
          if (VPMainActivity.isRunning) {
            logger.log("PortSIP setKeepAliveTime error: " + rt, "SIP");
            Toast.makeText(VPMainActivity.context, "portSIP setKeepAliveTime Error", Toast.LENGTH_LONG).show();
          }
            
          sendResult("OFFLINE");
          
        } else {
          
          // The RTP keep-alive and a fixed port range are applied only for remote connections; the
          // port range is set only if the keep-alive call succeeded.
          if (isRemote()) { //Apply remote settings
            rt = sipSDK.setRtpKeepAlive(true, RTP_KEEPALIVE_PAYLOAD_TYPE, RTP_KEEPALIVE_TRANSMIT_TIME);

            if (rt == 0) { 
              // With the defaults 10000 and 20000, the first range is 10000..20000 and the second
              // 20002..20102, so the two ranges never overlap.
              rt = sipSDK.setRtpPortRange(remoteRTPmin, remoteRTPmax, remoteRTPmax+2, remoteRTPmax+102);
            }
            
            if (rt != 0) {
              
              if (VPMainActivity.isRunning) {
                logger.log("PortSIP remote setup error: " + rt, "SIP");
                Toast.makeText(VPMainActivity.context, "portSIP remote setup error", Toast.LENGTH_LONG).show();
              }
                
              sendResult("OFFLINE");
              
            }
            
          }
          
        }
        
      }
      
    }
    
    // rt holds the last SDK result, 0 only when every executed step succeeded.
    return rt;
    
  }

  private void goOnline() {
    
    int rt;
    // Only starts registration; success or failure arrives later through onRegisterSuccess or
    // onRegisterFailure.
    rt = sipSDK.registerServer(60, 0);
    
    if (rt != 0 && VPMainActivity.isRunning) {
      logger.log("PortSIP register error", "SIP");
      Toast.makeText(VPMainActivity.context, "portSIP register Error", Toast.LENGTH_LONG).show();
    }
    
  }

  private void goOffline() {
    
    // A ringing call is refused with SIP 486 Busy Here and an established one is hung up; with
    // neither, only the line is reset.
    if (currentLine.getRecvCallState()) {
      logger.log("rejecting call", "SIP");
      sipSDK.rejectCall(currentLine.getSessionID(), 486);
    }
    else if (currentLine.getSessionState()) {
      logger.log("hanging up", "SIP");
      sipSDK.hangUp(currentLine.getSessionID());
    }
    
    currentLine.reset();
    // Must follow the call teardown, because it nulls sipSDK, which the calls above use.
    closePortSIPProfile();
    
  }
  
  public void refresh() {
    
    try {
      
      logger.log("refreshing", "SIP");
      goOffline();
      
      // Half-second pause between teardown and re-initialization; the connection type is re-read
      // afterwards so initializeLocalProfile chooses local or remote settings with the current
      // value.
      Thread.sleep(500); // 0.5s
      
      connectionType = Utils.getConnectionType(this);
      initializePortSIP();
      
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
  }
  
  public void closePortSIPProfile() {
    
    if (sipSDK != null) {
      
      // Unregisters and deletes the call manager, then clears the reference so initializePortSIP
      // builds a new SDK; with no SDK present the method does nothing.
      sipSDK.unRegisterServer();
      sipSDK.DeleteCallManager();
      sipSDK = null;
      isRegistered = false;
      
    }
    
  }
  
  public void sendResult(String message) {
    
    // A null message still sends the broadcast, only without the EVMENIA_MESSAGE extra.
    Intent intent = new Intent(EVMENIA_RESULT);
    if (message != null)
      intent.putExtra(EVMENIA_MESSAGE, message);
    this.broadcaster.sendBroadcast(intent);
    
  }
  
  public boolean isRegistrationOK() {
    
    return this.isRegistered;
    
  }
  
  //------------------------------------------------------------------------------------------------------------------------------------
  // PortSIP callbacks:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onACTVTransferFailure(long arg0, String arg1, int arg2) {
    
  }

  @Override
  public void onACTVTransferSuccess(long arg0) {
    
  }

  @Override
  public void onAudioRawCallback(long arg0, int arg1, byte[] arg2, int arg3,
          int arg4) {
    
  }
  
  /**
   * Answers the ringing call on the given line; rt stays -1 when the line has no session ID, which
   * takes the failure path. On success the line is marked in session with video on or off as
   * requested; on failure the line is reset and a failure text is broadcast.
   */
  public int answerSessionCall(Line mLine, boolean Video, boolean isDooropenerSequence) {
    
    int rt = -1;
    
    // Stored before answering, so it reflects this request even when answering fails.
    isExecutingDooropenerSequence = isDooropenerSequence;
    
    if (mLine.getSessionID() != -1) {
     rt = sipSDK.answerCall(mLine.getSessionID(), Video);
    }
    
    logger.log("answering ringtone " + rt, "SIP");
    Log.d("EVMENIA", "SERVICE - Answer rt: " + rt);
    if (rt == 0) {
      
      mLine.setSessionState(true);
      if (Video) {
        mLine.setVideoState(true);
      } else {
        mLine.setVideoState(false);
      }
      
    } else {
      
      logger.log(mLine.getLineName() + ": failed to answer call", "SIP");
      mLine.reset();
      
      sendResult(mLine.getLineName() + ": failed to answer call !");
      
    }
    
    return rt;
    
  }
  
  /**
   * The remote side accepted an outgoing call: video is sent only when the answer includes video,
   * the line is marked in session, and a pending refer flag is cleared.
   */
  @Override
  public void onInviteAnswered(long sessionID, String callerDisplayName,
          String caller, String calleeDisplayName, String callee,
          String audioCodecs, String videoCodecs, boolean existsAudio,
          boolean existsVideo) {
    
    if (currentLine != null) {
      
      if (existsVideo)
        sipSDK.sendVideo(currentLine.getSessionID(), true);
        
      currentLine.setVideoState(existsVideo);
      currentLine.setSessionState(true);
      currentLine.setDescriptionString("call established");
      
      logger.log("on invite answered: callee display name " + calleeDisplayName, "SIP");
      logger.log("on invite answered: callee " + callee, "SIP");
      
      logger.log("on invite answered: caller display name " + callerDisplayName, "SIP");
      logger.log("on invite answered: caller " + caller, "SIP");
      
      Log.d("EVMENIA", "SERVICE - onInviteAnswered - calleeDisplayName: " + calleeDisplayName);
      Log.d("EVMENIA", "SERVICE - onInviteAnswered - callee: " + callee);
      
      Log.d("EVMENIA", "SERVICE - onInviteAnswered - callerDisplayName: " + callerDisplayName);
      Log.d("EVMENIA", "SERVICE - onInviteAnswered - caller: " + caller);
      
      if (currentLine.isReferCall()) {
        //Refer call
        currentLine.setReferCall(false, 0);
      }
      
    }
    
  }
  
  @Override
  public void onInviteBeginingForward(String arg0) {
    
  }

  /**
   * Resets the line, removes a still-showing incoming-call notification, which may archive a
   * missed call, and broadcasts "HANGUP".
   */
  @Override
  public void onInviteClosed(long sessionId) {
    
    if (currentLine != null) {
      
      logger.log("call closed", "SIP");
      currentLine.reset();
      currentLine.setDescriptionString(": Call closed.");
      
      removeIncomingCallNotification();
      sendResult("HANGUP");
      
    }
    
  }
  
  public boolean isExecutingDooropenerSequence = false;

  /**
   * Broadcasts a caller label built from the fields stored by onInviteIncoming; null values are
   * turned into empty strings first.
   */
  @Override
  public void onInviteConnected(long sessionID) {
    
    if (currentLine != null) {
      
      logger.log("call connected", "SIP");
      currentLine.setDescriptionString("Call is connected");
      
      if (callerID == null)
        callerID = "";
      
      if (callerName == null)
        callerName = "";
      
      logger.log("caller name: " + callerName, "SIP");
      logger.log("caller ID: " + callerID, "SIP");
      
      // Example: ID "101" with name "101" gives "[101]"; ID "101" with name "Door" gives "Door
      // [101]".
      sendResult(callerID.contentEquals(callerName) ? "[" + callerID + "]" : callerName + " [" + callerID + "]");
      
    }
    
  }
  
  /**
   * Logs the reason, broadcasts "REJECT", then resets the line so a new call can use it.
   */
  @Override
  public void onInviteFailure(long sessionID, String reason, int code) {
    
    if (currentLine != null) {
      
      logger.log("call failure: " + reason + " - " + code, "SIP");
      currentLine.setDescriptionString("call failure" + reason);
      
      sendResult("REJECT");
      
      currentLine.reset();
      
    }
    
  }
  
  @Override
  public void onInviteIncoming(long sessionID, String callerDisplayName,
          String caller, String calleeDisplayName, String callee,
          String audioCodecs, String videoCodecs, boolean existsAudio,
          boolean existsVideo) {
    
    // With no line there is nowhere to track the call, so it is refused with 486.
    if (currentLine == null) {
      
      sipSDK.rejectCall(sessionID, 486);
      
    } else {
      
      // Marking the line as receiving is what makes onStartCommand, onRegisterSuccess and
      // goOffline treat a call as ringing.
      currentLine.setRecvCallState(true);
      currentLine.setSessionID(sessionID);
      currentLine.setDescriptionString("Call incoming: " + callerDisplayName + "<" + caller + ">");
      
      logger.log("caller display name: " + callerDisplayName, "SIP");
      logger.log("caller: " + caller.substring(4, 7), "SIP");
      
      Log.d("EVMENIA", "SERVICE - onInviteIncoming - callerDisplayName: " + callerDisplayName);
      Log.d("EVMENIA", "SERVICE - onInviteIncoming - caller: " + caller.substring(4, 7));
      
      // Drops the first four characters and everything from "@" on; for "sip:101@host" this yields
      // "101". The same extraction feeds the notification below.
      callerID = caller.substring(4).split("@")[0];
      callerName = callerDisplayName;
      
      // We need to start the call activity.
      boolean doNotDisturbMode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("doNotDisturbMode", false);
      
      // In do-not-disturb mode the call is still recorded on the line, but no screen or
      // notification is shown.
      if (!doNotDisturbMode) {
        
        // We're not in DoNotDisturb mode
        
        PowerManager pm; 
        PowerManager.WakeLock wakeLock;
        
        // On the touch panel the lock screen is asked to close, then the SDK callback thread
        // sleeps 300 ms so the broadcast can be handled before the call screen opens.
        if (LicenseChecker.isEvmeniaTouchpanel()) {
          logger.log("close Lockscreen and wait 300ms", "MAIN");
          Intent intent = new Intent(VPMainActivity.BROADCAST_CLOSE_LAUNCHER_LOCKSCREEN);
          getBaseContext().sendBroadcast(intent);
          
          try {
            //make sure Lockscreen receives broadcast
            Thread.sleep(300);
          } catch (Exception e) {
            e.printStackTrace();
          }
          
        }
        
        // Close tab activity
        if (VPTabActivity.self != null)
          VPTabActivity.self.finish();
        
        
        // Android Q and later restrict activity starts from the background, so there a
        // notification is shown instead; in the foreground or on older versions the activity is
        // started directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && isInForeground() == false) {
          
          // Android OS >= Q and in background: show notification
          logger.log("app in background, show incoming call notification", "SIP");
          makeIncomingCallNotification(caller.substring(4).split("@")[0], callerDisplayName);
          
        } else {  
        
          // Android OS < Q or in foreground: start activity
          logger.log("open app for incoming call", "MAIN");
          pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          // The wake lock turns the screen on for the launch; ON_AFTER_RELEASE keeps it lit a
          // little after the release below.
          wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getPackageName());
          wakeLock.acquire();
          
          // These flags reuse an existing main activity instance, clearing activities above it,
          // instead of stacking another one.
          Intent vpIntent = new Intent(getBaseContext(), VPMainActivity.class);
          vpIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
          vpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          vpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          vpIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          vpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          vpIntent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_CALL);
          
          startActivity(vpIntent);
          wakeLock.release();
          
        }
        
      }
      
    }
    
  }

  @Override
  public void onInviteRinging(long sessionID, String statusText, int statusCode) {

    if (currentLine != null) {
      
      currentLine.hasEarlyMedia();
      logger.log("ringing", "SIP");
      currentLine.setDescriptionString("Ringing...");
      
    }
    
  }
  
  @Override
  public void onInviteSessionProgress(long sessionID, String audioCodecs,
          String videoCodecs, boolean existsEarlyMedia, boolean existsAudio,
          boolean existsVideo) {
    
    if (currentLine != null) {
      
      logger.log("call session progress", "SIP");
      // Session progress marks the line in session and records whether early media is available.
      currentLine.setSessionState(true);
      currentLine.setDescriptionString("Call session progress.");
      currentLine.setEarlyMedia(existsEarlyMedia);
      
    }
    
  }
  
  @Override
  public void onInviteTrying(long sessionID) {
    
    if (currentLine != null) {
      
      logger.log("call is trying", "SIP");
      currentLine.setDescriptionString("Call is trying...");
      
    }
    
  }
  
  @Override
  public void onInviteUpdated(long sessionID, String audioCodecs,
          String videoCodecs, boolean existsAudio, boolean existsVideo) {
    
    if (currentLine != null) {
      
      logger.log("call is updated", "SIP");
      currentLine.setDescriptionString("Call is updated");
      
    }
    
  }
  
  @Override
  public void onPlayAudioFileFinished(long arg0, String arg1) {
    
  }

  @Override
  public void onPlayVideoFileFinished(long arg0) {
    
  }

  @Override
  public void onPresenceOffline(String arg0, String arg1) {
    
  }

  @Override
  public void onPresenceOnline(String arg0, String arg1, String arg2) {
    
  }

  @Override
  public void onPresenceRecvSubscribe(long arg0, String arg1, String arg2,
          String arg3) {
    
  }

  @Override
  public void onReceivedRTPPacket(long arg0, boolean arg1, byte[] arg2,
          int arg3) {
    
  }

  @Override
  public void onReceivedRefer(long arg0, long arg1, String subReferId, String arg2,
          String arg3) {
  }

  @Override
  public void onReceivedSignaling(long arg0, String arg1) {
    
  }

  @Override
  public void onRecvDtmfTone(long sessionID, int tone) { //Pressed button
    
  }
  
  @Override
  public void onRecvInfo(String arg0) {
    
  }
  
  @Override
  public void onRecvMessage(long arg0, String arg1, String arg2, byte[] arg3,
          int arg4) {
    
  }

  @Override
  public void onRecvOptions(String arg0) {
    
  }

  @Override
  public void onRecvOutOfDialogMessage(String arg0, String arg1, String arg2,
          String arg3, String arg4, String arg5, byte[] arg6, int arg7) {
    
  }

  @Override
  public void onReferAccepted(long arg0) {
    
  }

  @Override
  public void onReferRejected(long arg0, String arg1, int arg2) {
    
  }

  /**
   * Marks the service offline, switches the foreground notification to the red offline variant,
   * and retries through refresh 10 s later; onDestroy cancels a pending retry.
   */
  @Override
  public void onRegisterFailure(String statusText, int statusCode) {
    
    logger.log("service offline, onRegisterFailure: " + statusCode + " - " + statusText + " ", "SIP");
    Log.d("EVMENIA", "SERVICE - Offline");

    sendResult("OFFLINE");
    isRegistered = false;
    
    makeNotification(false);
    
    // Reconnect after 10s
    handler.postDelayed(reconnect, 10000);

  }
  
  /**
   * Posted to the main-thread handler, so refresh and its 500 ms pause run on that thread.
   */
  private Runnable reconnect = new Runnable() {
    
    @Override
    public void run() {
      refresh();
    }
    
  };

  /**
   * Sets the registered flag and switches the foreground notification to the green online variant;
   * the ONLINE broadcast is skipped while a call is ringing.
   */
  @Override
  public void onRegisterSuccess(String statusText, int statusCode) {
    
    logger.log("service online: " + statusText + " - " + statusCode, "SIP");
    Log.d("EVMENIA", "SERVICE - Online");
    if (!currentLine.getRecvCallState())
      sendResult("ONLINE");
    isRegistered = true;
    makeNotification(true);
    
  }

  @Override
  public void onRemoteHold(long arg0) {
    
  }

  @Override
  public void onRemoteUnHold(long arg0, String arg1, String arg2,
          boolean arg3, boolean arg4) {
    
  }

  @Override
  public void onSendMessageFailure(long arg0, long arg1, String arg2, int arg3) {
    
  }

  @Override
  public void onSendMessageSuccess(long arg0, long arg1) {
    
  }

  @Override
  public void onSendOutOfDialogMessageFailure(long arg0, String arg1,
          String arg2, String arg3, String arg4, String arg5, int arg6) {
    
  }

  @Override
  public void onSendOutOfDialogMessageSuccess(long arg0, String arg1,
          String arg2, String arg3, String arg4) {
    
  }

  @Override
  public void onSendingRTPPacket(long arg0, boolean arg1, byte[] arg2, int arg3) {
    
  }

  @Override
  public void onSendingSignaling(long arg0, String arg1) {
    
  }

  @Override
  public void onTransferRinging(long arg0) {
    
  }

  @Override
  public void onTransferTrying(long arg0) {
    
  }
  
  @Override
  public void onVideoRawCallback(long sessionID, int alpha, int width,
          int height, byte[] data, int dataLength) {
  }
  
  @Override
  public void onVideoDecodedInfoCallback(long id, int width, int height, int mediaIdx, int mediaSessionIdx) {
  }
  
  @Override
  public void onWaitingFaxMessage(String arg0, int arg1, int arg2, int arg3,
          int arg4) {
    
  }
  
  @Override
  public void onWaitingVoiceMessage(String arg0, int arg1, int arg2, int arg3,
          int arg4) {
    
  }
  
  
  //------------------------------------------------------------------------------------------------------------------------------------
  // Timer tasks:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  private TimerTask checkSIP = new TimerTask() {   
              
    public void run() {
      
      if (!firstAccess && !VPMainActivity.isInCall && !currentLine.getRecvCallState() && !currentLine.getSessionState()) {
        
        logger.log("initializing PortSIP", "SIP");
        
        initializePortSIP();
        
      }
      
    }
    
  };
  
  /**
   * Runs every DIO_TIMER ms on the check timer's thread and reads inputs 0..3. An active input
   * whose preference "IOInput1".."IOInput4" is "1" starts a door call without video, and "2"
   * starts one with video; any other value does nothing. Inputs act only when no call is active
   * and the line has no session.
   */
  private TimerTask checkDigitalInput = new TimerTask() {   
              
    public void run() {

      boolean result;
      // Do-not-disturb disables all four inputs, including the "ignoring" log below.
      boolean doNotDisturbMode = preferences.getBoolean("doNotDisturbMode", false);
      
      if (!doNotDisturbMode) {
        
        for (int i = 0; i < 4; i++) {
          
          result = GPIO.readGpioInput(i);
          
          // Also true when currentLine is null, so the inputs work before any line exists.
          if (!VPMainActivity.isInCall && (currentLine == null || currentLine.sessionID == -1)) {
            
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getPackageName());
            
            // Input mode "1": doorcall without video
            if (result && preferences.getString("IOInput" + (i+1), "0").contentEquals("1")) {
              
              if (VPTabActivity.self != null)
                VPTabActivity.self.finish();
              
              logger.log("doorcall from digital input #" + (i+1), "SIP");
              
              // The zero-based input index is passed as VP_NUMBER, so input #1 in the log is
              // number 0 in the intent.
              final int pin = i;
              // Cancelling drops a launch that has not fired. Polls come every 250 ms and the
              // launch waits 500 ms, so an input held active keeps postponing it: the activity
              // opens 500 ms after the last poll that saw the input active, and when several
              // inputs trigger, the last one wins.
              if (digitalInputCallTimer != null) {
                digitalInputCallTimer.cancel();
                digitalInputCallTimer.purge();
              }
              
              // A fresh Timer is needed because the cancelled one rejects new tasks.
              digitalInputCallTimer = new Timer(DIGITALINPUT_CALL_TIMER);
              digitalInputCallTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                  wakeLock.acquire();
                  Intent vpIntent = new Intent(getBaseContext(), VPMainActivity.class);
                  vpIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                  vpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  vpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  vpIntent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_DOORCALL);
                  vpIntent.putExtra(VPMainActivity.VP_NUMBER, pin);
                  vpIntent.putExtra(VPMainActivity.VP_DOORVIDEO, false);
                  
                  startActivity(vpIntent);
                  wakeLock.release();
                }
              }, 500);
              
              
            // Input mode "2": doorcall with video
            } else if (result && preferences.getString("IOInput" + (i+1), "0").contentEquals("2")) {
              
              // Same steps as mode "1", except that VP_DOORVIDEO is true.
              if (VPTabActivity.self != null)
                VPTabActivity.self.finish();
              
              logger.log("doorcall from digital input #" + (i+1), "SIP");
              
              final int pin = i;
              if (digitalInputCallTimer != null) {
                digitalInputCallTimer.cancel();
                digitalInputCallTimer.purge();
              }
              
              digitalInputCallTimer = new Timer(DIGITALINPUT_CALL_TIMER);
              digitalInputCallTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                  wakeLock.acquire();
                  Intent vpIntent = new Intent(getBaseContext(), VPMainActivity.class);
                  vpIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                  vpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  vpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  vpIntent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_DOORCALL);
                  vpIntent.putExtra(VPMainActivity.VP_NUMBER, pin);
                  vpIntent.putExtra(VPMainActivity.VP_DOORVIDEO, true);
                  
                  startActivity(vpIntent);
                  wakeLock.release();
                }
              }, 500);
              
            }
            
          } else if (result) {
            
            // In SIP call, ignoring
            logger.log("ignoring doorcall from digital input #" + (i+1) + " because already in SIP call", "SIP");
            
          }
          
        }
        
      }
      
    }
    
  };
  
  //------------------------------------------------------------------------------------------------------------------------------------
  // Notification + incoming call notification:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  private void makeNotification(boolean online) {
    
    // Builds the ongoing status notification and passes it to startForeground, so the service runs
    // in the foreground; each call replaces the previous notification under the same ID, green
    // when online and red when offline.
    logger.log("creating notification, online " + online, "SIP");
    
    Intent notificationIntent = new Intent(getBaseContext(), VPCloseReceiver.class);
    PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, notificationIntent, 2);
    String notificationChannelID = "";
    
    // Channels exist from Android O on; this one is silent, without vibration or badge, and
    // creating it again with the same ID does not reset its settings.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      
      notificationChannelID = "VP4_service";
      CharSequence channelName = "VP4 Service";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel notificationChannel = new NotificationChannel(notificationChannelID, channelName, importance);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationChannel.setSound(null, null);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableVibration(false);
      
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(notificationChannel);
      
    }
    
    Notification.Builder builder = new Notification.Builder(getBaseContext());
    
    // setChannelId is absent on platforms before O; the resulting NoSuchMethodError is caught so
    // the builder carries on without a channel.
    try {
      builder.setChannelId(notificationChannelID);
    } catch (NoSuchMethodError ne) {
      ne.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    builder.setAutoCancel(true);
    
    if (online) {
      builder.setContentTitle(getString(R.string.VOIPnotificationLabel) + " (online)");
      builder.setSmallIcon(R.drawable.notification_green);
    } else {
      builder.setContentTitle(getString(R.string.VOIPnotificationLabel) + " (offline)");
      builder.setSmallIcon(R.drawable.notification_red);
    }
    
    builder.setWhen(System.currentTimeMillis());
    builder.setOngoing(true);
    
    // With the preference on, the VOIPterminate text is shown and tapping sends a broadcast to
    // VPCloseReceiver; otherwise tapping does nothing.
    if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notificationClickPreference", getResources().getBoolean(R.bool.notificationClickDefaultValue))) {
      builder.setContentText(getString(R.string.VOIPterminate));
      builder.setContentIntent(notificationPendingIntent);
    }
    
    Notification notification = builder.build();
    
    startForeground(NOTIFICATION_STOP, notification);
    
  }
  
  private void makeIncomingCallNotification(String callerID, String callerName) {
    
    // Builds a ringing notification that opens the main activity with VP_CALL when tapped;
    // FLAG_ONE_SHOT lets that tap intent be used only once.
    logger.log("creating incoming call notification", "SIP");
    
    Intent intent = new Intent(getBaseContext(), VPMainActivity.class);
    intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    intent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_CALL);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    
    // Creates the shared database handler if the main activity has not done so, since the lookups
    // below need it.
    if (VPMainActivity.dbHandler == null)
      VPMainActivity.dbHandler = new VPDatabaseHandler(this);
    
    //First look in external unit database
    String ringtone = "";
    // Both units are looked up; an external unit with this VoIP ID takes precedence over an
    // internal one.
    VPExternalUnitDB externalUnit = VPMainActivity.dbHandler.getExternalUnitByVoipID(callerID);
    VPInternalUnitDB internalUnit = VPMainActivity.dbHandler.getInternalUnitByVoipID(callerID);
      
    //external unit
    if (externalUnit != null) {
      ringtone = externalUnit.getRingtone();
    }
    //internal unit
    else if (internalUnit != null) {
      ringtone = internalUnit.getRingtone();
    }
    
    // Falls back when no unit matched, the unit has no ringtone, it names the default ringtone, or
    // its URI does not exist: first to the "defaultRingtone" preference, then to the system
    // default ringtone.
    if (ringtone == null || ringtone.length() == 0 || ringtone.contentEquals(getString(R.string.default_ringtone)) || !Utils.existsURI(this, ringtone)) {
      //Check default
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      ringtone = preferences.getString("defaultRingtone", getString(R.string.default_overall_ringtone));
    
      if (!Utils.existsURI(this, ringtone)) {
        ringtone = Settings.System.DEFAULT_RINGTONE_URI.toString();
      }   
    }
    
    Uri ringtoneURI = Uri.parse(ringtone);
    // The channel ID carries the ringtone path because a channel's sound cannot be changed after
    // creation, so each distinct ringtone gets its own channel.
    String notificationChannelID = "VP4_VOIP_call " + ringtoneURI.getPath();

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      
      notificationChannelID = "VP4_VOIP_call " + ringtoneURI.getPath();
      CharSequence channelName = "VP4_VOIP_call " + ringtoneURI.getPath();
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel notificationChannel = new NotificationChannel(notificationChannelID, channelName, importance);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationChannel.enableVibration(true);
      if (ringtoneURI != null) {
        
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST);
        notificationChannel.setSound(ringtoneURI, audioAttributesBuilder.build());
      }
      
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(notificationChannel);
      
    }
    
    Notification.Builder builder = new Notification.Builder(getBaseContext());
    builder.setContentTitle(getString(R.string.incomingCall));
    builder.setContentText(callerName + " [" + callerID + "]");
    builder.setSmallIcon(R.drawable.notification_green);
    builder.setAutoCancel(true);
    
    // setSound covers platforms before O; from O on, the channel's sound is used.
    builder.setSound(ringtoneURI);
    
    builder.setContentIntent(pendingIntent);
    
    try {
      builder.setChannelId(notificationChannelID);
    } catch (Error er) {
      er.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    Notification notification = builder.build();
    // Insistent makes the sound repeat until the notification is cancelled or opened;
    // onInviteClosed cancels it through removeIncomingCallNotification.
    notification.flags |= Notification.FLAG_INSISTENT;
    
    // Read back by removeIncomingCallNotification when it logs a missed call.
    notification.extras.putString(INCOMING_CALL_NOTIFICATION_EXTRA_ID, callerID);
    notification.extras.putString(INCOMING_CALL_NOTIFICATION_EXTRA_NAME, callerName);
    
    logger.log("showing incoming call notification", "SIP");
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(INCOMING_CALL_NOTIFICATION_ID, notification);
    
  }
  
  private void removeIncomingCallNotification() {
    
    // Acts only on Q and later, matching where the notification is posted. A notification still
    // active here was not tapped, since auto-cancel removes it on tap; its stored ID and name are
    // then added as a missed call when archiving is on (default true), and the missed-calls flag
    // is set before it is cancelled.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      
      StatusBarNotification[] notifications = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
      
      for (StatusBarNotification notification : notifications) {
        
        if (notification.getId() == INCOMING_CALL_NOTIFICATION_ID) {
          
          if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableArchive", true)) {
            MissedCallsManager.addMissedCall(this, notification.getNotification().extras.getString(INCOMING_CALL_NOTIFICATION_EXTRA_ID), notification.getNotification().extras.getString(INCOMING_CALL_NOTIFICATION_EXTRA_NAME));
            VPMainActivity.missedCalls = true;
          }
          
          break;
          
        }
        
      }
      
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(INCOMING_CALL_NOTIFICATION_ID);
      
    }
    
  }
  
  //------------------------------------------------------------------------------------------------------------------------------------
  // Utility functions:
  //------------------------------------------------------------------------------------------------------------------------------------
  
  private boolean isInForeground() {
    
      // getMyMemoryState fills in this process's importance; foreground or visible both count as
      // being in the foreground.
      ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
      ActivityManager.getMyMemoryState(appProcessInfo);
      if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
          return true;
      return false;
      
  }
  
  /**
   * Reads the static connectionType that refresh updates; isRemote selects the remote settings in
   * initializeLocalProfile and prepareRegistration.
   */
  public static boolean isLocal() {
    
    return connectionType == Utils.ConnectionType.LOCAL;
    
  }
  
  public static boolean isRemote() {
    
    return connectionType == Utils.ConnectionType.REMOTE;
    
  }

}
