// Stand-in for the platform's org.ubikit API: asks the driver to add a device as an item.
package org.ubikit.pem.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class AddItemEvent extends AbstractPhysicalEnvironmentModelEvent {

	private final JSONObject properties;
	private final List<String> capabilities = new ArrayList<String>();

	public AddItemEvent(String uid, JSONObject properties) {
		super(uid);
		this.properties = properties;
	}

	public void addCapabilities(String[] capabilities) {
		this.capabilities.addAll(Arrays.asList(capabilities));
	}

	public String[] getCapabilities() {
		return capabilities.toArray(new String[0]);
	}

	public JSONObject getProperties() {
		return properties;
	}

	public interface Listener {
		void onEvent(AddItemEvent event);
	}
}
