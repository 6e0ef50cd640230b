// Stand-in for the in-app billing helper (Google Play In-app Billing v3 sample "util" classes):
// a product's store listing (its JSON). The stand-in store lists none, so callers fall back to
// the prices written in the app.
package com.aldevia.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mPrice;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mPrice = new JSONObject(mJson).optString("price");
    }

    /** The formatted price, e.g. "$4.99". */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
