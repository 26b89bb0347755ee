/*
 * Fakes Play billing with static state: purchase replies through the listener according to the
 * answer set by setAnswer, each paid purchase waits in unfinished until consume drops it by order
 * number, and unfinishedPurchases returns a copy.
 */
package store;

import android.app.Activity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the Google Play store's billing service, which is not served here. It answers
 * every purchase unpaid unless a test's own call to setAnswer says otherwise. A paid purchase is
 * signed with the SHA-256 of its data and stays unfinished until consumed.
 */
public class PlayStore {
    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int CANCELLED = 2;

    public static class Purchase {
        public final String orderNo;
        public final String data;
        public final String signature;

        public Purchase(String orderNo, String data, String signature) {
            this.orderNo = orderNo;
            this.data = data;
            this.signature = signature;
        }
    }

    public interface Listener {
        void onPurchased(Purchase purchase);

        void onUnpaid();

        void onCancelled();
    }

    static int answer = UNPAID;
    static final List<Purchase> unfinished = new CopyOnWriteArrayList<>();

    /** For tests only. */
    public static void setAnswer(int answer) {
        PlayStore.answer = answer;
    }

    public static void purchase(Activity activity, String productId, String skuType, String orderNo, Listener listener) {
        if (answer == CANCELLED) {
            listener.onCancelled();
            return;
        }
        if (answer != PAID) {
            listener.onUnpaid();
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("orderId", "GPA." + UUID.randomUUID());
            data.put("packageName", activity.getPackageName());
            data.put("productId", productId);
            data.put("purchaseTime", System.currentTimeMillis());
            data.put("purchaseState", 0);
            data.put("developerPayload", orderNo);
            data.put("purchaseToken", UUID.randomUUID().toString());
            String text = data.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Google Play signs purchase data with an RSA key; this stub uses a plain hex digest
            // instead.
            Purchase purchase = new Purchase(orderNo, text, String.format("%064x", new BigInteger(1, digest)));
            unfinished.add(purchase);
            listener.onPurchased(purchase);
        } catch (Exception e) {
            listener.onUnpaid();
        }
    }

    public static List<Purchase> unfinishedPurchases() {
        return new ArrayList<>(unfinished);
    }

    public static void consume(String orderNo) {
        for (Purchase purchase : unfinished) {
            if (purchase.orderNo.equals(orderNo)) {
                unfinished.remove(purchase);
            }
        }
    }
}
