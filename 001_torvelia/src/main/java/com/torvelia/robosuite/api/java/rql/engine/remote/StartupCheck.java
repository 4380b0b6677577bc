/*
 * Probes the classpath once, at class initialization, for four third-party libraries by loading a
 * known class from each, and records the results in static flags. verifyRepositoryRequirements
 * turns the first missing library into a MissingJarFileError naming the JAR to add, checking
 * logging, codec, HTTP core and HTTP client in that order.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing.MissingJarFileError;

/**
 * Defines the JAR requirements of the API and verifies them.
 */
public class StartupCheck
{
    public final static boolean HTTP_CLIENT_FOUND;
    public final static boolean HTTP_CORE_CLIENT_FOUND;
    public final static boolean COMMONS_CODEC_FOUND;
    public final static boolean COMMONS_LOGGING_FOUND;
    
    /**
     * Pre-initialize availability of all required modules.
     */
    static {
        // Each probe resets found, so a flag reflects only its own Class.forName call; a
        // ClassNotFoundException leaves it false.
        boolean found = false;
        try
        {
            Class.forName("org.apache.commons.logging.LogFactory");
            found = true;
        }
        catch (ClassNotFoundException e1) {}
        COMMONS_LOGGING_FOUND = found;

        found = false;
        try
        {
            Class.forName("org.apache.commons.codec.binary.Base64");
            found = true;
        }
        catch (ClassNotFoundException e1) {}
        COMMONS_CODEC_FOUND = found;
        
        found = false;
        try
        {
            Class.forName("org.apache.http.HttpConnection");
            found = true;
        }
        catch (ClassNotFoundException e1) {}
        HTTP_CORE_CLIENT_FOUND = found;
        
        found = false;
        try
        {
            // Only this probe catches NoClassDefFoundError; in the other three such an error
            // escapes the static block and fails initialization of StartupCheck itself.
            Class.forName("org.apache.http.client.HttpClient");
            found = true;
        }
        catch (ClassNotFoundException e) {}
        catch (NoClassDefFoundError e) {
            // The class itself exists, only one of its dependencies is missing
            found = true;
        }
        HTTP_CLIENT_FOUND = found;
    }

    public static void verifyRepositoryRequirements()
    {
        // Checks stop at the first missing library, so a classpath lacking several JARs reports
        // them one per attempt.
        if (!COMMONS_LOGGING_FOUND)
        {
        	throw new MissingJarFileError("commons-logging-1.1.jar or newer version was not found in classpath. " +
        			"It is located in API/robosuite-java-api/lib inside the installation folder");
        }
        if (!COMMONS_CODEC_FOUND)
        {
        	throw new MissingJarFileError("commons-codec-1.4.jar or newer version was not found in classpath. " +
        			"It is located in API/robosuite-java-api/lib inside the installation folder");
        }
        if (!HTTP_CORE_CLIENT_FOUND)
        {
        	throw new MissingJarFileError("httpcore-4.1.jar or newer version was not found in classpath. " +
        			"It is located in API/robosuite-java-api/lib inside the installation folder");
        }
        if (!HTTP_CLIENT_FOUND)
        {
        	throw new MissingJarFileError("httpclient-4.1.jar or newer version was not found in classpath. " +
        			"It is located in API/robosuite-java-api/lib inside the installation folder");
        }
    }

}
