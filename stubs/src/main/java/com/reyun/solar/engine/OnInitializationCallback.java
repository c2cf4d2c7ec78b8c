/*
 * Stand-in for the SolarEngine SDK (not served by a registry): only the members the game calls.
 */
package com.reyun.solar.engine;

public interface OnInitializationCallback {

    void onInitializationCompleted(int code);
}
