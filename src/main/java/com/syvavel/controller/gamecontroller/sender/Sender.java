package com.syvavel.controller.gamecontroller.sender;

import com.syvavel.player.InputMethod;
import com.syvavel.utils.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One connection to the game server's input port. Messages are written in order on the
 * connection's own thread, so callers on the UI thread never wait on the network.
 */
public class Sender {
    private static final String TAG = "Sender";
    public static final int CONNECT_TIMEOUT = 3000;

    // How every connection writes its messages; set by the player from its INPUT_METHOD extra.
    public static InputMethod inputMethod = InputMethod.MESSAGE_SENDER;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Socket mSocket;
    private Writer mWriter;

    // A connection already open.
    public Sender(Socket socket) throws IOException {
        open(socket);
    }

    /**
     * Connects on the connection's thread; messages sent meanwhile wait for it, and are dropped if
     * it fails.
     */
    public Sender(final String host, final int port) {
        mExecutor.execute(() -> {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                open(socket);
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "Cannot connect to " + host + ":" + port, e);
            }
        });
    }

    private void open(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        mSocket = socket;
        mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    // MESSAGE_SENDER: the message on one line.
    public void send(final String message) {
        mExecutor.execute(() -> {
            if (mWriter == null) return;
            try {
                mWriter.write(message + "\n");
                mWriter.flush();
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "Cannot send " + message, e);
            }
        });
    }

    // Messages sent before close still go out.
    public void close() {
        mExecutor.execute(() -> {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "Cannot close the connection", e);
            }
        });
        mExecutor.shutdown();
    }
}
