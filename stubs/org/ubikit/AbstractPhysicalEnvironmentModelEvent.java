// Stand-in for the platform's org.ubikit API: an event about one item of the physical environment model.
package org.ubikit;

public abstract class AbstractPhysicalEnvironmentModelEvent {

	private final String sourceItemUID;

	protected AbstractPhysicalEnvironmentModelEvent(String sourceItemUID) {
		this.sourceItemUID = sourceItemUID;
	}

	public String getSourceItemUID() {
		return sourceItemUID;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " of " + sourceItemUID;
	}
}
