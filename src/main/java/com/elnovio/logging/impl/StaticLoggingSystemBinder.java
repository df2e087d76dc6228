package com.elnovio.logging.impl;

import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.log4j2.Log4j2LoggingSystem;

/**
 * Static entry point for accessing the logging system implementation.
 */
public final class StaticLoggingSystemBinder {

  /**
   * Created once during class initialization; every caller gets this one shared instance.
   */
  private static final LoggingSystem _loggingSystem = new Log4j2LoggingSystem();

  public static LoggingSystem getLoggingSystem() {
    return _loggingSystem;
  }

}
