package gw.logging;

import java.util.Map;

import org.slf4j.event.LoggingEvent;

/**
 * One record handed to a {@link LogAppender}.
 */
public interface LogRecord {

  LogLevel getLevel();

  /**
   * The formatted message.
   */
  String getMessage();

  /**
   * The stack trace as text, or null.
   */
  String getThrowable();

  LoggingEvent getEvent();

  Map<String, String> getMDCContextMap();
}
