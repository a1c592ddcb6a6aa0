package kd.fi.er.business.trip.util;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * The trip sync settings, kept with the project's other settings.
 */
public class TripSyncConfigUtil {

    /** False when the setting is not there. */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ErStdConfig.isValueTrue(key, defaultValue);
    }

    public static int getIntValue(String key, int defaultValue) {
        String value = ErStdConfig.get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
