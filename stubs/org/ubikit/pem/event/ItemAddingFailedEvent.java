// Stand-in for the platform's org.ubikit API: the driver could not add a device as an item.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class ItemAddingFailedEvent extends AbstractPhysicalEnvironmentModelEvent {

	private final int errorCode;
	private final String reason;

	public ItemAddingFailedEvent(String uid, int errorCode, String reason) {
		super(uid);
		this.errorCode = errorCode;
		this.reason = reason;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getReason() {
		return reason;
	}

	public interface Listener {
		void onEvent(ItemAddingFailedEvent event);
	}
}
