package com.ixsatix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for tests in which the app makes HTTP requests. android-all carries a few
 * classes of Android's old built-in org.apache.http (e.g. conn.ssl.SSLSocketFactory) that do not
 * fit the HttpClient 4.2 the app is built with, so the sandbox takes org.apache.http from the test
 * class path instead (where the pom puts android-all last).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The class entry repeats what the package entry says; it is there because Robolectric reuses
        // a sandbox whose configuration differs only in not-acquired packages, not classes.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
