// Stand-in for the Play in-app billing helper: no store is here, so nothing can be bought; only a
// test may mark a SKU as owned (BillingHelper.setOwnedForTest).
package big.joker.videoplayer.popupVideoModule.billing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, as of the query. With no store it is empty, unless a test has marked
 * a SKU as owned.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(Collection<String> ownedSkus) {
        for (String sku : ownedSkus) {
            purchases.put(sku, new Purchase(sku));
        }
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
