// Stand-in for the in-app billing helper (Google Play In-app Billing v3 sample "util" classes):
// what the store reports as listed (and owned). The stand-in store lists nothing and nothing is
// owned.
package com.aldevia.util.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    Inventory() {
    }

    /** Returns the listing of the given product, or null if the store did not report it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
