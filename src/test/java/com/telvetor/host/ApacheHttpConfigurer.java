package com.telvetor.host;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all carries old copies of a few org.apache.http classes; the app is built against
 * httpclient 4.5, so those classes are loaded from the class path instead. The internet stand-in's
 * servers are loaded outside the sandbox too, so they start once per JVM.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
    @Inject
    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("com.telvetor.standin.net.");
    }
}
