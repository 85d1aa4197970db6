// Stand-in for the platform's org.ubikit API: asks the driver to exit pairing mode.
package org.ubikit.pem.event;

import org.ubikit.AbstractPhysicalEnvironmentModelEvent;

public class ExitPairingModeEvent extends AbstractPhysicalEnvironmentModelEvent {

	public ExitPairingModeEvent() {
		super(null);
	}

	public interface Listener {
		void onEvent(ExitPairingModeEvent event);
	}
}
