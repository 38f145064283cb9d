/*
 * Extends Robolectric's AndroidConfigurer so the sandbox keeps its default instrumentation but
 * does not acquire any class under org.apache.http.
 */
package com.evdefen.android.apps.evdefen;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

import javax.inject.Inject;

/** Keeps android-all's old org.apache.http classes from shadowing httpclient 4.5 in the sandbox. */
public class HttpClassesConfigurer extends AndroidConfigurer {
    @Inject
    public HttpClassesConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // The default rules are applied first; the package exclusion is then added on top of them.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
