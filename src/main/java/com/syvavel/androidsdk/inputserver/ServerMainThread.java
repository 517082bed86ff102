/*
 * Runs a TCP server that advertises itself on the local network through DNS-SD and hands each
 * accepted client socket to a listener. run binds a socket, preferring the port saved in shared
 * preferences, registers the service, polls until registration succeeds or fails, then loops on
 * accept until stopped. shutdown, called from another thread, sets the stop flag and closes the
 * socket so that a blocked accept returns. run and shutdown share a compare-and-set flag, so the
 * service is unregistered at most once.
 */
package com.syvavel.androidsdk.inputserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerMainThread implements Runnable, NsdManager.RegistrationListener {

    private static final String TAG = "ServerThread";

    /**
     * Set on the NSD callback thread and read by the polling loops in run, hence volatile.
     */
    private volatile boolean mServiceRegistered = false;
    private volatile boolean mShouldStop = false;
    /**
     * Whichever of run's ending or shutdown wins the compare-and-set does the unregistering; the
     * other skips it.
     */
    private final AtomicBoolean mShouldUnregister = new AtomicBoolean(true);
    private volatile ServerSocket mServerSocket;
    private Context mContext;

    public static final String SERVICE_TYPE = "_http._tcp.";
    public static final String SERVICE_NAME = "GamepadInput";

    public ServerMainThread(Context context) {
        mContext = context;
    }

    public interface Listener {
        void onClientConnect(Socket socket);
    }

    Listener mListener;

    @Override
    public void run() {

        SharedPreferences prefs = mContext.getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        // Zero on the first run, which makes ServerSocket bind any free port.
        int port = prefs.getInt("PORT", 0);

        try {
            mServerSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.e(TAG, "Error creating server socket", e);

            // If the saved port cannot be bound, fall back to any free port; if that fails too,
            // run returns without registering or accepting.
            try {
                mServerSocket = new ServerSocket(0);
            } catch (IOException e2) {
                Log.e(TAG, "Error creating server socket * 2", e2);
                return;
            }
        }

        // Saves the bound port so the next run tries the same one first.
        prefs.edit().putInt("PORT", mServerSocket.getLocalPort()).apply();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(mServerSocket.getLocalPort());
        serviceInfo.setServiceName(SERVICE_NAME);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setAttribute("model", Build.MODEL);
        NsdManager nsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);

        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);

        // Ends on success, on interrupt, or when onRegistrationFailed sets mShouldStop, which also
        // skips the accept loop below.
        while (!Thread.currentThread().isInterrupted() && !mShouldStop && !mServiceRegistered) {
            Log.v(TAG, "Waiting for registration success");
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag that the exception cleared, so the loop conditions
                // see it and exit.
                Thread.currentThread().interrupt();
            }
        }

        while (!Thread.currentThread().isInterrupted() && !mShouldStop) {
            try {
                // Closing the socket in shutdown makes this throw; the catch logs it and the loop
                // condition then sees mShouldStop.
                Socket client = mServerSocket.accept();   // blocking

                Log.d(TAG, "New client comes in " + client);

                // Copied to a local so the null check and the call use the same listener; the
                // client socket is handed on and not closed here.
                Listener listener = mListener;
                if (listener != null) {
                    listener.onClientConnect(client);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error waiting client", e);
            }
        }

        // Unregisters only if registration succeeded and shutdown has not already done it.
        if (mServiceRegistered && mShouldUnregister.compareAndSet(true, false)) {
            nsdManager.unregisterService(this);
        }

        try {
            mServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing server socket");
        }
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
        Log.e(TAG, "Unable to register service: " + nsdServiceInfo + " " + errorCode);
        // Also ends the accept loop before it starts, because run checks this flag after the
        // registration wait.
        mShouldStop = true;
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        Log.d(TAG, "Service registered: " + nsdServiceInfo);
        mServiceRegistered = true;
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
    }

    public void shutdown() {
        NsdManager nsdManager;
        mShouldStop = true;

        nsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);

        // The socket may still be unbound here if run has not reached that step yet.
        if (nsdManager != null && mServiceRegistered && mShouldUnregister.compareAndSet(true, false)) {
            nsdManager.unregisterService(this);
        }

        try {
            // Null until run has made the socket, or if it could bind none.
            if (mServerSocket != null) mServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing server socket");
        }
    }

}
