/*
 * Builds a DeploymentDescriptor from XML for subclasses that supply either an InputStreamProvider
 * or a ReaderProvider, plus a ResourceProvider. The constructor wraps the stream or reader
 * provider in a private CloseableInputSourceProvider, so both kinds are handled the same way
 * afterwards. On each getDeploymentDescriptor call a source is obtained, passed as a SAX
 * InputSource, together with the ResourceProvider, to an XMLDeploymentDescriptorReader, and then
 * closed. Nothing is kept between calls, so every call reads the descriptor again.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;

/**
 * This is a common abstract superclass for all <code>DeploymentDescriptorProvider</code>s
 * that read XML files.
 */
public abstract class AbstractXMLBasedDeploymentDescriptorProvider
  implements DeploymentDescriptorProvider {
  
  /**
   * Set once by the constructor; each getDeploymentDescriptor call asks it for a new source rather
   * than reusing an earlier one.
   */
  private final CloseableInputSourceProvider _inputSourceProvider;
  private final ResourceProvider _resourceProvider;
  
  protected AbstractXMLBasedDeploymentDescriptorProvider (
      InputStreamProvider streamProvider, ResourceProvider resourceProvider) {
    _inputSourceProvider = new InputStreamBasedCloseableInputSourceProvider(streamProvider);
    _resourceProvider = resourceProvider;
  }
  
  protected AbstractXMLBasedDeploymentDescriptorProvider (
              ReaderProvider readerProvider, ResourceProvider resourceProvider) {
    _inputSourceProvider = new ReaderBasedCloseableInputSourceProvider(readerProvider);
    _resourceProvider = resourceProvider;
  }
  
  public DeploymentDescriptor getDeploymentDescriptor ()
                                        throws DeploymentException {
    // If the provider throws MissingDeploymentDescriptorException here, nothing has been opened,
    // so the exception leaves before the try block and no close is attempted.
    CloseableInputSource inputSource = _inputSourceProvider.getDisposeableInputSource();

    try {
      XMLDeploymentDescriptorReader reader =
        new XMLDeploymentDescriptorReader(inputSource.getInputSource(),
                                          _resourceProvider);
      return reader.read();
    }
    finally {
      // The source is closed whether read returns or throws. An IOException from close is dropped,
      // so it cannot replace the descriptor that was read or the reader's DeploymentException.
      try {
        inputSource.close();
      }
      catch (IOException ex) {
        // ignore
      }
    }
  }
  
  /**
   * Keeps the stream so it can be closed after parsing; getInputSource builds a new InputSource
   * over that same stream each time it is called.
   */
  private static class InputStreamBasedCloseableInputSource
  implements CloseableInputSource {
    
    private final InputStream _in;
    
    public InputStreamBasedCloseableInputSource(InputStream in) {
      _in = in;
    }
    
    public void close() throws IOException {
      _in.close();
    }
    
	public InputSource getInputSource() {
      return new InputSource(_in);
	}
  }
  
  private static class ReaderBasedCloseableInputSource
  implements CloseableInputSource {
    
    private final Reader _in;
    
    public ReaderBasedCloseableInputSource(Reader in) {
      _in = in;
    }
    
    public void close() throws IOException {
      _in.close();
    }
    
	public InputSource getInputSource() {
      return new InputSource(_in);
	}
  }
  
  /**
   * The caller owns the returned source and must close it, as getDeploymentDescriptor does in its
   * finally block.
   */
  private interface CloseableInputSourceProvider {
    public CloseableInputSource getDisposeableInputSource()
                                   throws MissingDeploymentDescriptorException;
  }
  
  private interface CloseableInputSource {
    public InputSource getInputSource ();
    public void close () throws IOException;
  }
  
  
  private static class InputStreamBasedCloseableInputSourceProvider
  implements CloseableInputSourceProvider {
    
    private final InputStreamProvider _inputStreamProvider;
    
    public InputStreamBasedCloseableInputSourceProvider(
                                            InputStreamProvider inputStreamProvider) {
      _inputStreamProvider = inputStreamProvider;
    }
    
    public CloseableInputSource getDisposeableInputSource()
                                    throws MissingDeploymentDescriptorException {
      return new InputStreamBasedCloseableInputSource(
                              _inputStreamProvider.getInputStream());
    }
  }
  
  private static class ReaderBasedCloseableInputSourceProvider
  implements CloseableInputSourceProvider {
    
    private final ReaderProvider _readerProvider;
    
    public ReaderBasedCloseableInputSourceProvider(
                                            ReaderProvider readerProvider) {
      _readerProvider = readerProvider;
    }
    
    public CloseableInputSource getDisposeableInputSource()
                                    throws MissingDeploymentDescriptorException {
      return new ReaderBasedCloseableInputSource(_readerProvider.getReader());
    }
  }
}
