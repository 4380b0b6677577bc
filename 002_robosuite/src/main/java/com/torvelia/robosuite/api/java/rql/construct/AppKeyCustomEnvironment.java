package com.torvelia.robosuite.api.java.rql.construct;

import java.util.Properties;

/**
 * Custom environment used for passing an appKey
 *
 */
public class AppKeyCustomEnvironment extends CustomEnvironment {

    private static final long serialVersionUID = -2882982395963590142L;

    /**
     * Default property name for the app key
     */
    public static final String APP_KEY_PROPERTY_NAME = "appKey";

    /**
     * Creates an instance with the specified appKey
     * @param appKey app key
     */
    public AppKeyCustomEnvironment(String appKey) {
        this(createProperties(appKey));
    }


    /**
     * Creates an instance with the specified parameters
     * @param properties A properties object containing the properties
     */
    public AppKeyCustomEnvironment(Properties properties) {
        super(properties);
    }


    /**
     * Gets the app key
     * @return the app key property value
     */
    public String getAppKey() {
        return getProperty(APP_KEY_PROPERTY_NAME);
    }


    private static Properties createProperties(final String appKey) {
        final Properties result = new Properties();
        result.setProperty(APP_KEY_PROPERTY_NAME, appKey);
        return result;
    }
}
