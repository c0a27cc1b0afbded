/*
 * Client setup entry point that registers the client config first, then initializes the example
 * renderer.
 */
package com.lanvidex.vix.client;

import com.lanvidex.vix.client.exampleone.ExampleOneRenderer;
import com.lanvidex.vix.config.VIXClientConfig;

public final class VIXClient {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * method.
     */
    private VIXClient() {
    }

    public static void initialize() {
        VIXClientConfig.register();
        ExampleOneRenderer.init();
    }
}
