/*
 * Stand-in for Fabric Answers' CustomEvent (see Answers): a named event with attributes.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        put("name", eventName);
    }
}
