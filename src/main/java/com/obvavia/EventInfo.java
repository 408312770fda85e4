package com.obvavia;

/** What is known of the event that ended a dialog or view controller. */
public class EventInfo {
}
