/*
 * Stand-in for the SolarEngine SDK (not served by a registry): only the members the game calls.
 */
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SECustomEventModel {

    public final String eventName;
    public final JSONObject attributes;
    public final JSONObject properties;

    public SECustomEventModel(String eventName, JSONObject attributes, JSONObject properties) {
        this.eventName = eventName;
        this.attributes = attributes;
        this.properties = properties;
    }
}
