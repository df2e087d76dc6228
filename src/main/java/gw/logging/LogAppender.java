package gw.logging;

/**
 * Receives the records of the loggers that it is added to.
 */
public interface LogAppender {

  void append(LogRecord record);
}
