/*
 * Supplies deployment descriptors read from a file. The file is opened as a byte stream for
 * parsing, and any further resources requested while reading are looked up as files in the same
 * directory.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Creates deployment descriptors from XML files on the file system. 
 *
 */
public class FileDeploymentDescriptorProvider extends
        AbstractXMLBasedDeploymentDescriptorProvider {
    
    private final File _descriptorFile;

    public FileDeploymentDescriptorProvider(File descriptorFile) {
        super(new FileInputStreamProvider(descriptorFile), new FileResourceProvider(descriptorFile));
        _descriptorFile = descriptorFile;
    }

    public File getDescriptorFile() {
        return _descriptorFile;
    }
    
    private static class FileInputStreamProvider implements InputStreamProvider {

        private File _descriptorFile;
        
        public FileInputStreamProvider(File descriptorFile) {
            _descriptorFile = descriptorFile;
        }
        
        public InputStream getInputStream()
                throws MissingDeploymentDescriptorException {
            try {
                return new FileInputStream(_descriptorFile);
            }
            catch (FileNotFoundException e) {
                // A missing or unopenable file becomes MissingDeploymentDescriptorException
                // carrying the file path.
                throw new MissingDeploymentDescriptorException(_descriptorFile.toString(), e);
            }
        }
        
    }
    
    private static class FileResourceProvider implements ResourceProvider {

        private File _descriptorFile;
        
        public FileResourceProvider(File descriptorFile) {
            // Made absolute so that getParent yields the directory even when a bare file name was
            // given.
            _descriptorFile = descriptorFile.getAbsoluteFile();
        }
        
        public InputStream getResourceAsStream(String name) {
            String parent = _descriptorFile.getParent();
            // For example, a descriptor at /apps/deploy.xml and the name lib.txt resolve to
            // /apps/lib.txt; with no parent, the name is used as given.
            File file = new File(parent != null 
                    ? parent + File.separatorChar + name 
                            : name);
            try {
                // A missing file yields null rather than an exception, including when it
                // disappears after the exists check.
                return file.exists() ? new FileInputStream(file) : null;
            }
            catch (FileNotFoundException e) {
                return null;
            }
        }
        
    }

}
