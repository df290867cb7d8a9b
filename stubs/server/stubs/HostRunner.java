/*
 * Stand-in for the Android runtime's class loading: Robolectric's android-all jar carries its own
 * copy of cbor-java, which Robolectric would load before the app's. As on a device, the app gets
 * the cbor-java that it is built with (cbor-java 0.9 and the Map stand-in in stubs/java).
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("co.nstant.in.cbor.")
                .build();
    }
}
