package com.pribevex.mguard;

import java.security.AccessController;
import java.security.Provider;

public final class JsseProvider extends Provider {

    public JsseProvider() {
        // Registered under "HarmonyJSSE" version 1.0, and set up inside a privileged action.
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        AccessController.doPrivileged(new ProviderSetupAction(this));
    }
}
