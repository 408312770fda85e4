package com.obvavia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Named notifications: observers added under a name are told of each post of that name. */
public class Notification {

	private static final Map<String, List<NotificationObserver>> sObservers = new HashMap<>();

	public static synchronized void addObserver(String name, NotificationObserver observer) {
		List<NotificationObserver> list = sObservers.computeIfAbsent(name, k -> new ArrayList<>());
		if (!list.contains(observer))
			list.add(observer);
	}

	public static synchronized void removeObserver(String name, NotificationObserver observer) {
		List<NotificationObserver> list = sObservers.get(name);
		if (list != null)
			list.remove(observer);
	}

	public static synchronized boolean isObserverExisted(String name, NotificationObserver observer) {
		List<NotificationObserver> list = sObservers.get(name);
		return list != null && list.contains(observer);
	}

	/** Tells every observer of the name, in the order they were added. */
	public static void post(String name, Object object) {
		List<NotificationObserver> list;
		synchronized (Notification.class) {
			List<NotificationObserver> current = sObservers.get(name);
			if (current == null)
				return;
			list = new ArrayList<>(current);
		}
		NotificationArgument argument = new NotificationArgument(object);
		for (NotificationObserver observer : list)
			observer.notify(name, argument);
	}
}
