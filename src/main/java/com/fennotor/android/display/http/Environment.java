package com.fennotor.android.display.http;

/**
 * Our environments.  Specifies the host names to use for the Activity Manager and the Data API, as well as
 * the upload URL.  In addition, {@link #isTrustedHost()} tells whether the environment is a pre-production one.
 */
public enum Environment {
    // @formatter:off
    PRODUCTION("Production", "mobile.armband-service.example", "api.armband-service.example", "https://upload.armband-service.example/upload_v1/json/upload"),
    BETA("Beta", "beta.armband-service.example", "beta-api.armband-service.example", "https://beta.armband-service.example/upload_v1/json/upload"),
    TEST("Quality", "test-activitymanager.armband-service.example", "test-api.armband-service.example", "https://test-activitymanager.armband-service.example/upload_v1/json/upload"),
    DEVELOPMENT("Development", "dev-am.armband-service.example", "devbox.example:8080", "https://dev-am.armband-service.example/upload_v1/json/upload"),
    ;
    // @formatter:on
    
    /** The human readable name. */
    public final String name;
    
    /** The host name used for the Activity Manager. */
    public final String activityMgrHostName;
    
    /** The host name used for the Data API. */
    public final String dataApiHostName;
    
    /** The URL to use for Bluetooth sync. */
    public final String syncUrl;
    
    /**
     * Constructs an instance of this enum type.  One and only one instance of this type is created for each element of the enumeration.
     * 
     * @param name the human readable name of the environment
     * @param syncUrl the URL to use to sync data via Bluetooth
     */
    private Environment(final String name, final String activityMgrHostName, final String dataApiHostName, final String syncUrl) {
        this.name = name;
        this.activityMgrHostName = activityMgrHostName;
        this.dataApiHostName = dataApiHostName;
        this.syncUrl = syncUrl;
    }
    
    /**
     * Gets an array of environment names, which can be used elsewhere such as to populate lists; it uses the ordinal as the element index, so
     * those IDs could be used.
     * 
     * @return the names of the environments, indexed by their enumeration ID.
     */
    public static String[] listEnvironments() {
        Environment[] values = Environment.values();
        String[] names = new String[values.length];
        for (int i = 0; i < names.length; i++) {
            // Each name is stored at its ordinal, so an index into the list maps back to
            // Environment.values()[index].
            names[values[i].ordinal()] = values[i].name;
        }
        
        return names;
    }
    
    public String summaryString() {
        // toString() gives the constant name, such as PRODUCTION, and not the human readable name
        // field.
        return String.format("%s: AM[%s] API[%s] SYNC[%s]", toString(), activityMgrHostName, dataApiHostName, syncUrl);
    }
    
    /**
     * True only for TEST and DEVELOPMENT. PRODUCTION and BETA return false.
     */
    public boolean isTrustedHost() {
        return (this != PRODUCTION && this != BETA);
    }
}
