// Stand-in for the Agora RTC SDK's RtcEngine: no media; reports its own join and leave, a remote user only through the test hook.
package io.agora.rtc2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static RtcEngine current;

    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean joined;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        current = new RtcEngine(handler);
        return current;
    }

    public static synchronized void destroy() {
        current = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    // callbacks reach the handler on the main looper, and only while this engine is alive
    private void post(Runnable r) {
        main.post(() -> {
            if (current == this) r.run();
        });
    }

    /**
     * These setters only return 0 here and change nothing, while the Agora SDK configures its
     * media engine.
     */
    public int enableVideo() {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    // uid 0 lets the SDK pick one
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        joined = true;
        // uid 0 always becomes 100000 here, whereas the Agora SDK assigns its own uid and reports
        // it in onJoinChannelSuccess.
        int id = uid != 0 ? uid : 100000;
        post(() -> handler.onJoinChannelSuccess(channelId, id, 0));
        return 0;
    }

    public int leaveChannel() {
        if (joined) {
            joined = false;
            post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    /** Test hook: a remote user with video joins the current engine's channel. */
    public static void remoteUserJoined(int uid) {
        RtcEngine e = current;
        if (e != null) e.post(() -> {
            e.handler.onUserJoined(uid, 0);
            e.handler.onFirstRemoteVideoDecoded(uid, 960, 720, 0);
        });
    }
}
