// Stand-in for the platform's org.ubikit API: the properties of an item were set.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class ItemPropertiesUpdatedEvent extends AbstractPhysicalEnvironmentModelEvent {

	public ItemPropertiesUpdatedEvent(String uid) {
		super(uid);
	}

	public interface Listener {
		void onEvent(ItemPropertiesUpdatedEvent event);
	}
}
