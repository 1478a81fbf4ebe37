// Plain stand-in for the store's billing service: no store is reached and every purchase answers
// unpaid, unless a test has set the product paid with setPurchasedForTest.
package study.bible.with.reference.and.commentary.billing;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BillingStandIn {

    public interface Listener {
        void onResult(boolean paid, String purchaseInfo);
    }

    // Product id -> purchase info of the products set paid.
    private static final Map<String, String> purchases = new HashMap<>();

    public static void purchase(Activity activity, String productId, Listener listener) {
        if (isPurchased(productId)) {
            listener.onResult(true, getPurchaseInfo(productId));
        } else {
            listener.onResult(false, null);
        }
    }

    public static boolean isPurchased(String productId) {
        return purchases.containsKey(productId);
    }

    public static String getPurchaseInfo(String productId) {
        return purchases.get(productId);
    }

    // Only a test's own call may use this; nothing in the app calls it.
    public static void setPurchasedForTest(String productId, String purchaseInfo) {
        purchases.put(productId, purchaseInfo);
    }
}
