// Stand-in for the platform's org.ubikit API: the driver saw a new device in pairing mode.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;
import org.ubikit.PhysicalEnvironmentItem.Type;

public class NewItemEvent extends AbstractPhysicalEnvironmentModelEvent {

	/** Whether the user has to select one of the capabilities */
	public enum CapabilitySelection {NO, YES};

	private final Type itemType;
	private final String[] capabilities;

	public NewItemEvent(String uid, Type itemType, String[] capabilities) {
		super(uid);
		this.itemType = itemType;
		this.capabilities = capabilities;
	}

	public Type getItemType() {
		return itemType;
	}

	public String[] getCapabilities() {
		return capabilities;
	}

	public CapabilitySelection doesCapabilitiesHaveToBeSelected() {
		return capabilities.length > 1 ? CapabilitySelection.YES : CapabilitySelection.NO;
	}

	public interface Listener {
		void onEvent(NewItemEvent event);
	}
}
