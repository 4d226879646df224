/*
 * Provides lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory from MailAppModule;
 * MailAppModule_ServiceBuilderFactoryV2Factory supplies the same-named type from lv.inbox.v2.rest,
 * so the import decides which one this class handles.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;

public final class MailAppModule_ServiceBuilderFactoryFactory implements Factory<ServiceBuilder.Factory> {
    private final MailAppModule module;

    public MailAppModule_ServiceBuilderFactoryFactory(MailAppModule module) {
        this.module = module;
    }

    @Override
    public ServiceBuilder.Factory get() {
        return serviceBuilderFactory(module);
    }

    public static MailAppModule_ServiceBuilderFactoryFactory create(MailAppModule module) {
        return new MailAppModule_ServiceBuilderFactoryFactory(module);
    }

    /**
     * Calls the module's serviceBuilderFactory() on each use and fails fast with
     * NullPointerException on null.
     */
    public static ServiceBuilder.Factory serviceBuilderFactory(MailAppModule instance) {
        return Preconditions.checkNotNull(instance.serviceBuilderFactory(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
