/*
 * Wraps a single WebRTC PeerConnectionFactory shared by the whole process and driven by Cordova
 * actions. initialize() stores the application context and queues library initialisation on the
 * single-thread executor. The "initializeFactory" action then builds the instance, whose
 * constructor queues factory creation on that same executor, so the work runs in submission order:
 * initialisation, then creation, then anything passed to execute(). Construction turns the
 * speakerphone on and remembers its earlier state, which dispose() restores. "releaseFactory"
 * queues the closing of every track and then disposal, and three more actions set static audio
 * flags from a boolean at args index 0.
 */
package com.sylelia.cordova.plugin.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class RTCFactory {
  private static final String TAG = AndroidRTCPlugin.getTag("RTCFactory");

  /**
   * The only worker thread. Because it runs tasks one at a time in queue order, the initialisation
   * task from initialize() finishes before the constructor's creation task, and that task finishes
   * before any runnable queued later.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final Context applicationContext;
  /**
   * Assigned on the executor thread, not in the constructor, so it stays null until the queued
   * creation task has run, and also if that task threw; isConstructed() reports which.
   */
  private PeerConnectionFactory factory;
  private EglBase eglBase;
  /**
   * Set while the factory is created, and true only when the config's audio codec equals "ISAC"
   * exactly.
   */
  private boolean preferIsac;
  /**
   * Speakerphone state found at construction, before it is forced on; dispose() writes it back.
   */
  private final boolean isSpeakerphoneOn;

  /**
   * Set by the "initializeFactory" handler on the calling thread and cleared by "releaseFactory"
   * on the executor thread, hence volatile.
   */
  private static volatile RTCFactory _factory;
  /**
   * Must be set by initialize() before "initializeFactory" runs, because the constructor reads it
   * for the audio device module and the audio service.
   */
  private static Context _applicationContext;

  /**
   * The EglBase is created before creation is queued because the hardware codec factories read its
   * context inside that task. The constructor returns before the native factory exists.
   */
  private RTCFactory(Context applicationContext) {
    this.applicationContext = applicationContext;
    Config config = Config.createDefault();
    eglBase = EglBase.create();
    createPeerConnectionFactory(config);

    final AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
    isSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    audioManager.setSpeakerphoneOn(true);
  }

  /*
   Stores the application context and initializes WebRTC with the default field trials
   on the factory worker thread.
  */
  public static void initialize(Context context) {
    _applicationContext = context;
    // Computed on the calling thread from the same default config the constructor later uses, so
    // trials and factory settings agree.
    final String fieldTrials = getFieldTrials(Config.createDefault());
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Initialize WebRTC. Field trials: " + fieldTrials);
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(_applicationContext)
                        .setFieldTrials(fieldTrials)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions());
      }
    });
  }

  /**
   * Concatenates trial strings, each ending in "/", with the VP8 trial always present. With
   * FlexFEC off and gain control disabled, the result is
   * "WebRTC-IntelVP8/Enabled/WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/".
   */
  private static String getFieldTrials(Config config) {
    String fieldTrials = "";
    if (config.isFlexFEC()) {
      fieldTrials += "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
      Log.d(TAG, "Enable FlexFEC field trial.");
    }
    fieldTrials += "WebRTC-IntelVP8/Enabled/";
    if (config.isDisabledWebRTCgainControl()) {
      fieldTrials += "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
      Log.d(TAG, "Disable WebRTC AGC field trial.");
    }
    return fieldTrials;
  }

  /**
   * Returns null before "initializeFactory" and again after "releaseFactory" has run.
   */
  public static synchronized RTCFactory get() {
    return _factory;
  }

  public boolean isConstructed() {
    return factory != null;
  }

  public boolean getPreferIsac() {
    return preferIsac;
  }

  public EglBase getEglBase() {
    return eglBase;
  }

  /**
   * The null check runs inside the task, so it sees the result of the earlier creation task. On
   * failure the exception is raised on the worker thread, not to the caller, and the runnable is
   * skipped.
   */
  public void execute(Runnable runnable) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (factory == null) {
          throw new RuntimeException("factory failed to create");
        }

        runnable.run();
      }
    });
  }

  private void createPeerConnectionFactory(final Config config) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        factory = createPeerConnectionFactoryInternal(config);
      }
    });
  }

  private PeerConnectionFactory createPeerConnectionFactoryInternal(Config peerConnectionParameters) {
    final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
    // A loopback config sets networkIgnoreMask to 0, which the log line below reports.
    if (peerConnectionParameters.loopback()) {
      options.networkIgnoreMask = 0;
    }

    // Tracing writes to webrtc-trace.txt at the root of external storage.
    if (peerConnectionParameters.isTracing()) {
      final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
              + "webrtc-trace.txt";
      PeerConnectionFactory.startInternalTracingCapture(path);
    }

    // Check if ISAC is used by default.
    preferIsac = peerConnectionParameters.getAudioCodec() != null
            && peerConnectionParameters.getAudioCodec().equals("ISAC");

    AudioDeviceModule adm = createJavaAudioDevice(peerConnectionParameters);

    Log.d(TAG, "Factory networkIgnoreMask option: " + options.networkIgnoreMask);

    // True only for the exact string "H264 High", and only the hardware encoder factory uses it.
    final boolean enableH264HighProfile =
            "H264 High".equals(peerConnectionParameters.getVideoCodec());
    final VideoEncoderFactory encoderFactory;
    final VideoDecoderFactory decoderFactory;

    // Both hardware factories share the EglBase context made in the constructor; the software path
    // needs no EGL.
    if (peerConnectionParameters.useHardwareCodec()) {
      encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, enableH264HighProfile);
      decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
    } else {
      encoderFactory = new SoftwareVideoEncoderFactory();
      decoderFactory = new SoftwareVideoDecoderFactory();
    }

    PeerConnectionFactory factory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory();
    Log.d(TAG, "Peer connection factory created.");
    adm.release();
    return factory;
  }

  /**
   * The Java audio module is built whatever isOpenSLES() returns, and a false value only logs a
   * warning. Hardware echo cancelling and noise suppression stay on unless the config disables
   * them. Every error callback logs and then calls reportError(), which logs again, so each error
   * appears twice in the log.
   */
  AudioDeviceModule createJavaAudioDevice(Config peerConnectionParameters) {

    if (!peerConnectionParameters.isOpenSLES()) {
      Log.w(TAG, "External OpenSLES ADM not implemented yet.");
    }

    // Set audio record error callbacks.
    JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
      @Override
      public void onWebRtcAudioRecordInitError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
        reportError(errorMessage);
      }

      @Override
      public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
        reportError(errorMessage);
      }

      @Override
      public void onWebRtcAudioRecordError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
        reportError(errorMessage);
      }
    };

    // Set audio track error callbacks.
    JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
      @Override
      public void onWebRtcAudioTrackInitError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
        reportError(errorMessage);
      }

      @Override
      public void onWebRtcAudioTrackStartError(
              JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
        reportError(errorMessage);
      }

      @Override
      public void onWebRtcAudioTrackError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
        reportError(errorMessage);
      }
    };

    JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
      @Override
      public void onWebRtcAudioRecordStart() {
        Log.d(TAG, "Audio recording starts");
      }

      @Override
      public void onWebRtcAudioRecordStop() {
        Log.d(TAG, "Audio recording stops");
      }
    };

    JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
      @Override
      public void onWebRtcAudioTrackStart() {
        Log.d(TAG, "Audio playout starts");
      }

      @Override
      public void onWebRtcAudioTrackStop() {
        Log.d(TAG, "Audio playout stops");
      }
    };

    return JavaAudioDeviceModule.builder(applicationContext)
            .setSamplesReadyCallback(null)
            .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.isDisabledBuiltInAEC())
            .setUseHardwareNoiseSuppressor(!peerConnectionParameters.isDisabledBuiltInNS())
            .setAudioRecordErrorCallback(audioRecordErrorCallback)
            .setAudioTrackErrorCallback(audioTrackErrorCallback)
            .setAudioRecordStateCallback(audioRecordStateCallback)
            .setAudioTrackStateCallback(audioTrackStateCallback)
            .createAudioDeviceModule();
  }

  /**
   * Only writes to the log; no error reaches JavaScript.
   */
  private void reportError(final String errorMessage) {
    Log.e(TAG, errorMessage);
  }

  /**
   * This and the other forwarding methods call the native factory on the caller's thread without
   * the executor. Before the creation task has run, factory is null and they throw, so callers
   * check isConstructed() or run inside execute().
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return factory.createPeerConnection(config, observer);
  }

  public boolean startAecDump(int file_descriptor, int filesize_limit_bytes) {
    return factory.startAecDump(file_descriptor, filesize_limit_bytes);
  }

  public void stopAecDump() {
    factory.stopAecDump();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return factory.createAudioSource(constraints);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return factory.createAudioTrack(id, source);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return factory.createVideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return factory.createVideoTrack(id, source);
  }

  /**
   * Wrapping the native stream registers it under its native id in RTCMediaStream's instance map.
   */
  public RTCMediaStream createLocalMediaStream(String id) {
    MediaStream naked = factory.createLocalMediaStream(id);
    return new RTCMediaStream(naked);
  }

  /**
   * Returns the native stream without a wrapper or registration; RTCMediaStream.build() uses it.
   */
  public MediaStream createNakedMediaStream(String id) {
    return factory.createLocalMediaStream(id);
  }

  /**
   * Disposes the native factory, then releases EglBase, restores the speakerphone and removes
   * renderer views. "releaseFactory" calls it on the executor thread.
   */
  private void dispose() {
    if (factory != null) {
      factory.dispose();
    }

    if (eglBase != null) {
      eglBase.release();
    }

    AudioManager manager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
    manager.setSpeakerphoneOn(isSpeakerphoneOn);

    MediaStreamRenderer.removeViews();
  }

  static void register(AndroidRTCPlugin plugin) {
    plugin.registerAction("initializeFactory", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Success is sent once the instance exists, while native factory creation is still queued.
        // A second call is rejected until "releaseFactory" has cleared _factory.
        if (_factory == null) {
          _factory = new RTCFactory(_applicationContext);
          callbackContext.success();
        } else {
          callbackContext.error("WebRTC factory already initialized");
        }
      }
    });

    plugin.registerAction("releaseFactory", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Queued as a separate task ahead of disposal; the single thread closes every track before
        // the factory is disposed.
        RTCFactory.executor.execute(new Runnable() {
          @Override
          public void run() {
            for (String id : RTCMediaStreamTrack.getTrackIds()) {
              RTCMediaStreamTrack.getInstance(id).close();
            }
          }
        });
        RTCFactory.executor.execute(new Runnable() {
          @Override
          public void run() {
            if (_factory != null) {
              _factory.dispose();
              _factory = null;
              callbackContext.success();
            } else {
              callbackContext.error("WebRTC factory already released");
            }
          }
        });
      }
    });

    plugin.registerAction("setWebRtcBasedAcousticEchoCanceler", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        RTCFactory.setWebRtcBasedAcousticEchoCanceler(args, callbackContext);
      }
    });

    plugin.registerAction("setBlacklistDeviceForOpenSLESUsage", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        RTCFactory.setBlacklistDeviceForOpenSLESUsage(args, callbackContext);
      }
    });

    plugin.registerAction("setWebRtcBasedNoiseSuppressor", new AndroidRTCPlugin.ActionHandler() {
      @Override
      public void handle(JSONArray args, CallbackContext callbackContext) throws JSONException {
        RTCFactory.setWebRtcBasedNoiseSuppressor(args, callbackContext);
      }
    });
  }

  /**
   * Like the two setters below, this throws JSONException when index 0 is missing or not a
   * boolean, and otherwise reports success right after setting the static library flag.
   */
  static void setWebRtcBasedAcousticEchoCanceler(JSONArray args, CallbackContext callbackContext) throws JSONException {
    final boolean paramererValue = args.getBoolean(0);
    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(paramererValue);
    callbackContext.success();
  }

  static void setBlacklistDeviceForOpenSLESUsage(JSONArray args, CallbackContext callbackContext) throws JSONException {
    final boolean paramererValue = args.getBoolean(0);
    WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(paramererValue);
    callbackContext.success();
  }

  static void setWebRtcBasedNoiseSuppressor(JSONArray args, CallbackContext callbackContext) throws JSONException {
    final boolean paramererValue = args.getBoolean(0);
    WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(paramererValue);
    callbackContext.success();
  }
}
