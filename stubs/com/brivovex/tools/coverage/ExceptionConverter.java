// Small replacement for the maker's tools library, which cannot be downloaded.
package com.brivovex.tools.coverage;

/**
 * Runs code that may throw a checked exception and rethrows it unchecked.
 */
public final class ExceptionConverter {

  private ExceptionConverter() {
  }

  public static void run(ThrowingRunnable code) {
    dk.alexandra.fresco.framework.util.ExceptionConverter.safe(() -> {
      code.run();
      return null;
    }, "Converted a checked exception");
  }

  /**
   * A Runnable that may throw, such as {@code thread::join}.
   */
  @FunctionalInterface
  public interface ThrowingRunnable {

    void run() throws Exception;
  }
}
