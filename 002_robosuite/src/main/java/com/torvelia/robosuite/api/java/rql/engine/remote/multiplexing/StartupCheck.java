/*
 * Probes the class path once, when the class is first initialized, for a JDK concurrency class and
 * for the optional SSL, logging, codec and HTTP libraries, recording each result in a static flag.
 * The verify methods turn a missing dependency into an Error naming the jar that is needed.
 * Callers can therefore check before first use instead of failing later inside the protocol code.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing;

public class StartupCheck {

  /**
   * Set from whether a class that exists only from Java 1.5 on can be loaded.
   */
  private static boolean JVM_1_5_OR_HIGHER;

  static {
    // The flags are declared below this block, but since they have no initializers they keep the
    // values assigned here.
    try {
      // Class.forName loads and initializes the named class; a ClassNotFoundException marks that
      // library as absent.
      Class.forName("org.apache.commons.ssl.TrustMaterial");
      COMMONS_SSL_FOUND = true;
    } catch (ClassNotFoundException e) {
      COMMONS_SSL_FOUND = false;
    }
    try {
      Class.forName("java.util.concurrent.ArrayBlockingQueue");
      JVM_1_5_OR_HIGHER = true;
    } catch (ClassNotFoundException e) {
      JVM_1_5_OR_HIGHER = false;
    }
    try {
      Class.forName("org.apache.commons.logging.LogFactory");
      COMMONS_LOGGING_FOUND = true;
    } catch (ClassNotFoundException e) {
      COMMONS_LOGGING_FOUND = false;
    }
    try {
      Class.forName("org.apache.commons.codec.binary.Base64");
      COMMONS_CODEC_FOUND = true;
    } catch (ClassNotFoundException e) {
      COMMONS_CODEC_FOUND = false;
    }
    try {
      Class.forName("org.apache.http.HttpConnection");
      HTTP_CORE_CLIENT_FOUND = true;
    } catch (ClassNotFoundException e) {
      HTTP_CORE_CLIENT_FOUND = false;
    }
    try {
      Class.forName("org.apache.http.client.HttpClient");
      HTTP_CLIENT_FOUND = true;
    } catch (ClassNotFoundException e) {
      HTTP_CLIENT_FOUND = false;
    } catch (NoClassDefFoundError e) {
      HTTP_CLIENT_FOUND = true;
    }
  }

  private static boolean COMMONS_SSL_FOUND;
  private static boolean HTTP_CLIENT_FOUND;
  private static boolean HTTP_CORE_CLIENT_FOUND;
  private static boolean COMMONS_CODEC_FOUND;
  private static boolean COMMONS_LOGGING_FOUND;

  /**
   * Called by createProtocol in the multiplexing factory before any endpoint is looked up or
   * created.
   */
  public static void verifyJVM_1_5_OR_HIGHER() {
    if (!JVM_1_5_OR_HIGHER) {
      throw new IncompatibleJavaVersionError("Java 1.5 or higher is required to use this protocol");
    }
  }

  public static void verifyCOMMONS_SSL_FOUND() {
    if (!COMMONS_SSL_FOUND) {
      throw new MissingJarFileError("Commons-ssl-0.3.8.jar or newer version was not found in classpath." 
        + " It is located in API/robosuite-java-api/lib inside the installation folder");
    }
  }

  /**
   * Fails on the first missing library in the order logging, codec, HTTP core, HTTP client, so a
   * later missing jar is reported only once the earlier ones are present.
   */
  public static void verifyRepositoryRequirements() {
    if (!COMMONS_LOGGING_FOUND) {
      throw new MissingJarFileError("commons-logging-1.1.jar or newer version was not found in classpath." 
        + " It is located in API/robosuite-java-api/lib inside the installation folder");
    }
    if (!COMMONS_CODEC_FOUND) {
      throw new MissingJarFileError("commons-codec-1.4.jar or newer version was not found in classpath." 
        + " It is located in API/robosuite-java-api/lib inside the installation folder");
    }
    if (!HTTP_CORE_CLIENT_FOUND) {
      throw new MissingJarFileError("httpcore-4.1.jar or newer version was not found in classpath." 
        + " It is located in API/robosuite-java-api/lib inside the installation folder");
    }
    if (!HTTP_CLIENT_FOUND) {
      throw new MissingJarFileError("httpclient-4.1.jar or newer version was not found in classpath." 
        + " It is located in API/robosuite-java-api/lib inside the installation folder");
    }
  }
}
