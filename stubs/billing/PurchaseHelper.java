// Stand-in for the billing library (Play billing is not served here). It answers unpaid: a
// purchase request is remembered and never completes. Only a test's own call to deliverPurchase
// reports a purchase to the listener.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class PurchaseHelper {
    private PurchaseListener listener;
    private String requestedProductId;

    public PurchaseHelper(Context context, List<String> subsProducts, List<String> inAppProducts,
                          List<String> products, String licenseKey, boolean logging) {
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    public void purchase(Activity activity, String productId) {
        requestedProductId = productId;
    }

    /** The product of the last purchase request, or null. */
    public String getRequestedProductId() {
        return requestedProductId;
    }

    /** For tests only: reports a purchase as billing would. */
    public void deliverPurchase(PurchaseInfo purchaseInfo) {
        listener.onPurchased(purchaseInfo);
    }
}
