/*
 * Turns a SchedulingProperties instance into its mockup by asking the DFC mockup factory first and
 * the filesystem one second, and returns the first match.
 */
package com.seldevia.cis.service.internal.adapter.mockup;

import com.seldevia.cis.service.internal.adapter.dfc.MockupDfcTypedFactory;
import com.seldevia.cis.service.internal.adapter.mockup.filesystem.MockupFsTypedFactory;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

public class MockupAdapterTypedFactory
{
	public static SchedulingProperties createMockup(SchedulingProperties schedulingProperties)
	{
		// Order matters: an object that both factories accept is handled by the DFC one, and
		// anything neither accepts ends in IllegalArgumentException naming the properties.
		if (MockupDfcTypedFactory.canCreateMockupFor(schedulingProperties))
			return MockupDfcTypedFactory.createMockup(schedulingProperties);

		if (MockupFsTypedFactory.canCreateMockupFor(schedulingProperties))
			return MockupFsTypedFactory.createMockup(schedulingProperties);

		throw new IllegalArgumentException("Unsupported type for " + schedulingProperties);
	}
}
