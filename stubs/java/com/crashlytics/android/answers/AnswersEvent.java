// Plain stand-in for the Crashlytics Answers library: base of the events.
package com.crashlytics.android.answers;

/**
 * Self-typed base so the put methods chain on the concrete event class.
 */
public abstract class AnswersEvent<T extends AnswersEvent> {

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        return (T) this;
    }
}
