// Stand-in for the platform's org.ubikit API: asks the driver to enter pairing mode.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class EnterPairingModeEvent extends AbstractPhysicalEnvironmentModelEvent {

	public EnterPairingModeEvent() {
		super(null);
	}

	public interface Listener {
		void onEvent(EnterPairingModeEvent event);
	}
}
