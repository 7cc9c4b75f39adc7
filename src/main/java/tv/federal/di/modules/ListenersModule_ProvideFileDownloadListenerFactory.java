/*
 * Exposes ListenersModule's listener set as a Provider; each get() goes through the module, so it
 * returns the module's single set, and a null result would throw.
 */
package tv.federal.di.modules;

import dagger.internal.Preconditions;

import java.util.HashSet;

import javax.inject.Provider;

public final class ListenersModule_ProvideFileDownloadListenerFactory
        implements Provider<HashSet> {
    private final ListenersModule module;

    public ListenersModule_ProvideFileDownloadListenerFactory(ListenersModule module) {
        this.module = module;
    }

    @Override
    public HashSet get() {
        return provideInstance(module);
    }

    public static HashSet provideInstance(ListenersModule module) {
        return proxyProvideFileDownloadListener(module);
    }

    public static ListenersModule_ProvideFileDownloadListenerFactory create(
            ListenersModule module) {
        return new ListenersModule_ProvideFileDownloadListenerFactory(module);
    }

    public static HashSet proxyProvideFileDownloadListener(
            ListenersModule instance) {
        // The module's field is final and set at construction, so this check passes on every call.
        return Preconditions.checkNotNull(
                instance.provideFileDownloadListener(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
