// Stand-in for the platform's org.ubikit API: the items the platform holds.
package org.ubikit.service;

import java.util.Collection;

import org.ubikit.PhysicalEnvironmentItem;

public interface RootPhysicalEnvironmentModelService {

	Collection<PhysicalEnvironmentItem> getAllItems();

	PhysicalEnvironmentItem getItem(String uid);

	void removeItem(String uid);
}
