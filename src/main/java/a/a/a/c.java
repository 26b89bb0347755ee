package a.a.a;

import android.os.Handler;
import android.os.Looper;

import com.torrora.android.sdk.event.SdkMessage;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's message bus: d() is the shared bus, a(msg) hands a message to every registered
 * receiver on the main thread.
 */
public class c {
    public interface Receiver {
        void onMessage(SdkMessage msg);
    }

    public static final c instance = new c();
    public final CopyOnWriteArrayList<Receiver> receivers = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static c d() {
        return instance;
    }

    public void register(Receiver receiver) {
        receivers.addIfAbsent(receiver);
    }

    public void unregister(Receiver receiver) {
        receivers.remove(receiver);
    }

    public void a(final SdkMessage msg) {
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
