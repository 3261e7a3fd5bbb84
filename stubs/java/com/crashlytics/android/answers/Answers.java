// Plain stand-in for the Crashlytics Answers library: events are accepted and nothing is recorded.
package com.crashlytics.android.answers;

/**
 * Entry point of the analytics calls; every log method ignores its event.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logAddToCart(AddToCartEvent event) {
    }

    public void logPurchase(PurchaseEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logStartCheckout(StartCheckoutEvent event) {
    }
}
