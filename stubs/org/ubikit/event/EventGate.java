// Stand-in for the platform's event gate: hands each posted event to every listener
// that implements the event's nested Listener interface.
package org.ubikit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventGate {

	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	public void addListener(Object listener) {
		listeners.add(listener);
	}

	public void postEvent(Object event) {
		for (Class<?> type : event.getClass().getClasses()) {
			if (!type.getSimpleName().equals("Listener"))
				continue;
			for (Object listener : listeners) {
				if (type.isInstance(listener)) {
					try {
						type.getMethod("onEvent", event.getClass()).invoke(listener, event);
					}
					catch (ReflectiveOperationException roe) {
						throw new IllegalStateException(roe);
					}
				}
			}
		}
	}
}
