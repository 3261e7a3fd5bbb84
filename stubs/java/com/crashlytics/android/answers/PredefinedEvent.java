// Plain stand-in for the Crashlytics Answers library: base of the predefined events.
package com.crashlytics.android.answers;

public abstract class PredefinedEvent<T extends PredefinedEvent> extends AnswersEvent<T> {
}
