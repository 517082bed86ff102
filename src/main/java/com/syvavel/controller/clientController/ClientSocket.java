/*
 * Runs a one-client TCP server on port 3001 in a background thread and turns each incoming
 * MessageJson into an ActionEnum plus a data string, then notifies this Observable's observers,
 * who read them through getResponse and getData. getInstance creates one shared instance. start
 * launches the server thread, and stop ends its loop and closes the server socket and stream
 * managers. Each pass of the loop clears the previous connection, accepts one client, attaches an
 * observer to an InputStreamManager, creates an OutputStreamManager, and then polls until the
 * server socket closes. sendMessage writes only once a client has connected.
 */
package com.syvavel.controller.clientController;

import android.content.Context;

import com.syvavel.controller.clientController.SocketManager.InputStreamManager;
import com.syvavel.controller.clientController.SocketManager.OutputStreamManager;
import com.syvavel.controller.clientController.actions.ActionEnum;
import com.syvavel.controller.clientController.actions.MessageJson;
import com.syvavel.controller.clientController.actions.StateEnum;
import com.syvavel.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ClientSocket extends Observable {

    /**
     * Created on the first getInstance call, so later calls ignore the context they pass.
     */
    private static ClientSocket clientSocket = null;
    private static final String TAG = "RemoteSocket";

    /**
     * Volatile so that run(), on the server thread, sees the replacement made by stop() on another
     * thread.
     */
    private volatile Thread socketServerThread;
    private InputStreamManager inputStreamManager;
    private OutputStreamManager outputStreamManager;
    private ServerSocket serverSocket;
    private Context context;

    /**
     * Holds the string form of each accepted client's address; entries are added and never
     * removed, and a repeat address collapses into the existing entry.
     */
    private Set<String> ipRemoteList;

    /**
     * Written by the input observer just before notifyObservers, so observers read the latest
     * title and data in update().
     */
    private ActionEnum actionEnumResponse;
    private String data;

    protected static final int socketServerPort = 3001;

    public static ClientSocket getInstance(Context context) {
        if (clientSocket == null) {
            clientSocket = new ClientSocket(context);
        }
        return clientSocket;
    }

    private ClientSocket(Context context) {
        this.context = context;
        ipRemoteList = new HashSet<>();
        socketServerThread = new Thread(new SocketServerThread());
    }

    public Context getContext() {
        return context;
    }

    /**
     * A Thread object can be started only once. Calling start() while the server runs does
     * nothing, and after stop() the fresh thread is not alive, so it starts.
     */
    public void start() {
        if(!socketServerThread.isAlive()) {
            socketServerThread.start();
        }
    }

    public void stop() {
        // The server loop runs only while its thread is socketServerThread: a new one ends it
        // without reopening the server, and start() can start again.
        socketServerThread = new Thread(new SocketServerThread());
        // Closing the server socket unblocks a pending accept() with an IOException, which run()
        // catches before its loop check sees the new thread and exits.
        if(serverSocket != null) {
            try {
                serverSocket.close();
                if(inputStreamManager != null) {
                    inputStreamManager.stop();
                }
                if(outputStreamManager != null) {
                    outputStreamManager.stop();
                }
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "IOException", e);
            }
        }
    }

    /**
     * Sends the state's message as the title with no data, and is silently dropped while no client
     * has connected.
     */
    public void sendMessage(StateEnum stateEnum) {
        if(outputStreamManager != null) {
            outputStreamManager.sendMessage(new MessageJson(stateEnum.getMessage()));
        }
    }

    public void sendMessage(StateEnum stateEnum, String data) {
        if(outputStreamManager != null) {
            outputStreamManager.sendMessage(new MessageJson(stateEnum.getMessage(), data));
        }
    }

    public ActionEnum getResponse() {
        return actionEnumResponse;
    }

    public String getData() {
        return data;
    }

    public static int getSocketServerPort() {
        return socketServerPort;
    }

    /**
     * Used as a Runnable inside socketServerThread, so currentThread() in run() is that wrapper
     * thread and equals the field until stop() replaces it.
     */
    private class SocketServerThread extends Thread {

        @Override
        public void run() {
            Thread currentThread = currentThread();
            while (socketServerThread == currentThread) {
                try {
                    Logger.INSTANCE.d(TAG, "init");
                    // The old server socket must be closed before new ServerSocket(3001) can bind
                    // the port. If binding fails, the IOException is logged and the loop tries
                    // again at once.
                    if(serverSocket != null) {
                        serverSocket.close();
                    }

                    if(inputStreamManager != null) {
                        inputStreamManager.stop();
                    }

                    if(outputStreamManager != null) {
                        outputStreamManager.stop();
                    }
                    serverSocket = new ServerSocket(socketServerPort);
                    Logger.INSTANCE.d(TAG, "accept");
                    // Blocks until one client connects, so only one connection is served at a
                    // time.
                    final Socket socket = serverSocket.accept();
                    ipRemoteList.add(socket.getInetAddress().toString());
                    Logger.INSTANCE.d(TAG, "start");
                    inputStreamManager = InputStreamManager.getInstance(socket.getInputStream());
                    inputStreamManager.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object o) {
                            if (!inputStreamManager.isError()) {
                                Logger.INSTANCE.d(TAG, "message");
                                MessageJson response = inputStreamManager.getResponse();
                                try {
                                    // The title must match an ActionEnum constant name exactly. A
                                    // title such as "foo" throws IllegalArgumentException, which
                                    // is logged, and observers are not notified.
                                    actionEnumResponse = ActionEnum.valueOf(response.getTitle());
                                    data = response.getData();
                                    setChanged();
                                    notifyObservers();
                                } catch(IllegalArgumentException e) {
                                    Logger.INSTANCE.e(TAG, "ClientSocketManager observer", e);
                                }
                            } else {
                                try {
                                    Logger.INSTANCE.d(TAG, "error");
                                    // Closing the server socket ends the polling loop below, so
                                    // the outer loop reopens the server for a new client.
                                    if(serverSocket != null) {
                                        serverSocket.close();
                                    }
                                    if(socket != null) {
                                        socket.close();
                                    }
                                    if(inputStreamManager != null) {
                                        inputStreamManager.stop();
                                    }
                                    if(outputStreamManager != null) {
                                        outputStreamManager.stop();
                                    }
                                } catch (IOException e) {
                                    Logger.INSTANCE.e(TAG, "IOException", e);
                                }
                            }
                        }
                    });
                    outputStreamManager = OutputStreamManager.getInstance(socket.getOutputStream());
                    // isConnected() stays true once the socket has connected, so this loop in
                    // effect waits, one second per check, for serverSocket to be closed by the
                    // error path or by stop().
                    while (socket.isConnected() && !serverSocket.isClosed()) {
                        currentThread.sleep(1000);
                    }
                } catch (IOException e) {
                    Logger.INSTANCE.e(TAG, "IOException", e);
                } catch (InterruptedException e) {
                    Logger.INSTANCE.e(TAG, "InterruptedException", e);
                }
            }
        }
    }

    private class SocketServerReplyThread extends Thread {

        private Socket hostThreadSocket;

        SocketServerReplyThread(Socket socket) {
            hostThreadSocket = socket;
        }

        /**
         * Writes the fixed text ended by a carriage return as UTF-8, then closes the stream, which
         * also closes the socket.
         */
        @Override
        public void run() {
            try {
                OutputStream outputStream = hostThreadSocket.getOutputStream();
                String message = "server response";
                message += "\r";
                outputStream.write(message.getBytes("UTF-8"));
                outputStream.close();
                Logger.INSTANCE.d(TAG, "server response");
            } catch (IOException e) {
                Logger.INSTANCE.e(TAG, "IOException", e);
            }
        }
    }
}
