// Stand-in for Crashlytics Answers' PurchaseEvent (Fabric's analytics service).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    /**
     * A null currency throws here; Answers' own PurchaseEvent checks for null and leaves the
     * attribute out.
     */
    public PurchaseEvent putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }

    public PurchaseEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }

    public PurchaseEvent putItemType(String itemType) {
        return put("itemType", itemType);
    }

    public PurchaseEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
