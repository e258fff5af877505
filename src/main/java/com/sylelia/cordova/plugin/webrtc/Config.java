/*
 * Mutable set of peer-connection, media and data-channel settings, each a private field with a
 * getter and setter that do no checks. Because the constructor is private, instances come only
 * from createDefault, and each call returns a new, independent object. The application context and
 * display density are static, so every instance shares them. initialize must run before those two
 * getters are used, or they return null and 0. createDefault sets every instance field except
 * targetId, which keeps Java's default of 0.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.content.Context;

import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Peerconnection parameters.
 */
public class Config {
    /**
     * createDefault sets this to true, and does the same for hardwareCodec, videoCall,
     * dataChannelEnabled, captureToTexture and ordered.
     */
    private boolean camera2;
    private boolean captureToTexture;
    /**
     * createDefault sets width, height, frame rate and both bitrates to 0; the setters accept any
     * int, including negative ones.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFPS;
    private int bitrate;
    /**
     * Codec names are plain strings, VP8 and OPUS by default, and nothing here checks them against
     * a list.
     */
    private String videoCodec;
    private boolean hardwareCodec;
    private boolean videoCall;
    private int audioBitrate;
    private String audioCodec;
    private boolean noAudioProcessing;
    private boolean aecDump;
    private boolean saveAudioInputToFile;
    private boolean openSLES;
    /**
     * createDefault takes the three disableBuiltIn flags from WebRtcAudioUtils, while the other
     * audio flags (noAudioProcessing, aecDump, saveAudioInputToFile, openSLES,
     * disableWebRTCgainControl) default to false.
     */
    private boolean disableBuiltInAEC;
    private boolean disableBuiltInAGC;
    private boolean disableBuiltInNS;
    private boolean disableWebRTCgainControl;
    private boolean tracing;
    private boolean rtcEventLog;
    private boolean dataChannelEnabled;
    private boolean ordered;
    private String protocol;
    /**
     * createDefault sets both retransmit limits to -1.
     */
    private int maxRetransmitsMs;
    private int maxRetransmits;
    private boolean negotiated;
    /**
     * createDefault never sets this, so a default instance holds 0.
     */
    private int targetId;

    private boolean screenCapture;
    private boolean flexFEC;

    /**
     * createDefault sets this to -1.
     */
    private int appRTCid;
    private boolean loopback;
    /**
     * Static, so one value serves every Config instance; only initialize sets it, and instance
     * getters read it.
     */
    private static Context applicationContext;
    /**
     * Display density from DisplayMetrics, which is dots per inch divided by 160, so a 320 dpi
     * screen gives 2.0.
     */
    private static float devicePixelRatio;

    /**
     * Private, so instances come from createDefault, which fills the fields that a bare object
     * would leave at null, 0 or false.
     */
    private Config() {
    }

    /**
     * Returns null until initialize has run, and the same value for every instance.
     */
    public Context getApplicationContext() {
        return applicationContext;
    }
    /**
     * Returns 0.0 until initialize has run; after that, every instance returns the same density.
     */
    public float getDevicePixelRatio() {
        return devicePixelRatio;
    }

    public boolean camera2() {
        return this.camera2;
    }
    public void setCamera2(final boolean camera2) {
        this.camera2 = camera2;
    }

