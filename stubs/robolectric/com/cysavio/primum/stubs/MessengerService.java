package com.cysavio.primum.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a device's Messenger service, another app on the terminal (PayByrd, NexGo Smart
 * POS, PAX Neptune, Sunmi P2SE, SIBS HAL, Verifone PSDK). Hand binder() to Robolectric for the
 * component the helper binds. It keeps every request it receives; a register message stores the
 * client's reply messenger, an unregister message drops it, and both get no answer, like the
 * messages listed as silent. Every other request is answered, to its replyTo or else to the
 * registered client, with the same what, arg1 and arg2 (the service's status, 0 for done) and a
 * bundle holding each of the request's values as text.
 */
public class MessengerService extends Handler {

    public final List<Message> received = new ArrayList<>();
    public int status;
    private final int registerWhat;
    private final int unregisterWhat;
    private final Set<Integer> silentWhats;
    private final Messenger messenger = new Messenger(this);
    private Messenger client;

    public MessengerService(int registerWhat, int unregisterWhat, Integer... silentWhats) {
        super(Looper.getMainLooper());
        this.registerWhat = registerWhat;
        this.unregisterWhat = unregisterWhat;
        this.silentWhats = new HashSet<>(Arrays.asList(silentWhats));
    }

    public IBinder binder() {
        return messenger.getBinder();
    }

    public boolean hasClient() {
        return client != null;
    }

    /** The requests received with one what code. */
    public List<Message> received(int what) {
        List<Message> found = new ArrayList<>();
        for (Message message : received)
            if (message.what == what)
                found.add(message);
        return found;
    }

    @Override
    public void handleMessage(Message request) {
        received.add(Message.obtain(request));
        if (request.what == registerWhat) {
            client = request.replyTo;
            return;
        }
        if (request.what == unregisterWhat) {
            client = null;
            return;
        }
        Messenger target = request.replyTo != null ? request.replyTo : client;
        if (silentWhats.contains(request.what) || target == null)
            return;

        Message reply = Message.obtain(null, request.what, request.arg1, status);
        Bundle values = new Bundle();
        Bundle data = request.peekData();
        if (data != null)
            for (String key : data.keySet())
                values.putString(key, String.valueOf(data.get(key)));
        reply.setData(values);
        try {
            target.send(reply);
        } catch (RemoteException e) {
            client = null;
        }
    }
}
