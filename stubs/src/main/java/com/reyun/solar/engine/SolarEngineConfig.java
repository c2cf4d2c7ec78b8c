/*
 * Stand-in for the SolarEngine SDK (not served by a registry): only the members the game calls.
 */
package com.reyun.solar.engine;

public class SolarEngineConfig {

    public boolean debugModel;

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    public static class Builder {
        public SolarEngineConfig build() {
            return new SolarEngineConfig();
        }
    }
}
