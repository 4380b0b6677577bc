package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A {@link DeploymentDescriptorProvider} implementation which
 * parses an XML deployment descriptor to create the
 * <code>DeploymentDescriptor</code>.  An XML deployment
 * descriptor at any valid URL is acceptable as input for
 * this provider. Resources will be referred to relative to
 * the deployment descriptor's url.
 */
public class URLDeploymentDescriptorProvider extends AbstractXMLBasedDeploymentDescriptorProvider {
  
  private final URL _descriptorURL;
  
  public URLDeploymentDescriptorProvider (URL descriptorURL) {
    super(new URLInputStreamProvider(descriptorURL),
          new URLResourceProvider(descriptorURL));
    if (descriptorURL == null) {
      throw new NullPointerException();
    }
    _descriptorURL = descriptorURL;
  }
  
  /**
   * Gets the URL of the descriptor file.
   */
  public URL getDescriptorURL () {
    return _descriptorURL;
  }
  
  private static class URLInputStreamProvider implements InputStreamProvider {
    
    private final URL _url;

    public URLInputStreamProvider(URL url) {
      _url = url;
    }

    public InputStream getInputStream()
           throws MissingDeploymentDescriptorException {
      try {
        // Any I/O failure opening the URL is reported as a missing descriptor named by the URL.
        return _url.openStream();
      }
      catch (IOException ex) {
        throw new MissingDeploymentDescriptorException(_url.toString());
      }
    }
  }
  
  private static class URLResourceProvider implements ResourceProvider {
    
    private final URL _contextURL;

    public URLResourceProvider(URL contextURL) {
      _contextURL = contextURL;
    }

    public InputStream getResourceAsStream(String name) {
      try {
        // Relative names are resolved against the descriptor URL, so "inc.xml" replaces its last
        // path segment. A malformed name is an IOException too, and gives null.
        return new URL(_contextURL, name).openStream();
      }
      catch (IOException ex) {
        return null;
      }
    }
  }
}
