// Stand-in for the billing library's purchase listener (Play billing is not served here).
package billing;

import java.util.Map;

public interface PurchaseListener {
    void onPurchased(PurchaseInfo purchaseInfo);

    void onPurchaseRestored(PurchaseInfo purchaseInfo);

    void onProductsLoaded(Map<String, SkuInfo> products);
}
