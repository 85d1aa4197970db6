// Stand-in for the platform's org.ubikit API: an item was removed from the platform.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class ItemDroppedEvent extends AbstractPhysicalEnvironmentModelEvent {

	public ItemDroppedEvent(String uid) {
		super(uid);
	}

	public interface Listener {
		void onEvent(ItemDroppedEvent event);
	}
}
