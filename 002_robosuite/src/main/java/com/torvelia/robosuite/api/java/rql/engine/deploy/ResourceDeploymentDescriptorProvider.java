package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.InputStream;

/**
 * A {@link DeploymentDescriptorProvider} implementation which
 * parses an XML deployment descriptor to create the
 * <code>DeploymentDescriptor</code>.  The XML is read in from
 * a class resource.  The class which owns the resource is used
 * to resolve any relative resource file (include, schema, etc.)
 * references.
 * 
 */
public class ResourceDeploymentDescriptorProvider extends AbstractXMLBasedDeploymentDescriptorProvider {
  
  public ResourceDeploymentDescriptorProvider (Class cl,
                                               String resourceName) {
    super(new ResourceInputStreamProvider(cl, resourceName),
          new ResourceResourceProvider(cl));
  }
  
  private static class ResourceInputStreamProvider implements InputStreamProvider {
    
    private final Class _class;
    private final String _name;

    public ResourceInputStreamProvider(Class aClass, String name) {
      _class = aClass;
      _name = name;
    }

    /**
     * Class.getResourceAsStream resolves names without a leading "/" against the class's package.
     * A null result becomes MissingDeploymentDescriptorException.
     */
    public InputStream getInputStream()
           throws MissingDeploymentDescriptorException {
      InputStream is = _class.getResourceAsStream(_name);
      if (is == null) {
        throw new MissingDeploymentDescriptorException(_name);
      }
      
      return is;
    }
  }
  
  private static class ResourceResourceProvider implements ResourceProvider {
    
    private final Class _class;

    public ResourceResourceProvider(Class aClass) {
      _class = aClass;
    }

    /**
     * Includes use the same class-relative lookup and return null when nothing is found.
     */
    public InputStream getResourceAsStream(String name) {
      return _class.getResourceAsStream(name);
    }
  }
}
