// Stand-in for Google's WebRTC for Android (org.webrtc), a native media engine that cannot load
// on the JVM: a peer connection that negotiates for real and carries no media. Offers and
// answers hold an m-section per sent track (a=msid:<stream id> <track id>) and the receive-only
// ones asked for; setting them follows the offer/answer states; each set local description
// gathers one host candidate on 127.0.0.1 per m-section; a remote description raises onAddStream
// for each new stream it names; with both set and a remote candidate added, ICE connects.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /**
     * WebRTC's enum also has COMPLETED, FAILED and DISCONNECTED; this stub reaches only CHECKING
     * and CONNECTED, and CLOSED on dispose.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(Builder builder) {
            this.urls = builder.urls;
            this.username = builder.username;
            this.password = builder.password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(this);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-section of an SDP: its media kind, mid, direction and "stream track" msid values. */
    private static class Section {
        final String kind;
        final String mid;
        final String direction;
        final List<String> msids;

        Section(String kind, String mid, String direction, List<String> msids) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.msids = msids;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    /** The host candidate priority: type preference 126, local preference 65535, component 1. */
    private static final long HOST_PRIORITY = (126L << 24) + (65535L << 8) + (256 - 1);
    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
    private final int port = nextPort.getAndAdd(100);
    private int sessionVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        for (RtpSender sender : senders) {
            if (sender.track() == track) {
                // A track already added gives null in this stub, unlike WebRTC, whose addTrack
                // throws IllegalStateException when the native call fails.
                return null;
            }
        }
        RtpSender sender = new RtpSender(track, new ArrayList<String>(streamIds));
        senders.add(sender);
        // Observer and SdpObserver callbacks here run at once on the caller's thread, unlike
        // WebRTC, which raises them on its signaling thread.
        observer.onRenegotiationNeeded();
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    public boolean removeTrack(RtpSender sender) {
        boolean removed = senders.remove(sender);
        if (removed) {
            observer.onRenegotiationNeeded();
        }
        return removed;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Section> sections = new ArrayList<Section>();
        for (RtpSender sender : senders) {
            // Sections are rebuilt from the current senders on each offer, so removing a track
            // drops its m-section and shifts later mids, unlike WebRTC, which keeps negotiated
            // m-sections in place.
            sections.add(new Section(sender.track().kind(), String.valueOf(sections.size()), "sendrecv", msids(sender)));
        }
        addReceiveOnly(sections, MediaStreamTrack.AUDIO_TRACK_KIND, constraints.isTrue("OfferToReceiveAudio"));
        addReceiveOnly(sections, MediaStreamTrack.VIDEO_TRACK_KIND, constraints.isTrue("OfferToReceiveVideo"));
        // The offer holds only m, c, mid, direction and msid lines, without the ICE credentials,
        // DTLS fingerprint and rtpmap lines that WebRTC writes.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<Section> offered = signalingState == SignalingState.HAVE_REMOTE_OFFER
                ? parse(remoteDescription.description) : new ArrayList<Section>();
        if (offered.isEmpty()) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        List<RtpSender> unused = new ArrayList<RtpSender>(senders);
        List<Section> sections = new ArrayList<Section>();
        for (Section offer : offered) {
            RtpSender sender = null;
            for (RtpSender candidate : unused) {
                if (candidate.track().kind().equals(offer.kind) && offer.receives()) {
                    sender = candidate;
                    break;
                }
            }
            unused.remove(sender);
            boolean send = sender != null;
            String direction = send && offer.sends() ? "sendrecv" : send ? "sendonly" : offer.sends() ? "recvonly" : "inactive";
            sections.add(new Section(offer.kind, offer.mid, direction, send ? msids(sender) : new ArrayList<String>()));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (!moveTo(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)) {
            sdpObserver.onSetFailure("Cannot set local " + sdp.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        List<Section> sections = parse(sdp.description);
        for (int i = 0; i < sections.size(); i++) {
            // No onIceGatheringChange is raised and the candidates are loopback ones on port plus
            // section index, unlike WebRTC, which gathers on the device's interfaces and reports
            // GATHERING and COMPLETE.
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                    "candidate:" + (i + 1) + " 1 udp " + HOST_PRIORITY + " 127.0.0.1 " + (port + i) + " typ host"));
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (!moveTo(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)) {
            sdpObserver.onSetFailure("Cannot set remote " + sdp.type.canonicalForm() + " in state " + signalingState);
            return;
        }
        remoteDescription = sdp;
        Map<String, MediaStream> added = new LinkedHashMap<String, MediaStream>();
        for (Section section : parse(sdp.description)) {
            for (String msid : section.sends() ? section.msids : new ArrayList<String>()) {
                String[] ids = msid.split(" ");
                if (!remoteStreams.containsKey(ids[0])) {
                    remoteStreams.put(ids[0], new MediaStream(ids[0]));
                    added.put(ids[0], remoteStreams.get(ids[0]));
                }
                MediaStream stream = added.get(ids[0]);
                if (stream != null && section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                    stream.addTrack(new AudioTrack(ids[1]));
                } else if (stream != null) {
                    stream.addTrack(new VideoTrack(ids[1]));
                }
            }
        }
        for (MediaStream stream : added.values()) {
            observer.onAddStream(stream);
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] { stream });
            }
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /**
     * False for a candidate with no remote description to go with, or naming no m-section of it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || !candidate.sdp.startsWith("candidate:") || candidate.sdpMLineIndex < 0
                || candidate.sdpMLineIndex >= parse(remoteDescription.description).size()) {
            return false;
        }
        remoteCandidates++;
        connectIfReady();
        return true;
    }

    public void dispose() {
        senders.clear();
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    /**
     * An offer may be set in the stable state (or again after one's own offer); an answer only
     * after the other side's offer, and it makes the state stable.
     */
    private boolean moveTo(SessionDescription.Type type, SignalingState ownOffer, SignalingState otherOffer) {
        SignalingState next;
        if (type == SessionDescription.Type.OFFER) {
            next = signalingState == SignalingState.STABLE || signalingState == ownOffer ? ownOffer : null;
        } else {
            next = signalingState == otherOffer ? SignalingState.STABLE : null;
        }
        if (next == null) {
            return false;
        }
        signalingState = next;
        observer.onSignalingChange(next);
        return true;
    }

    private void connectIfReady() {
        if (iceConnectionState == IceConnectionState.NEW && signalingState == SignalingState.STABLE
                && localDescription != null && remoteDescription != null && remoteCandidates > 0) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            // Connection is reported without any connectivity check or media transport, so
            // CONNECTED here says only that both descriptions and a remote candidate are in.
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    private static List<String> msids(RtpSender sender) {
        List<String> msids = new ArrayList<String>();
        for (String streamId : sender.streamIds) {
            msids.add(streamId + " " + sender.track().id());
        }
        return msids;
    }

    private static void addReceiveOnly(List<Section> sections, String kind, boolean wanted) {
        for (Section section : sections) {
            if (section.kind.equals(kind)) {
                return;
            }
        }
        if (wanted) {
            sections.add(new Section(kind, String.valueOf(sections.size()), "recvonly", new ArrayList<String>()));
        }
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section section : sections) {
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(section.kind.equals("audio") ? 111 : 96)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section.mid)
                    .append("\r\na=").append(section.direction).append("\r\n");
            for (String msid : section.msids) {
                sdp.append("a=msid:").append(msid).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<Section>();
        String kind = null;
        String mid = null;
        String direction = "sendrecv";
        List<String> msids = new ArrayList<String>();
        for (String line : (sdp + "\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    sections.add(new Section(kind, mid != null ? mid : String.valueOf(sections.size()), direction, msids));
                }
                kind = line.substring(2).split(" ")[0];
                mid = null;
                direction = "sendrecv";
                msids = new ArrayList<String>();
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                msids.add(line.substring(7));
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                direction = line.substring(2);
            }
        }
        return sections;
    }
}
