package com.pribevex.mguard;

import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * Sets up JsseProvider: its TLS context is the class that the platform's own provider serves TLS
 * with.
 */
final class ProviderSetupAction implements PrivilegedAction<Void> {

    private final Provider provider;

    ProviderSetupAction(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Void run() {
        Provider[] platform = Security.getProviders("SSLContext.TLS");
        if (platform != null) {
            provider.put("SSLContext.TLS", platform[0].getService("SSLContext", "TLS").getClassName());
        }
        return null;
    }
}
