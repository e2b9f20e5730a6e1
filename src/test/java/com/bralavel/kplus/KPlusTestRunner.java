package com.bralavel.kplus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient alone. android-all holds a few older
 * org.apache.http classes, SSLSocketFactory among them, that would otherwise hide httpclient's and
 * break its https requests; on a device the platform's classes and its legacy library agree.
 */
public class KPlusTestRunner extends RobolectricTestRunner {

	public KPlusTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
