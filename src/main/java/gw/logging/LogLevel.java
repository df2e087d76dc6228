package gw.logging;

import org.slf4j.event.Level;

/**
 * Logging levels, from the least specific to the most.
 */
public enum LogLevel {
  ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF;

  public String getName() {
    return name();
  }

  /**
   * The SLF4J level of the same name: TRACE for ALL, and null for OFF, which SLF4J has none of.
   */
  public Level getSlf4jLevel() {
    switch (this) {
      case ALL: return Level.TRACE;
      case OFF: return null;
      default: return Level.valueOf(name());
    }
  }
}
