/*
 * Reads a deployment descriptor by parsing XML from either a byte stream or a character reader,
 * chosen by the constructor used. Both kinds of source are adapted to one private
 * closeable-input-source abstraction. On each call, getDeploymentDescriptor opens a fresh source,
 * hands it to XMLDeploymentDescriptorReader together with the resource provider, and always closes
 * it afterwards. Subclasses supply only the stream or reader provider and the resource provider.
 */
package com.torvelia.robosuite.api.java.rql.engine.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;

public abstract class AbstractXMLBasedDeploymentDescriptorProvider implements DeploymentDescriptorProvider {

    /**
     * Set once by whichever constructor runs; it hides whether the input is bytes or characters.
     */
    private final CloseableInputSourceProvider _inputSourceProvider;
    private final ResourceProvider _resourceProvider;
    
    protected AbstractXMLBasedDeploymentDescriptorProvider(
            InputStreamProvider streamProvider,
            ResourceProvider resourceProvider) {
        _inputSourceProvider = new InputStreamBasedCloseableInputSourceProvider(streamProvider);
        _resourceProvider = resourceProvider;
    }

    protected AbstractXMLBasedDeploymentDescriptorProvider(ReaderProvider readerProvider,
            ResourceProvider resourceProvider) {
        _inputSourceProvider = new ReaderBasedCloseableInputSourceProvider(readerProvider);
        _resourceProvider = resourceProvider;
    }
    
    /* (non-Javadoc)
     * @see com.torvelia.robosuite.api.java.rql.engine.deploy.DeploymentDescriptorProvider#getDeploymentDescriptor()
     */
    public DeploymentDescriptor getDeploymentDescriptor() throws DeploymentException {
        // Each call asks the provider for a new source, so a stream or reader is never reused
        // between reads; a missing descriptor surfaces here as
        // MissingDeploymentDescriptorException.
        CloseableInputSource inputSource = _inputSourceProvider.getDisposeableInputSource();
        try {
            return new XMLDeploymentDescriptorReader(inputSource.getInputSource(), _resourceProvider)
            .read();
        }
        finally {
            // The finally block closes the source whether reading succeeded or threw. A failure
            // while closing is ignored, so it cannot replace the read result or the original
            // exception.
            try { inputSource.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Lets the two constructors share one reading path regardless of input type.
     */
    private interface CloseableInputSourceProvider {
        public CloseableInputSource getDisposeableInputSource() throws MissingDeploymentDescriptorException;
    }
    
    private interface CloseableInputSource {
        public InputSource getInputSource();
        public void close() throws IOException;
    }
    
    private static class InputStreamBasedCloseableInputSourceProvider implements CloseableInputSourceProvider {

        private final InputStreamProvider _inputStreamProvider;
        
        public InputStreamBasedCloseableInputSourceProvider(InputStreamProvider inputStreamProvider) {
            _inputStreamProvider = inputStreamProvider;
        }
        
        public CloseableInputSource getDisposeableInputSource() throws MissingDeploymentDescriptorException {
        	return new InputStreamBasedCloseableInputSource(_inputStreamProvider.getInputStream()); 
        }
        
    }

    private static class ReaderBasedCloseableInputSourceProvider implements CloseableInputSourceProvider {
        
        private final ReaderProvider _readerProvider;
        
        public ReaderBasedCloseableInputSourceProvider(ReaderProvider readerProvider) {
            _readerProvider = readerProvider;
        }
        
        public CloseableInputSource getDisposeableInputSource() throws MissingDeploymentDescriptorException {
            // Opening the reader may throw MissingDeploymentDescriptorException, which propagates
            // before any parsing starts.
            return new ReaderBasedCloseableInputSource(_readerProvider.getReader());
        }
    }
    
    private static class InputStreamBasedCloseableInputSource implements CloseableInputSource {
        
        private final InputStream _in;
        
        public InputStreamBasedCloseableInputSource(InputStream in) {
            _in = in;
        }

        public void close() throws IOException {
            _in.close();
        }

        public InputSource getInputSource() {
            // Each call wraps the same underlying stream in a new InputSource; closing is done
            // separately through close.
            return new InputSource(_in);
        }
        
    }
    
    private static class ReaderBasedCloseableInputSource implements CloseableInputSource {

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
}
