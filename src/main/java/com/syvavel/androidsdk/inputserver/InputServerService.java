package com.syvavel.androidsdk.inputserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Lets a phone on the LAN act as a gamepad: runs ServerMainThread (the TCP server it advertises
 * over DNS-SD) and turns each line a client sends, one input command (see GameControllerManager),
 * into the in-app broadcast com.syvavel.player.VG_INPUT with "remoteIp" and "data". A client that
 * leaves gives VG_EXIT with its "remoteIp".
 */
public class InputServerService extends Service implements ServerMainThread.Listener {
    private static final String TAG = "InputServerService";
    public static final String ACTION_VG_INPUT = "com.syvavel.player.VG_INPUT";
    public static final String ACTION_VG_EXIT = "com.syvavel.player.VG_EXIT";

    private ServerMainThread mServer;
    private final Set<Socket> mClients = new CopyOnWriteArraySet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mServer = new ServerMainThread(this);
        mServer.mListener = this;
        new Thread(mServer, "InputServer").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Called on the server's thread: each client is read on a thread of its own.
    @Override
    public void onClientConnect(final Socket socket) {
        final String remoteIp = socket.getInetAddress().getHostAddress();
        mClients.add(socket);
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    broadcast(new Intent(ACTION_VG_INPUT).putExtra("remoteIp", remoteIp).putExtra("data", line));
                }
            } catch (IOException e) {
                Log.i(TAG, "Client " + remoteIp + " closed: " + e.getMessage());
            }
            mClients.remove(socket);
            broadcast(new Intent(ACTION_VG_EXIT).putExtra("remoteIp", remoteIp));
        }, "InputClient " + remoteIp).start();
    }

    // Only this app's receivers get it.
    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        mServer.shutdown();
        for (Socket client : mClients) {
            try {
                client.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close a client", e);
            }
        }
        super.onDestroy();
    }
}
