// Small replacement for the maker's tools library, which cannot be downloaded.
package com.brivovex.tools.thread;

/**
 * Runs registered code when the JVM exits.
 */
public final class ShutdownHook {

  public void register(Runnable runnable) {
    Runtime.getRuntime().addShutdownHook(new Thread(runnable));
  }
}
