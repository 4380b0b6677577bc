package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A {@link DeploymentDescriptorProvider} implementation which
 * parses an XML deployment descriptor to create the
 * <code>DeploymentDescriptor</code>.
 * 
 */
public class FileDeploymentDescriptorProvider extends AbstractXMLBasedDeploymentDescriptorProvider {
  
  private final File _descriptorFile;
  
  public FileDeploymentDescriptorProvider (File descriptorFile) {
    super(new FileInputStreamProvider(descriptorFile),
          new FileResourceProvider(descriptorFile));
    _descriptorFile = descriptorFile;
  }
  
  /**
   * Gets the descriptor file.
   */
  public File getDescriptorFile () {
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
        // A missing or unreadable file becomes MissingDeploymentDescriptorException, which carries
        // the file path and the cause.
        return new FileInputStream(_descriptorFile);
      }
      catch (FileNotFoundException ex) {
        throw new MissingDeploymentDescriptorException(_descriptorFile.toString(),
                                                       ex);
      }
    }
  }
  
  private static class FileResourceProvider implements ResourceProvider {
    
    private File _descriptorFile;

    public FileResourceProvider(File descriptorFile) {
      // Have to be very careful where 'relative' references in the
      // descriptor will be resolved from - they are resolved relative
      // to the parent directory of the descriptor file (if it can be
      // discovered), falling back to using the current directory only
      // if the parent directory of the descriptor file cannot be
      // discovered.
      //
      // Use an absolute path for the descriptor file so that it
      // has a decent chance of having a parent directory (otherwise
      // the parent would be null).
      _descriptorFile = descriptorFile.getAbsoluteFile();
    }

    /**
     * Names are joined to the descriptor's directory: for /app/conf/deploy.xml, "inc.xml" becomes
     * /app/conf/inc.xml.
     */
    public InputStream getResourceAsStream(String name) {
      String parent = _descriptorFile.getParent();
      File file = new File((parent != null) ?
                             (parent + File.separatorChar + name) :
                             name);
      
      // Do't rethrow FileNotFoundExceptions - just return null if
      // the file can't be found
      try {
        // The catch also covers a file that exists but cannot be opened, for example a directory.
        // Both cases return null, as ResourceProvider allows.
        return (file.exists() ? new FileInputStream(file) : null);
      }
      catch (FileNotFoundException ex) {
        return null;
      }
    }
  }
}
