// Stand-in for the Play in-app billing helper: no store is here, so nothing can be bought; only a
// test may mark a SKU as owned (BillingHelper.setOwnedForTest).
package big.joker.videoplayer.popupVideoModule.billing;

/**
 * An owned item. Only BillingHelper.setOwnedForTest makes one.
 */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
