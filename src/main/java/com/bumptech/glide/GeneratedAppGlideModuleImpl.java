/*
 * Connects Glide's generated-module hooks to one GlideConfigModule instance. applyOptions,
 * registerComponents and the manifest-parsing flag are handed straight to it, no module classes
 * are excluded, and every call for a factory returns a new factory object.
 */
package com.bumptech.glide;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import lannotec.GlideConfigModule;

/**
 * What Glide's annotation processor would generate for this app: Glide finds it by name, runs
 * the app's GlideConfigModule through it, and builds its request managers with the factory below.
 */
public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance serves all three delegated calls, so any state it keeps between applyOptions
     * and registerComponents is shared.
     */
    private final GlideConfigModule appGlideModule = new GlideConfigModule();

    public GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module is left out.
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
