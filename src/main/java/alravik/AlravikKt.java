package alravik;

import org.jetbrains.annotations.NotNull;

public final class AlravikKt {

  public static final int getIntSize() {
    return intSize;
  }

  public static final int getLongSize() {
    return longSize;
  }

  @NotNull
  public static final String getJournalFilePrefix() {
    return JournalFilePrefix;
  }

  @NotNull
  public static final String segment(int offset) {
    return JournalFilePrefix + offset;
  }

  @NotNull
  public static final String JournalFilePrefix = "journal.";
  public static final int intSize = 4;
  public static final int longSize = 8;
}
