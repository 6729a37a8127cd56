/*
 * Parses a JSON product description into fields, keeping the raw JSON for toString and the passed
 * item type in sku.
 */
package com.prilaren.cvc.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        sku = itemType;
        json = jsonSkuDetails;
        // Malformed JSON throws JSONException from here; optString gives an empty string for any
        // absent key.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }
}
