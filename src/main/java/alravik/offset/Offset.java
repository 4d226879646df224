package alravik.offset;

import org.jetbrains.annotations.NotNull;

/**
 * current() returns the same Current type that commit accepts.
 */
public interface Offset {

  /**
   * Commits the given position.
   */
  void commit(@NotNull Current position);

  /**
   * Returns the current offset position.
   */
  @NotNull
  Current current();
}
