package alravik.writer;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Append, flush and close return nothing and declare no checked exceptions.
 */
public interface Writer {
  /**
   * Appends the message to the writer.
   */
  void write(@NotNull ByteBuffer msg);

  /**
   * Flushes the writer.
   */
  void flush();

  /**
   * Closes the writer.
   */
  void close();
}
