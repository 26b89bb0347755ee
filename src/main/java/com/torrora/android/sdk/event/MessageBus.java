/*
 * Delivers SDK results to listeners. Receivers join with register and leave with unregister. post
 * queues one delivery of a message to all of them on the main thread's Handler, so receivers run
 * on the UI thread after post has returned.
 */
package com.torrora.android.sdk.event;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's message bus: getDefault() is the shared bus, post(msg) hands a message to every
 * registered receiver on the main thread.
 */
public class MessageBus {
    public interface Receiver {
        void onMessage(SdkMessage msg);
    }

    public static final MessageBus instance = new MessageBus();
    public final CopyOnWriteArrayList<Receiver> receivers = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static MessageBus getDefault() {
        return instance;
    }

    public void register(Receiver receiver) {
        // addIfAbsent keeps a receiver from being listed twice, so it gets each message once.
        receivers.addIfAbsent(receiver);
    }

    public void unregister(Receiver receiver) {
        receivers.remove(receiver);
    }

    public void post(final SdkMessage msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Receiver receiver : receivers) {
                    receiver.onMessage(msg);
                }
            }
        });
    }
}
