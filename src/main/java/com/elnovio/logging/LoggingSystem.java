package com.elnovio.logging;

import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDGenerator;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Controls the logging of a program that logs through SLF4J: levels, appenders, configuration,
 * MDC, traceability IDs and global context.
 */
public interface LoggingSystem {

  /**
   * The logger's own level, or null when it inherits one.
   */
  LogLevel getLevel(Logger logger);

  /**
   * Sets the logger's level; null makes it inherit.
   */
  void setLevel(Logger logger, LogLevel level);

  void addAppender(Logger logger, LogAppender appender);

  void removeAppender(Logger logger, LogAppender appender);

  /**
   * Logs at the given level to the console only.
   */
  void configureConsoleOnly(LogLevel level);

  void configureFromFile(Path file);

  List<String> getConfigurationFileNames();

  Iterable<String> getAllLoggerNames();

  Collection<Path> getLogDirectories();

  void reInitializeConsoleAppenders();

  /**
   * An updater that may change only the given MDC keys.
   */
  MDCContextUpdater getMDCContextUpdater(Set<String> keys);

  TraceabilityIDGenerator getTraceabilityIDGenerator();

  void setTraceabilityIDGenerator(TraceabilityIDGenerator plugin);

  /**
   * Sets a global context value, or removes it when the value is null; returns the previous value.
   */
  String setGlobalContextField(String key, String value);

  String getGlobalContextField(String key);

  void clearGlobalContext();
}
