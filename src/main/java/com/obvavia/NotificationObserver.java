/*
 * Receives each post of a name it was added under.
 */
package com.obvavia;

public interface NotificationObserver {
	void notify(String name, NotificationArgument argument);
}
