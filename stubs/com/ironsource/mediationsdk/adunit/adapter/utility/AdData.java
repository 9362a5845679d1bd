/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> mConfiguration;

    public AdData(Map<String, Object> configuration) {
        mConfiguration = configuration;
    }

    public String getString(String key) {
        Object value = mConfiguration.get(key);
        return value == null ? null : value.toString();
    }
}
