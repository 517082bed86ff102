package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game stream server, which is not rebuilt: it serves one RTSP session
 * (OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, SET_PARAMETER, TEARDOWN) on a port of this machine and,
 * while playing, sends a video of the given size and frame rate as RTP packets (interleaved on
 * the RTSP connection, or over UDP) whose payload is filler bytes at the given bitrate. It prints
 * every request it receives. On its input port it accepts the player's control and input
 * connections (JSON lines, see GameControllerManager) and prints each line it receives.
 * Start: java -cp target/classes gameserver.GameServer [rtspPort] [width] [height] [fps] [kbps]
 * [inputPort]; port 0 takes a free one.
 */
public class GameServer implements AutoCloseable {
    private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)");

    private final ServerSocket rtspServer;
    private final ServerSocket inputServer;
    private final int width;
    private final int height;
    private final int fps;
    private final int kbps;
    private final Consumer<String> out;

    public GameServer(int rtspPort, int width, int height, int fps, int kbps, Consumer<String> out) throws IOException {
        this(rtspPort, width, height, fps, kbps, 0, out);
    }

    public GameServer(int rtspPort, int width, int height, int fps, int kbps, int inputPort, Consumer<String> out) throws IOException {
        this.inputServer = new ServerSocket();
        this.inputServer.bind(new InetSocketAddress("127.0.0.1", inputPort));
        this.rtspServer = new ServerSocket();
        this.rtspServer.bind(new InetSocketAddress("127.0.0.1", rtspPort));
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.kbps = kbps;
        this.out = out;
        Thread accept = new Thread(this::acceptLoop, "rtsp-accept");
        accept.setDaemon(true);
        accept.start();
        Thread acceptInput = new Thread(this::acceptInputLoop, "input-accept");
        acceptInput.setDaemon(true);
        acceptInput.start();
    }

    public int getInputPort() {
        return inputServer.getLocalPort();
    }

    /** Each control or input connection: its lines are printed as they come. */
    private void acceptInputLoop() {
        while (!inputServer.isClosed()) {
            try {
                Socket client = inputServer.accept();
                Thread reader = new Thread(() -> {
                    String name = "input " + client.getPort();
                    try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            out.accept(name + " <- " + line);
                        }
                    } catch (IOException e) {
                        // Closed by the player or by close().
                    }
                    out.accept(name + " closed");
                }, "input-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public int getRtspPort() {
        return rtspServer.getLocalPort();
    }

    public String getRtspUrl() {
        return "rtsp://127.0.0.1:" + getRtspPort() + "/game";
    }

    private void acceptLoop() {
        while (!rtspServer.isClosed()) {
            try {
                Socket client = rtspServer.accept();
                Thread session = new Thread(() -> serve(client), "rtsp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One RTSP session: requests are answered in order; a sender thread streams while playing. */
    private void serve(Socket client) {
        Session session = new Session(client);
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String method = line.split(" ")[0];
                Map<String, String> headers = new HashMap<>();
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                for (int read = 0; read < body.length; ) {
                    read += in.read(body, read, body.length - read);
                }
                out.accept("rtsp <- " + line + (body.length > 0 ? " " + new String(body).trim().replace("\r\n", ", ") : ""));
                session.answer(method, headers);
                if ("TEARDOWN".equals(method)) {
                    break;
                }
            }
        } catch (IOException e) {
            out.accept("rtsp session closed: " + e.getMessage());
        } finally {
            session.playing = false;
        }
    }

    /** Ends the stream of every session: the clients see the game exit. */
    @Override
    public void close() throws IOException {
        rtspServer.close();
        inputServer.close();
    }

    private class Session {
        private final Socket client;
        private final String id = Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
        private volatile boolean playing;
        private InetSocketAddress udpTarget;
        private Thread sender;

        Session(Socket client) {
            this.client = client;
        }

        void answer(String method, Map<String, String> headers) throws IOException {
            StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(headers.get("cseq")).append("\r\n");
            String body = "";
            switch (method) {
                case "OPTIONS":
                    reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, SET_PARAMETER, TEARDOWN\r\n");
                    break;
                case "DESCRIBE":
                    body = "v=0\r\no=- " + id + " 1 IN IP4 127.0.0.1\r\ns=game\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=framesize:96 " + width + "-" + height + "\r\na=framerate:" + fps + "\r\na=control:trackID=0\r\n";
                    reply.append("Content-Type: application/sdp\r\n");
                    break;
                case "SETUP":
                    String transport = headers.getOrDefault("transport", "");
                    Matcher port = CLIENT_PORT.matcher(transport);
                    if (port.find()) {
                        udpTarget = new InetSocketAddress(client.getInetAddress(), Integer.parseInt(port.group(1)));
                    }
                    // The client's Transport header is sent back unchanged. No server_port is
                    // added, though an RTSP server normally returns one when it answers a UDP
                    // SETUP.
                    reply.append("Transport: ").append(transport).append("\r\nSession: ").append(id).append("\r\n");
                    break;
                case "PLAY":
                    reply.append("Session: ").append(id).append("\r\n");
                    break;
                case "PAUSE":
                    playing = false;
                    break;
                default:
                    break;
            }
            reply.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
            write(reply.toString().getBytes(StandardCharsets.UTF_8));
            // The stream starts after the answer to PLAY.
            if ("PLAY".equals(method)) {
                playing = true;
                if (sender == null) {
                    sender = new Thread(this::stream, "rtp-sender");
                    sender.setDaemon(true);
                    sender.start();
                }
            }
        }

        private synchronized void write(byte[] data) throws IOException {
            OutputStream stream = client.getOutputStream();
            stream.write(data);
            stream.flush();
        }

        /** Sends one frame each 1/fps s as RTP packets of at most 1400 bytes, the last one marked. */
        private void stream() {
            int sequence = 0;
            long timestamp = 0;
            int frameBytes = Math.max(12, kbps * 1000 / 8 / fps);
            try (DatagramSocket udp = new DatagramSocket()) {
                while (!client.isClosed() && !rtspServer.isClosed()) {
                    if (playing) {
                        for (int sent = 0; sent < frameBytes; ) {
                            int size = Math.min(1400, frameBytes - sent);
                            sent += size;
                            // Bytes 8 to 11, the RTP SSRC, are never set, so every packet carries
                            // an SSRC of zero. The sequence number and timestamp also start at
                            // zero, whereas RTP senders choose a random SSRC and random starting
                            // values.
                            byte[] rtp = new byte[12 + size];
                            rtp[0] = (byte) 0x80;
                            rtp[1] = (byte) ((sent >= frameBytes ? 0x80 : 0) | 96);
                            rtp[2] = (byte) (sequence >> 8);
                            rtp[3] = (byte) sequence++;
                            for (int i = 0; i < 4; i++) {
                                rtp[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                            }
                            if (udpTarget != null) {
                                udp.send(new DatagramPacket(rtp, rtp.length, udpTarget));
                            } else {
                                byte[] frame = new byte[4 + rtp.length];
                                // The second byte, the interleaved channel, stays 0 whatever
                                // channel the client asked for in its SETUP Transport header.
                                frame[0] = '$';
                                frame[2] = (byte) (rtp.length >> 8);
                                frame[3] = (byte) rtp.length;
                                System.arraycopy(rtp, 0, frame, 4, rtp.length);
                                write(frame);
                            }
                        }
                        timestamp += 90000 / fps;
                    }
                    Thread.sleep(1000 / fps);
                }
            } catch (IOException | InterruptedException e) {
                playing = false;
            }
            try {
                client.close();
            } catch (IOException ignored) {
                // The session is over either way.
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8554;
        GameServer server = new GameServer(port,
            args.length > 1 ? Integer.parseInt(args[1]) : 1280, args.length > 2 ? Integer.parseInt(args[2]) : 720,
            args.length > 3 ? Integer.parseInt(args[3]) : 30, args.length > 4 ? Integer.parseInt(args[4]) : 4000,
            args.length > 5 ? Integer.parseInt(args[5]) : 7000, System.out::println);
        System.out.println("game server: " + server.getRtspUrl() + ", input port " + server.getInputPort());
        Thread.currentThread().join();
    }
}
