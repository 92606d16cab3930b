/*
 * Stand-in for Fabric Answers' PurchaseEvent (see Answers).
 */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Each put stores one attribute under a fixed key and returns this event for chaining.
 */
public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    public PurchaseEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public PurchaseEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }

    public PurchaseEvent putItemName(String name) {
        return put("itemName", name);
    }

    public PurchaseEvent putItemType(String type) {
        return put("itemType", type);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
