package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Job 1: the bundle starts inside the workbench through its Activator. */
class StartInEclipse
{
	@Test
	void bundleIsActiveThroughItsActivator()
	{
		Bundle bundle = Platform.getBundle("com.zaltenex");
		assertNotNull(bundle);
		assertNotNull(Activator.waitForStart());
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}
}