    public int getBitrate() {
        return this.bitrate;
    }
    public void setBitrate(final int bitrate) {
        this.bitrate = bitrate;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }
    public void setVideoHeight(final int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }
    public void setVideoWidth(final int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getAudioCodec() {
        return this.audioCodec;
    }
    public void setAudioCodec(final String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public boolean useHardwareCodec() {
        return this.hardwareCodec;
    }
    public void setHardwareCodec(final boolean hardwareCodec) {
        this.hardwareCodec = hardwareCodec;
    }

    public int getVideoFPS() {
        return this.videoFPS;
    }
    public void setVideoFPS(final int videoFPS) {
        this.videoFPS = videoFPS;
    }

    public boolean noAudioProcessing() {
        return this.noAudioProcessing;
    }
    public void setNoAudioProcessing(final boolean noAudioProcessing) {
        this.noAudioProcessing = noAudioProcessing;
    }

    /**
     * createDefault leaves this at -1 unless a caller sets it.
     */
    public int getMaxRetransmitsMs() {
        return this.maxRetransmitsMs;
    }
    public void setMaxRetransmitsMs(final int maxRetransmitsMs) {
        this.maxRetransmitsMs = maxRetransmitsMs;
    }

    public boolean loopback() {
        return this.loopback;
    }
    public void setLoopback(final boolean loopback) {
        this.loopback = loopback;
    }

    public String getVideoCodec() {
        return this.videoCodec;
    }
    public void setVideoCodec(final String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public boolean videoCall() {
        return this.videoCall;
    }
    public void setVideoCall(final boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean saveAudioInputToFile() {
        return this.saveAudioInputToFile;
    }
    public void setSaveAudioInputToFile(final boolean saveAudioInputToFile) {
        this.saveAudioInputToFile = saveAudioInputToFile;
    }

    public int getMaxRetransmits() {
        return this.maxRetransmits;
    }
    public void setMaxRetransmits(final int maxRetransmits) {
        this.maxRetransmits = maxRetransmits;
    }

    public boolean isDisabledBuiltInAEC() {
        return this.disableBuiltInAEC;
    }
    public void setDisableBuiltInAEC(final boolean disableBuiltInAEC) {
        this.disableBuiltInAEC = disableBuiltInAEC;
    }

    public boolean isDisableBuiltInAGC() {
        return this.disableBuiltInAGC;
    }
    public void setDisableBuiltInAGC(final boolean disableBuiltInAGC) {
        this.disableBuiltInAGC = disableBuiltInAGC;
    }

    public boolean isDataChannelEnabled() {
        return this.dataChannelEnabled;
    }
    public void setDataChannelEnabled(final boolean dataChannelEnabled) {
        this.dataChannelEnabled = dataChannelEnabled;
    }

    public boolean isCaptureToTexture() {
        return this.captureToTexture;
    }
    public void setCaptureToTexture(final boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public boolean isOrdered() {
        return this.ordered;
    }
    public void setOrdered(final boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * A default instance returns an empty string here, not null.
     */
    public String getProtocol() {
        return this.protocol;
    }
    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public boolean isAecDump() {
        return this.aecDump;
    }
    public void setAecDump(final boolean aecDump) {
        this.aecDump = aecDump;
    }

    public boolean isTracing() {
        return this.tracing;
    }
    public void setTracing(final boolean tracing) {
        this.tracing = tracing;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }
    public void setAudioBitrate(final int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public boolean isRtcEventLog() {
        return this.rtcEventLog;
    }
    public void setRtcEventLog(final boolean rtcEventLog) {
        this.rtcEventLog = rtcEventLog;
    }

    public boolean isScreenCapture() {
        return this.screenCapture;
    }
    public void setScreenCapture(final boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public boolean isFlexFEC() {
        return this.flexFEC;
    }

    public void setFlexFEC(final boolean flexFEC) {
        this.flexFEC = flexFEC;
    }

    public boolean isOpenSLES() {
        return this.openSLES;
    }
    public void setOpenSLES(final boolean openSLES) {
        this.openSLES = openSLES;
    }

    public boolean isNegotiated() {
        return this.negotiated;
    }

    public void setNegotiated(final boolean negotiated) {
        this.negotiated = negotiated;
    }

    public boolean isDisabledWebRTCgainControl() {
        return this.disableWebRTCgainControl;
    }

    public void setDisableWebRTCgainControl(final boolean disableWebRTCgainControl) {
        this.disableWebRTCgainControl = disableWebRTCgainControl;
    }
    public int getAppRTCid() {
        return this.appRTCid;
    }
    public void setAppRTCid(final int appRTCid) {
        this.appRTCid = appRTCid;
    }
    public boolean isDisabledBuiltInNS() {
        return this.disableBuiltInNS;
    }
    public void setDisableBuiltInNS(final boolean disableBuiltInNS) {
        this.disableBuiltInNS = disableBuiltInNS;
    }
    /**
     * setTargetId is the only way to give targetId a value other than 0, since createDefault
     * leaves it unset.
     */
    public int getTargetId() {
        return this.targetId;
    }
    public void setTargetId(final int targetId) {
        this.targetId = targetId;
    }
    /**
     * The plugin's initialize calls this with the application context, and a later call replaces
     * both static values for all instances. A null ctx throws NullPointerException at
     * getResources, after applicationContext has already been set to null.
     */
    public static void initialize(final Context ctx) {
        applicationContext = ctx;
        devicePixelRatio = ctx.getResources().getDisplayMetrics().density;
    }
    /**
     * Builds a fresh instance on each call, so one caller's setter calls never change another
     * caller's copy.
     */
    public static Config createDefault() {
        Config ins = new Config();

        ins.setCamera2(true);
        ins.setBitrate(0);
        ins.setVideoHeight(0);
        ins.setAudioCodec("OPUS");
        ins.setVideoWidth(0);
        ins.setHardwareCodec(true);
        ins.setVideoFPS(0);
        ins.setNoAudioProcessing(false);
        ins.setAudioBitrate(0);
        ins.setMaxRetransmitsMs(-1);
        ins.setLoopback(false);
        ins.setVideoCodec("VP8");
        ins.setVideoCall(true);
        ins.setMaxRetransmits(-1);

        // Read from WebRtcAudioUtils on every call rather than fixed here, so a change to that
        // library setting made before createDefault shows up in the default.
        ins.setDisableBuiltInAEC(WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler());
        ins.setDisableBuiltInAGC(WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl());
        ins.setDataChannelEnabled(true);
        ins.setCaptureToTexture(true);
        ins.setOrdered(true);
        ins.setTracing(false);

        ins.setAecDump(false);
        ins.setRtcEventLog(false);
        ins.setScreenCapture(false);
        ins.setFlexFEC(false);
        ins.setOpenSLES(false);
        ins.setNegotiated(false);
        ins.setDisableWebRTCgainControl(false);
        ins.setSaveAudioInputToFile(false);
        ins.setProtocol("");
        // Like the retransmit limits, appRTCid defaults to -1, while targetId stays at 0.
        ins.setAppRTCid(-1);

        // The noise-suppression flag also follows WebRtcAudioUtils, like the AEC and AGC flags
        // above.
        ins.setDisableBuiltInNS(WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor());
        return ins;
    }
}
