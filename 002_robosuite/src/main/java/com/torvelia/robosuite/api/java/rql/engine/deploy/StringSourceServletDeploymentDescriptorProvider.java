package com.torvelia.robosuite.api.java.rql.engine.deploy;

import com.torvelia.robosuite.api.java.util.PathUtil;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.ServletContext;

/**
 * A {@link com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentDescriptorProvider}
 * implementation which parses an XML deployment descriptor to create the
 * <code>DeploymentDescriptor</code>.  The XML is read in from a
 * <code>String</code>.  It can reference resources from the servlet
 * resource pool (if an <code>include</code> element is present
 * the resource is expected to reside within the servlet resource pool).
 * 
 * <p>
 * You can choose to specify the context path that these resources
 * are returned relative to or not.
 * </p>
 * 
 */
public class StringSourceServletDeploymentDescriptorProvider extends AbstractXMLBasedDeploymentDescriptorProvider {
  
  private final String _source;
  
  public StringSourceServletDeploymentDescriptorProvider (String source,
                                                          ServletContext servletContext) {
    // No context path is given, so null is passed on to the resource provider.
    this(source, null, servletContext);
  }
  
  public StringSourceServletDeploymentDescriptorProvider (String source,
                                                          String contextPath,
                                                          ServletContext servletContext) {
    super(new StringReaderProvider(source),
          new ServletResourceProvider(contextPath, servletContext));
    _source = source;
  }
  
  /**
   * Gets the source.
   */
  public String getSource () {
    return _source;
  }
  
  private static class StringReaderProvider implements ReaderProvider {
    
    private final String _source;

    public StringReaderProvider (String source) {
      _source = source;
    }

    public Reader getReader()
           throws MissingDeploymentDescriptorException {
      // A new reader on every call lets each load parse the string from the beginning.
      return new StringReader(_source);
    }
  }
  
  private static class ServletResourceProvider implements ResourceProvider {
    
    private final String _contextPath;
    private final ServletContext _servletContext;

    public ServletResourceProvider (String contextPath, ServletContext servletContext) {
      _contextPath = contextPath;
      _servletContext = servletContext;
    }

    public InputStream getResourceAsStream(String name) {
      // Include names are resolved against the context path (possibly null) via
      // PathUtil.resolveName.
      return _servletContext.getResourceAsStream(PathUtil.resolveName(_contextPath, name));
    }
  }
}
