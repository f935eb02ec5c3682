/*
 * Bound service that relays between app components and one network client over Android Messenger.
 * Components register their replyTo messenger, then send text or binary payloads that become
 * packets in a shared queue. A background thread started in onCreate connects on demand and sends
 * one queued packet per half-second pass while gbStart is true. Data from the server and
 * connection failures go back to every registered messenger, and any whose send fails is dropped.
 * onDestroy clears gbStart and disconnects on a separate thread.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.obmevik.netty.Client;
import com.obmevik.netty.ClientEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public class MessengerService extends Service {
    /**
     * Reply messengers of bound components: added by MSG_C_REGISTER, removed by MSG_C_UNREGISTER
     * or when a send to them throws RemoteException.
     */
    public ArrayList<Messenger> list_client = new ArrayList<Messenger>();
    /**
     * Packets waiting to be sent, oldest first; locked on itself whenever packets are added or
     * removed.
     */
    public ArrayList<ChannelBuffer> queue = new ArrayList<>();
    /**
     * volatile because the main thread writes it and the sender loop reads it on every pass.
     */
    public volatile boolean gbStart = false;

    /**
     * Codes named C_ arrive from bound components; MSG_S_CONNECTION_FAILURE goes out to them.
     * MSG_C_SEND_DATA is also used as the what of received data sent back to them.
     */
    static final int MSG_C_REGISTER = 1;
    static final int MSG_C_UNREGISTER = 2;
    static final int MSG_C_SEND_DATA = 11;
    static final int MSG_C_SEND_BIN_DATA = 12;
    static final int MSG_C_DISCONNECT = 99;
    static final int MSG_C_CHANGE_HOST = 100;
    static final int MSG_S_CONNECTION_FAILURE = 101;

    /**
     * Handler() binds to the creating thread's Looper, the main one for a service, so commands are
     * handled one at a time there.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    public Client client = null;

    @Override
    public void onCreate() {
        super.onCreate();
        client = Client.getInstance();
        // The client must be initialized before startSendMessage, because the loop calls connect
        // and send on it.
        client.initialize(Const.IP, Const.PORT, 3000L, clientEventListener);
        startSendMessage();
    }

    @Override
    public void onDestroy() {
        gbStart = false;
        // The loop sees gbStart false on its next pass and stops; disconnect itself returns at
        // once.
        disconnect();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the default start behaviour; the service is used by binding.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        /**
         * Weak so a pending message does not keep a destroyed service alive; handleMessage returns
         * early once it is gone.
         */
        private final WeakReference<MessengerService> reference;

        public IncomingHandler(MessengerService service) {
            reference = new WeakReference<MessengerService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (reference != null) {
                MessengerService service = reference.get();
                if (service == null) return;
                switch (msg.what) {
                    case MSG_C_REGISTER:
                        // Duplicates are not checked: registering twice adds the messenger twice,
                        // it then gets every reply twice, and one unregister removes only one
                        // entry.
                        service.list_client.add(msg.replyTo);
                        break;
                    case MSG_C_UNREGISTER:
                        service.list_client.remove(msg.replyTo);
                        break;
                    case MSG_C_SEND_DATA:
                        try {
                            // arg1 is the packet code and obj a String array; a wrong obj type
                            // throws ClassCastException, which is logged, and nothing is queued.
                            int code = msg.arg1;
                            String[] message = (String[]) msg.obj;
                            service.addMessage(code, message);
                        } catch (Exception e) {
                            Log.e("DEBUG", Log.getStackTraceString(e));
                        }
                        break;
                    case MSG_C_SEND_BIN_DATA:
                        try {
                            // obj must be a byte array; otherwise the cast fails, is logged, and
                            // the message is dropped.
                            byte[] message = (byte[]) msg.obj;
                            service.addMessage(message);
                        } catch (Exception e) {
                            Log.e("DEBUG", Log.getStackTraceString(e));
                        }
                        break;
                    case MSG_C_DISCONNECT:
                        service.disconnect();
                        break;
                    case MSG_C_CHANGE_HOST:
                        try {
                            // arg1 carries the port and obj the host name.
                            int port = msg.arg1;
                            String host = (String) msg.obj;
                            service.changeHost(host, port);
                        } catch (Exception e) {
                            Log.e("DEBUG", Log.getStackTraceString(e));
                        }
                        super.handleMessage(msg);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
    /************************************************************
     *
     * handler
     *
     ************************************************************/
    private ClientEventListener clientEventListener = new ClientEventListener() {
        @Override
        public void onRetryConnection() {
            // Called on the sender thread, which has no Looper: the toast is shown on the main one.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onConnectionFailure() {
            // Goes from the end so removing a dead messenger does not shift entries not yet
            // visited: with three clients and index 1 failing, index 0 is still reached unchanged.
            for (int i = list_client.size() - 1; i >= 0; i--) {
                try {
                    list_client.get(i).send(Message.obtain(null, MSG_S_CONNECTION_FAILURE));
                } catch (RemoteException e) {
                    list_client.remove(i);
                }
            }
        }

        @Override
        public void onMessageReceived(ChannelBuffer response) {
            for (int i = list_client.size() - 1; i >= 0; i--) {
                try {
                    // Each client gets its own copy of the buffer, so one reader moving its read
                    // index does not affect the others.
                    list_client.get(i).send(Message.obtain(null, MSG_C_SEND_DATA, response.copy()));
                } catch (RemoteException e) {
                    list_client.remove(i);
                }
            }
        }
    };

    /************************************************************
     *
     * method
     *
     ************************************************************/
    private void disconnect() {
        // Runs on a new thread so blocking network calls stay off the main thread, where both
        // handleMessage and onDestroy run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client != null) {
                        client.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("DEBUG", Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    private void changeHost(String host, int port) {
        if (client != null) {
            client.changeHost(host, port);
        }
    }

    /**
     * Packet.generate runs inside the lock; if it throws, the exception reaches handleMessage,
     * which logs it, and nothing is queued.
     */
    private void addMessage(int code, String message[]) throws Exception {
        synchronized (queue) {
            queue.add(Packet.generate(code, message));
        }
    }

    private void addMessage(byte[] message) throws Exception {
        synchronized (queue) {
            queue.add(Packet.generate(message));
        }
    }

    private void startSendMessage() {
        gbStart = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass connects only if something is queued, passing
                // Const.CONECTION_RETRY_COUNT to connect, then sends at most one packet, so ten
                // queued packets need at least about five seconds.
                while (gbStart) {
                    try {
                        boolean connected = false;
                        if (queue.size() > 0) {
                            if (client.connect(Const.CONECTION_RETRY_COUNT, 0)) {
                                connected = true;
                            }
                        }

                        if (connected) {
                            synchronized (queue) {
                                if (queue.size() > 0) {
                                    // remove(0) takes the oldest packet, keeping send order the
                                    // same as queue order.
                                    client.send(queue.remove(0));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DEBUG", Log.getStackTraceString(e));
                    }

                    // Interrupts are ignored, so only gbStart stops the loop. Any other exception
                    // is logged and the loop goes on.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }
}
