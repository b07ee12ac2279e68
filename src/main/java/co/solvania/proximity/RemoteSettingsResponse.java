/*
 * Holds one settings answer. No setters or constructor arguments exist, so the fields are set only
 * by whatever builds the object from the server data, and the getters return the boxed values
 * unchanged so that null marks a field left out.
 */
package co.solvania.proximity;

/**
 * Contains the settings that the server answers to app/settings. Intervals and default times are in
 * seconds; a value left out is null and keeps the current setting.
 */
class RemoteSettingsResponse {

    /**
     * Boxed types let an absent value stay null; a primitive would turn it into 0.
     */
    private Long settingsInterval;
    private Long nearbyInterval;
    private Long minNearbyInterval;
    private Long retryInterval;
    private Integer defaultDwell;
    private Integer defaultHover;
    private Integer defaultGeofenceDwell;
    private String logLevel;
    private Boolean debugMessages;

    /**
     * In seconds, as the name says; ServiceController schedules in milliseconds, so callers must
     * multiply by 1000.
     */
    Long getSettingsIntervalSeconds() {
        return settingsInterval;
    }

    Long getNearbyIntervalSeconds() {
        return nearbyInterval;
    }

    Long getMinNearbyIntervalSeconds() {
        return minNearbyInterval;
    }

    Long getRetryIntervalSeconds() {
        return retryInterval;
    }

    Integer getDefaultDwellSeconds() {
        return defaultDwell;
    }

    Integer getDefaultHoverSeconds() {
        return defaultHover;
    }

    Integer getDefaultGeofenceDwellSeconds() {
        return defaultGeofenceDwell;
    }

    /** @return "debug", "warn", "error" or "off", or null */
    String getLogLevel() {
        return logLevel;
    }

    Boolean getDebugMessages() {
        return debugMessages;
    }

    @Override
    public String toString() {
        return "RemoteSettingsResponse{settingsInterval=" + settingsInterval +
                ", nearbyInterval=" + nearbyInterval + ", minNearbyInterval=" + minNearbyInterval +
                ", retryInterval=" + retryInterval + ", defaultDwell=" + defaultDwell +
                ", defaultHover=" + defaultHover + ", defaultGeofenceDwell=" + defaultGeofenceDwell +
                ", logLevel=" + logLevel + ", debugMessages=" + debugMessages + "}";
    }
}
