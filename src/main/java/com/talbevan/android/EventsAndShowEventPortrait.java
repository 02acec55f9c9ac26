/*
 * A subclass with no members of its own, so it behaves exactly like EventsAndShowEvent.
 */
package com.talbevan.android;

public class EventsAndShowEventPortrait extends EventsAndShowEvent {
}
