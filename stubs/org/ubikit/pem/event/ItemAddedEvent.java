// Stand-in for the platform's org.ubikit API: the driver added a device as an item.
package org.ubikit.pem.event;

import org.json.JSONObject;
import org.ubikit.AbstractPhysicalEnvironmentModelEvent;
import org.ubikit.PhysicalEnvironmentItem;
import org.ubikit.PhysicalEnvironmentItem.Type;

public class ItemAddedEvent extends AbstractPhysicalEnvironmentModelEvent {

	private final PhysicalEnvironmentItem item;

	public ItemAddedEvent(PhysicalEnvironmentItem item) {
		super(item.getUID());
		this.item = item;
	}

	public Type getItemType() {
		return item.getType();
	}

	public String[] getCapabilities() {
		return item.getCapabilitiesAsJSON().toList().toArray(new String[0]);
	}

	public JSONObject getUserProperties() {
		return item.getPropertiesAsJSONObject();
	}

	public JSONObject getConfiguration() {
		return item.getConfigurationAsJSON();
	}

	public interface Listener {
		void onEvent(ItemAddedEvent event);
	}
}
