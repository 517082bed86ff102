package com.syvavel.app.run;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving GameStreamDecoder as it is: Robolectric would otherwise replace
 * its native methods and its loading of the "gameplayer" library. A JVM loads that library in one
 * class loader only, so every test and run that plays a stream uses this runner and the same
 * @Config, and shares one sandbox.
 */
public class PlayerTestRunner extends RobolectricTestRunner {
    public PlayerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentClass("com.syvavel.gameplayer.GameStreamDecoder")
                .build();
    }
}
