/*
 * Supplies deployment descriptors loaded as class-path resources through a given class, which also
 * resolves any further resources requested while reading.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.InputStream;

public class ResourceDeploymentDescriptorProvider extends
        AbstractXMLBasedDeploymentDescriptorProvider {

    public ResourceDeploymentDescriptorProvider(Class cl, String resourceName) {
        super(new ResourceInputStreamProvider(cl, resourceName), new ResourceResourceProvider(cl));
    }
    
    private static class ResourceInputStreamProvider implements InputStreamProvider {

        private final Class _class;
        private final String _name;
        
        public ResourceInputStreamProvider(Class aClass, String name) {
            _class = aClass;
            _name  = name;
        }
        
        public InputStream getInputStream()
                throws MissingDeploymentDescriptorException {
            // Class.getResourceAsStream resolves a name without a leading slash relative to the
            // class's package, and returns null when nothing is found.
            InputStream is = _class.getResourceAsStream(_name);
            if (is == null) {
                // That null is turned into MissingDeploymentDescriptorException naming the
                // resource.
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
        
        public InputStream getResourceAsStream(String name) {
            // Here a missing resource is passed back as null instead.
            return _class.getResourceAsStream(name);
        }
        
    }

}
