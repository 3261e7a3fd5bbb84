// Plain stand-in for the Crashlytics Answers library: the LoginEvent event.
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {

    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
