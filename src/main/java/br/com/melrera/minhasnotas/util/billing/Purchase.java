package br.com.melrera.minhasnotas.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, from its JSON purchase data (productId is the sku).
 */
public class Purchase {
    private final String originalJson;
    private final String sku;

    Purchase(String purchaseData) throws JSONException {
        this.originalJson = purchaseData;
        this.sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
