/*
 * Probes the classpath once, when the class is loaded, for the optional libraries and a Java 1.5
 * class, and stores each result as a constant. Each verify method checks some of these constants
 * and throws an error naming the missing jar. The results stay fixed for the life of the class
 * loader.
 */
package com.torvelia.robosuite.api.java.rql.engine.remote;

import com.torvelia.robosuite.api.java.rql.engine.IncompatibleJavaVersionError;
import com.torvelia.robosuite.api.java.rql.engine.remote.multiplexing.MissingJarFileError;

public class StartupCheck {
	
	public static final boolean JVM_1_5_OR_HIGHER;
	public static final boolean COMMONS_SSL_FOUND;
	public static final boolean HTTP_CLIENT_FOUND;
	public static final boolean HTTP_CORE_CLIENT_FOUND;
	public static final boolean COMMONS_CODEC_FOUND;
	public static final boolean COMMONS_LOGGING_FOUND;
	
	static {
		// Each flag starts true and is cleared only when Class.forName reports
		// ClassNotFoundException for its probe class.
		boolean commonsSSL = true;
		boolean java15OrHigher = true;
		boolean commonsLogging = true;
		boolean httpClient = true;
		boolean httpCore = true;
		boolean commonsCodec = true; 
		
		try{
			Class.forName("org.apache.commons.ssl.TrustMaterial");
		}catch (ClassNotFoundException e) {
			commonsSSL = false;
		}
		COMMONS_SSL_FOUND = commonsSSL;
		
		try{
			// ArrayBlockingQueue exists only from Java 5 on, so loading it serves as the version
			// test.
			Class.forName("java.util.concurrent.ArrayBlockingQueue");
		}catch (ClassNotFoundException e) {
			java15OrHigher = false;
		}
		JVM_1_5_OR_HIGHER = java15OrHigher;
		
		try{
			Class.forName("org.apache.commons.logging.LogFactory");
		}catch (ClassNotFoundException e) {
			commonsLogging = false;
		}
		COMMONS_LOGGING_FOUND = commonsLogging;
		
		try{
			Class.forName("org.apache.commons.codec.binary.Base64");
		}catch (ClassNotFoundException e) {
			commonsCodec = false;
		}
		COMMONS_CODEC_FOUND = commonsCodec;
		
		try{
			Class.forName("org.apache.http.HttpConnection");
		}catch (ClassNotFoundException e) {
			httpCore = false;
		}
		HTTP_CORE_CLIENT_FOUND = httpCore;
		
		try{
			Class.forName("org.apache.http.client.HttpClient");
		}catch (ClassNotFoundException e) {
			httpClient = false;
		}
		catch (NoClassDefFoundError e) {
			// NoClassDefFoundError means the HttpClient class itself was found but something it
			// depends on failed to load, so the library is still counted as present.
			httpClient = true;
		}
		HTTP_CLIENT_FOUND = httpClient;
	}
	
	public static void verifyJVM_1_5_OR_HIGHER() {
		if(!JVM_1_5_OR_HIGHER) throw new IncompatibleJavaVersionError("Java 1.5 or higher is required to use this protocol");
	}
	
	public static void verifyCOMMONS_SSL_FOUND() {
		if(!COMMONS_SSL_FOUND) throw new MissingJarFileError("Commons-ssl-0.3.8.jar or newer version was not found in classpath. It is located in API/robosuite-java-api/lib inside the installation folder");
	}
	
	/**
	 * The checks run in this order and throw at the first missing jar, so only one missing library
	 * is reported per call.
	 */
	public static void verifyRepositoryRequirements() {
		if(!COMMONS_LOGGING_FOUND) throw new MissingJarFileError("commons-logging-1.1.jar or newer version was not found in classpath. It is located in API/robosuite-java-api/lib inside the installation folder");
		if(!COMMONS_CODEC_FOUND) throw new MissingJarFileError("commons-codec-1.4.jar or newer version was not found in classpath. It is located in API/robosuite-java-api/lib inside the installation folder");
		if(!HTTP_CORE_CLIENT_FOUND) throw new MissingJarFileError("httpcore-4.1.jar or newer version was not found in classpath. It is located in API/robosuite-java-api/lib inside the installation folder");
		if(!HTTP_CLIENT_FOUND) throw new MissingJarFileError("httpclient-4.1.jar or newer version was not found in classpath. It is located in API/robosuite-java-api/lib inside the installation folder");
	}
}
