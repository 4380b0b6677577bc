/*
 * Reads the XML deployment descriptor from the web application's resources through the
 * ServletContext. The same path is used to open the descriptor and, through PathUtil.resolveName,
 * to form the paths of resources named inside it. Opening, parsing and closing happen in the
 * inherited getDeploymentDescriptor on each call.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.util.PathUtil;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * A {@link DeploymentDescriptorProvider} implementation which
 * parses an XML deployment descriptor to create the
 * <code>DeploymentDescriptor</code>.  The XML is read in from
 * a servlet resource.
 * 
 */
public class ServletDeploymentDescriptorProvider extends AbstractXMLBasedDeploymentDescriptorProvider {
  
  private final String _descriptorURL;
  private final ServletContext _servletContext;
  
  public ServletDeploymentDescriptorProvider (String descriptorURL,
                                              ServletContext servletContext) {
    // Java requires the superclass constructor to run first, so the inner providers are built
    // before the check below rejects a null path or context with NullPointerException.
    super(new ServletInputStreamProvider(descriptorURL, servletContext),
          new ServletResourceProvider(descriptorURL, servletContext));
    if (descriptorURL == null || servletContext == null) {
      throw new NullPointerException();
    }
    _descriptorURL = descriptorURL;
    _servletContext = servletContext;
  }
  
  /**
   * Gets the URL of the descriptor file.
   */
  public String getDescriptorURL () {
    return _descriptorURL;
  }
  
  /**
   * Gets the servlet context.
   */
  public ServletContext getServletContext () {
    return _servletContext;
  }
  
  private static class ServletInputStreamProvider implements InputStreamProvider {
    
    private final String _path;
    private final ServletContext _servletContext;

    public ServletInputStreamProvider(String path,
                                      ServletContext servletContext) {
      _path = path;
      _servletContext = servletContext;
    }

    public InputStream getInputStream()
           throws MissingDeploymentDescriptorException {
      // A null from the container means there is no resource at that path. It becomes
      // MissingDeploymentDescriptorException naming the path, because InputStreamProvider must not
      // return null.
      InputStream in = _servletContext.getResourceAsStream(_path);
      if (in == null) {
        throw new MissingDeploymentDescriptorException(_path);
      }
      return in;
    }
  }
  
  private static class ServletResourceProvider implements ResourceProvider {
    
    /**
     * The descriptor's own path, combined with each requested name by PathUtil.resolveName to form
     * the servlet resource path.
     */
    private final String _context;
    private final ServletContext _servletContext;

    public ServletResourceProvider(String context, ServletContext servletContext) {
      _context = context;
      _servletContext = servletContext;
    }

    public InputStream getResourceAsStream(String name) {
      // Unlike the descriptor itself, a missing included resource is not an error here: the
      // container's null is returned as is, as the ResourceProvider contract allows.
      return _servletContext.getResourceAsStream(PathUtil.resolveName(_context, name));
    }
  }
}
