/*
 * Collects text up to 1,048,576 characters, then appends one truncation warning and ignores every
 * later line.
 */
package edu.cmu.scs.cc.grader.util;

public class MaxLengthStringBuffer {

  private static final int BUFFER_MAX_LENGTH = 1048576;
  private StringBuffer buffer;
  private boolean isFull;

  public MaxLengthStringBuffer() {
    buffer = new StringBuffer();
    isFull = false;
  }

  public void append(String line) {
    if (isFull) {
      return;
    }
    // A line that would cross the limit is dropped whole; for example, 1,048,500 characters held
    // plus 100 new ones exceeds it.
    if (buffer.length()+line.length() > BUFFER_MAX_LENGTH) {
      buffer.append(
          "\n [WARNING] The rest information is truncated because of the limit of buffer size."
              + "\n");
      isFull = true;
      return;
    }
    buffer.append(line);
  }

  public StringBuffer getBuffer() {
    return buffer;
  }
}
