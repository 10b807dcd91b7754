/*
 * Collects written characters into a line buffer and sends each finished line to the Android debug
 * log under a fixed tag. A newline, flush or close logs whatever is buffered, and the newline
 * itself is never logged.
 */
package app.pool;

import android.util.Log;

import java.io.Writer;

public final class LogWriter extends Writer {
  public final String tag;
  public StringBuilder buffer = new StringBuilder(128);

  public LogWriter() {
    tag = "FragmentManager";
  }

  public final void flushBuffer() {
    if (buffer.length() > 0) {
      Log.d(tag, buffer.toString());
      buffer.delete(0, buffer.length());
    }
  }

  @Override public final void close() {
    flushBuffer();
  }

  @Override public final void flush() {
    flushBuffer();
  }

  @Override public final void write(char[] cbuf, int off, int len) {
    for (int i = 0; i < len; i++) {
      char c = cbuf[off + i];
      if (c == '\n') {
        flushBuffer();
      } else {
        buffer.append(c);
      }
    }
  }
}
