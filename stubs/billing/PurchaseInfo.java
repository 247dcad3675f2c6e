// Stand-in for the billing library's record of one purchase.
package billing;

public class PurchaseInfo {
    private final String skuId;
    private final String purchaseToken;
    private final String orderId;

    public PurchaseInfo(String skuId, String purchaseToken, String orderId) {
        this.skuId = skuId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
