// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    /**
     * Empty here; the SDK's RtcStats carries call statistics.
     */
    public static class RtcStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }
}
