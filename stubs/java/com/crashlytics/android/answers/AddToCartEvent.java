// Plain stand-in for the Crashlytics Answers library: the AddToCartEvent event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Each put method drops its value; Answers records it as an attribute.
 */
public class AddToCartEvent extends PredefinedEvent<AddToCartEvent> {

    public AddToCartEvent putItemPrice(BigDecimal itemPrice) {
        return this;
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return this;
    }

    public AddToCartEvent putItemName(String itemName) {
        return this;
    }

    public AddToCartEvent putItemType(String itemType) {
        return this;
    }

    public AddToCartEvent putItemId(String itemId) {
        return this;
    }
}
