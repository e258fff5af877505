// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the factory of sources, tracks, streams and peer connections.
package org.webrtc;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Builds peer connections, streams, sources and tracks; initialize must come before
 * createPeerConnectionFactory, and creating anything after dispose throws, but no native engine
 * backs any object here.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initializationOptions;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Builder builder) {
            this.applicationContext = builder.applicationContext;
            this.fieldTrials = builder.fieldTrials;
            this.enableInternalTracer = builder.enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }

    final Options options;
    final AudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    private boolean aecDumpRunning;
    private boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        this.options = builder.options;
        this.audioDeviceModule = builder.audioDeviceModule;
        this.videoEncoderFactory = builder.videoEncoderFactory;
        this.videoDecoderFactory = builder.videoDecoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        initializationOptions = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts the trace file afresh; false when it cannot be written.
     */
    public static boolean startInternalTracingCapture(String tracingFilename) {
        // This only creates or empties the file and writes no trace, whereas WebRTC starts its
        // native tracer on it.
        try {
            new FileOutputStream(tracingFilename).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        checkNotDisposed();
        // This only records whether the descriptor is non-negative, ignores the size limit and
        // writes nothing, whereas WebRTC dumps audio to it natively.
        aecDumpRunning = fileDescriptor >= 0;
        return aecDumpRunning;
    }

    public void stopAecDump() {
        checkNotDisposed();
        aecDumpRunning = false;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        // The source argument is ignored, so the track is tied to no source, unlike in WebRTC.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("The factory is disposed");
        }
    }
}
