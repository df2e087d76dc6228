package com.elnovio.logging;

import com.elnovio.logging.impl.StaticLoggingSystemBinder;

/**
 * How a program gets the logging system.
 */
public final class LoggingSystemProvider {

  private LoggingSystemProvider() {
  }

  /**
   * The one instance that the binder holds.
   */
  public static LoggingSystem get() {
    return StaticLoggingSystemBinder.getLoggingSystem();
  }
}
