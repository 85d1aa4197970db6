// Stand-in for the platform's org.ubikit API: an item held by the platform.
package org.ubikit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ubikit.event.EventGate;
import org.ubikit.pem.event.ItemPropertiesUpdatedEvent;

public class PhysicalEnvironmentItem {

	public enum Type {SWITCH, SENSOR, ACTUATOR, METER};

	private final String uid;
	private final Type type;
	private final String[] capabilities;
	private JSONObject properties;
	private final EventGate eventGate;

	public PhysicalEnvironmentItem(String uid, Type type, String[] capabilities, JSONObject properties, EventGate eventGate) {
		this.uid = uid;
		this.type = type;
		this.capabilities = capabilities;
		this.properties = properties;
		this.eventGate = eventGate;
	}

	public String getUID() {
		return uid;
	}

	public Type getType() {
		return type;
	}

	public JSONArray getCapabilitiesAsJSON() {
		return new JSONArray(capabilities);
	}

	public JSONObject getPropertiesAsJSONObject() {
		return properties;
	}

	public JSONObject getConfigurationAsJSON() {
		return new JSONObject();
	}

	public void setPropertiesFromJSONObject(JSONObject properties) {
		this.properties = properties;
		eventGate.postEvent(new ItemPropertiesUpdatedEvent(uid));
	}
}
