// Stand-in for the vendor SIP SDK's event interface (not the real SDK): the callbacks VPService implements.
package com.portsip;

/**
 * Declares the void callbacks that a listener passed to PortSipSdk.setOnPortSIPEvent receives. The
 * stub SDK shown here only ever calls onRegisterSuccess and onRegisterFailure.
 */
public interface OnPortSIPEvent {
  void onACTVTransferFailure(long arg0, String arg1, int arg2);
  void onACTVTransferSuccess(long arg0);
  void onAudioRawCallback(long arg0, int arg1, byte[] arg2, int arg3, int arg4);
  void onInviteAnswered(long sessionID, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);
  void onInviteBeginingForward(String arg0);
  void onInviteClosed(long sessionId);
  void onInviteConnected(long sessionID);
  void onInviteFailure(long sessionID, String reason, int code);
  void onInviteIncoming(long sessionID, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);
  void onInviteRinging(long sessionID, String statusText, int statusCode);
  void onInviteSessionProgress(long sessionID, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo);
  void onInviteTrying(long sessionID);
  void onInviteUpdated(long sessionID, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);
  void onPlayAudioFileFinished(long arg0, String arg1);
  void onPlayVideoFileFinished(long arg0);
  void onPresenceOffline(String arg0, String arg1);
  void onPresenceOnline(String arg0, String arg1, String arg2);
  void onPresenceRecvSubscribe(long arg0, String arg1, String arg2, String arg3);
  void onReceivedRTPPacket(long arg0, boolean arg1, byte[] arg2, int arg3);
  void onReceivedRefer(long arg0, long arg1, String subReferId, String arg2, String arg3);
  void onReceivedSignaling(long arg0, String arg1);
  void onRecvDtmfTone(long sessionID, int tone);
  void onRecvInfo(String arg0);
  void onRecvMessage(long arg0, String arg1, String arg2, byte[] arg3, int arg4);
  void onRecvOptions(String arg0);
  void onRecvOutOfDialogMessage(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, byte[] arg6, int arg7);
  void onReferAccepted(long arg0);
  void onReferRejected(long arg0, String arg1, int arg2);
  void onRegisterFailure(String statusText, int statusCode);
  void onRegisterSuccess(String statusText, int statusCode);
  void onRemoteHold(long arg0);
  void onRemoteUnHold(long arg0, String arg1, String arg2, boolean arg3, boolean arg4);
  void onSendMessageFailure(long arg0, long arg1, String arg2, int arg3);
  void onSendMessageSuccess(long arg0, long arg1);
  void onSendOutOfDialogMessageFailure(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, int arg6);
  void onSendOutOfDialogMessageSuccess(long arg0, String arg1, String arg2, String arg3, String arg4);
  void onSendingRTPPacket(long arg0, boolean arg1, byte[] arg2, int arg3);
  void onSendingSignaling(long arg0, String arg1);
  void onTransferRinging(long arg0);
  void onTransferTrying(long arg0);
  void onVideoRawCallback(long sessionID, int alpha, int width, int height, byte[] data, int dataLength);
  void onVideoDecodedInfoCallback(long id, int width, int height, int mediaIdx, int mediaSessionIdx);
  void onWaitingFaxMessage(String arg0, int arg1, int arg2, int arg3, int arg4);
  void onWaitingVoiceMessage(String arg0, int arg1, int arg2, int arg3, int arg4);
}
