package com.torvelia.robosuite.api.java.rql.io.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Presents one XML message of an RQL stream as a stream of its own. The bytes of the wrapped
 * stream are passed on up to the <code>EOT</code> byte that ends the message; the terminator is
 * consumed and reported as end of stream, as is the end of the wrapped stream. Bytes after the
 * terminator are never read, so the next message can be read from the wrapped stream.
 */
final class XMLAdapterInputStream extends FilterInputStream {

  /**
   * Whether the terminator or the end of the wrapped stream has been reached.
   */
  private boolean _endOfMessage = false;

  public XMLAdapterInputStream(InputStream in) {
    super(in);
  }

  public int read() throws IOException {
    if(_endOfMessage) {
      return -1;
    }

    int b = in.read();
    if(b == -1 || b == XMLRQLProtocolConstants.EOT) {
      _endOfMessage = true;
      return -1;
    }

    return b;
  }

  /**
   * Reads byte by byte, so that nothing past the terminator is taken from the wrapped stream.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if(off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if(len == 0) {
      return 0;
    }

    int count = 0;
    while(count < len) {
      int c = read();
      if(c == -1) {
        break;
      }

      b[off + count++] = (byte) c;

      // Do not block for more once some bytes can be handed back.
      if(in.available() <= 0) {
        break;
      }
    }

    return count == 0 ? -1 : count;
  }

  public long skip(long n) throws IOException {
    long skipped = 0;
    while(skipped < n && read() != -1) {
      skipped++;
    }

    return skipped;
  }

  public int available() throws IOException {
    return _endOfMessage ? 0 : in.available();
  }

  public boolean markSupported() {
    return false;
  }

  public synchronized void mark(int readlimit) {
    // mark is not supported
  }

  public synchronized void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Ends this message only; the wrapped stream is left open for the messages that follow.
   */
  public void close() {
    _endOfMessage = true;
  }
}
