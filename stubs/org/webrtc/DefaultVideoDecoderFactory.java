// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: the hardware video decoders on a shared EGL context.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
