// Stand-in for the vendor SIP SDK (not the real one): keeps what the app sets, reports registration
// through OnPortSIPEvent on the main looper, and answers setLicenseKey as an SDK without a bought key.
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records what the app sets and does in public fields for tests to read. It reports registration
 * later on the main looper, and call returns -1 until such a report has marked it registered.
 * unRegisterServer and DeleteCallManager drop any registration report still queued. Most setup and
 * media methods do nothing or return 0.
 */
public class PortSipSdk {

  private final Handler events = new Handler(Looper.getMainLooper());
  private OnPortSIPEvent listener;
  private long lastSession = 0;
  public boolean registered, speakerMuted, microphoneMuted;
  public String user, server;
  public int serverPort;
  public final List<Integer> audioCodecs = new ArrayList<>();
  public final Map<Long, String> calls = new LinkedHashMap<>(); // sessions made by call -> callee
  public final List<Long> answered = new ArrayList<>(), ended = new ArrayList<>();
  public final List<Integer> dtmfTones = new ArrayList<>();

  public void setOnPortSIPEvent(OnPortSIPEvent listener) { this.listener = listener; }

  public void CreateCallManager(Context context) { }

  public void DeleteCallManager() { unRegisterServer(); audioCodecs.clear(); user = server = null; }

  public int initialize(int transport, int logLevel, String logPath, int maxLogLines, String agent,
      int audioDeviceLayer, int videoDeviceLayer) { return 0; }

  /** No key was bought for this SDK: every key runs as trial. */
  public int setLicenseKey(String key) { return -60087; }

  public int setUser(String userName, String displayName, String authName, String password, String localIP,
      int localSipPort, String userDomain, String sipServer, int sipServerPort, String stunServer,
      int stunServerPort, String outboundServer, int outboundServerPort) {
    user = userName;
    server = sipServer;
    serverPort = sipServerPort;
    return 0;
  }

  public void addAudioCodec(int codec) { if (!audioCodecs.contains(codec)) audioCodecs.add(codec); }

  public boolean isAudioCodecEmpty() { return audioCodecs.isEmpty(); }

  public void enableVAD(boolean enable) { }
  public void enableAEC(int mode) { }
  public void enableANS(int mode) { }
  public void enableAGC(int mode) { }
  public void enableCNG(boolean enable) { }

  public int setKeepAliveTime(int seconds) { return 0; }

  public int setRtpKeepAlive(boolean enable, int payloadType, int deltaTransferTime) { return 0; }

  public int setRtpPortRange(int audioMin, int audioMax, int videoMin, int videoMax) { return 0; }

  public void muteSpeaker(boolean mute) { speakerMuted = mute; }

  public void muteMicrophone(boolean mute) { microphoneMuted = mute; }

  /** The outcome arrives later on the main looper, as the SDK reports it from its own thread. */
  public int registerServer(int expires, int retryTimes) {
    final boolean ok = user != null && !user.isEmpty() && server != null && !server.isEmpty();
    events.post(new Runnable() {
      public void run() {
        registered = ok;
        if (listener == null) return;
        if (ok) listener.onRegisterSuccess("OK", 200);
        else listener.onRegisterFailure("no user or server set", -1);
      }
    });
    return 0;
  }

  public void unRegisterServer() { events.removeCallbacksAndMessages(null); registered = false; }

  public long call(String callee, boolean sendSdp, boolean videoCall) {
    if (!registered) return -1;
    calls.put(++lastSession, callee);
    return lastSession;
  }

  public int answerCall(long sessionId, boolean videoCall) { answered.add(sessionId); return 0; }

  public int rejectCall(long sessionId, int code) { ended.add(sessionId); return 0; }

  public int hangUp(long sessionId) { ended.add(sessionId); return 0; }

  public void sendVideo(long sessionId, boolean send) { }

  public int sendDtmf(long sessionId, int dtmfMethod, int code, int duration, boolean playTone) {
    dtmfTones.add(code);
    return 0;
  }
}
