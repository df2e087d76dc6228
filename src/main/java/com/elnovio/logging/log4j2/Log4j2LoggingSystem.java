/*
 * Implements LoggingSystem on top of Log4j2's current LoggerContext, which is fetched afresh on
 * every call so changes apply to whatever configuration is live. Levels are written through
 * Configurator and read reflectively from LoggerConfig. Appenders are wrapped in AppenderAdapter
 * and attached to the live configuration. Reconfiguration points the context at either a file URI
 * or a gw-log4j2 URI that ConsoleOnlyConfigurationFactory resolves. The class also keeps a
 * concurrent global context map, read by ElnovioPropertyLookup, and the current traceability ID
 * generator.
 */
package com.elnovio.logging.log4j2;

import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.UndefinedTraceabilityIDGeneratorImpl;

import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.LogRecord;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDGenerator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.message.Message;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Log4j2LoggingSystem implements LoggingSystem {

  /**
   * The concurrent map cannot hold null keys or values, which is why setGlobalContextField turns a
   * null value into a removal.
   */
  private final Map<String, String> _globalContext = new ConcurrentHashMap<>();

  /**
   * Reflective handle on LoggerConfig's private level field, used by getLevel to read the level
   * stored on that config itself.
   */
  private final Field _loggerConfigLevelField;

  /**
   * Never null: it starts as the undefined-ID generator, and setTraceabilityIDGenerator rejects
   * null.
   */
  private TraceabilityIDGenerator _traceabilityIDGenerator = UndefinedTraceabilityIDGeneratorImpl.INSTANCE;

  /**
   * Fails at construction with RuntimeException if Log4j2's LoggerConfig has no field named level.
   */
  public Log4j2LoggingSystem() {
    try {
      _loggerConfigLevelField = LoggerConfig.class.getDeclaredField("level");
      _loggerConfigLevelField.setAccessible(true);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when the logger has no LoggerConfig of its own, meaning its level is inherited.
   * Otherwise it returns the stored level passed through translateLevelFromLog4j, which also maps
   * a null stored level to null.
   */
  @Override
  public LogLevel getLevel(Logger logger) {
    org.apache.logging.log4j.core.Logger log4jLogger = getLog4jLogger(logger);
    LoggerConfig lc = getLoggerConfig(log4jLogger);

    if (lc == null) {
      return null;
    }

    try {
      Level level = (Level) _loggerConfigLevelField.get(lc);
      return translateLevelFromLog4j(level);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A null level means "inherit from the parent" and reaches Configurator.setLevel as a null
   * Log4j2 level. Only the root logger is refused this, since it has no parent to inherit from.
   */
  @Override
  public void setLevel(Logger logger, LogLevel level) {
    if (isRootLogger(logger) && level == null) {
      throw new IllegalArgumentException("The root logger cannot be configured to inherit logging level");
    }

    Configurator.setLevel(getLog4jLogger(logger).getName(), translateLevelToLog4j(level));
  }

  @Override
  public void addAppender(Logger logger, LogAppender appender) {
    org.apache.logging.log4j.core.Logger log4jLogger = getLog4jLogger(logger);
    // Captured before addLoggerAppender, which can create a LoggerConfig for a logger that has
    // none; lc therefore records whether the logger had its own config beforehand.
    LoggerConfig lc = getLoggerConfig(log4jLogger);
    AppenderAdapter appenderAdapter = new AppenderAdapter(appender);
    appenderAdapter.start();
    getContext().getConfiguration().addLoggerAppender(log4jLogger, appenderAdapter);

    // The logger had no config of its own: reset it to an inherited level.
    if (lc == null) {
      Configurator.setLevel(getLog4jLogger(logger).getName(), null);
    }
  }

  @Override
  public void removeAppender(Logger logger, LogAppender appender) {
    AbstractConfiguration configuration = (AbstractConfiguration) getContext().getConfiguration();
    // Loops over a copy so that removals do not affect the iteration. Every adapter whose delegate
    // equals the given appender is removed, so a delegate added to several loggers disappears from
    // all of them.
    for(Appender log4jAppender : new ArrayList<>(configuration.getAppenders().values())) {
      if(log4jAppender instanceof AppenderAdapter && ((AppenderAdapter) log4jAppender).getDelegate().equals(appender)) {
        configuration.removeAppender(log4jAppender.getName());
      }
    }
  }

  /**
   * Example: LogLevel.WARN becomes gw-log4j2:WARN.consoleonly, which
   * ConsoleOnlyConfigurationFactory turns into a console-only configuration at WARN.
   */
  @Override
  public void configureConsoleOnly(LogLevel level) {
    setConfiguration(ConsoleOnlyConfigurationFactory.createURI(translateLevelToLog4j(level)));
  }

  @Override
  public void configureFromFile(Path file) {
    setConfiguration(file.toUri());

  }

  /**
   * Setting the config location makes the LoggerContext reconfigure from that URI;
   * configureConsoleOnly and configureFromFile both go through here.
   */
  private void setConfiguration(URI configLocation) {
    getContext().setConfigLocation(configLocation);
  }

  @Override
  public List<String> getConfigurationFileNames() {
    return Collections.singletonList("log4j2.xml");
  }

  /**
   * Lists only the loggers created so far in the context, as a snapshot.
   */
  @Override
  public Iterable<String> getAllLoggerNames() {
    return getContext()
        .getLoggers()
        .stream()
        .map(org.apache.logging.log4j.Logger::getName)
        .collect(Collectors.toList());
  }

  @Override
  public Collection<Path> getLogDirectories() {
    Configuration configuration = getContext().getConfiguration();
    if (configuration == null) {
      return Collections.emptyList();
    }
    // Reads the elnovio.logDirectory property through the configuration's variable resolver, so at
    // most one directory is returned.
    String dir = configuration.getStrSubstitutor().getVariableResolver().lookup("elnovio.logDirectory");
    if (dir != null) {
      return Collections.singleton(Paths.get(dir));
    }
    return Collections.emptyList();
  }

  /**
   * Only validates. It throws on the first console appender whose manager name contains ".false.",
   * which is taken here to mean follow is not true, and returns quietly when there is no
   * configuration.
   */
  @Override
  public void reInitializeConsoleAppenders() {
    Configuration configuration = getContext().getConfiguration();
    if (configuration == null) {
      return;
    }
    // Reject console appenders that are not configured with follow=true.
    for (Appender appender : configuration.getAppenders().values()) {
      if (appender instanceof ConsoleAppender) {
        if (((ConsoleAppender) appender).getManager().getName().contains(".false.")) {
          throw new UnsupportedOperationException("Please configure " + appender.getName() + " with the " +
            "'follow' attribute set to true");
        }
      }
    }
  }

  @Override
  public MDCContextUpdater getMDCContextUpdater(Set<String> keys) {
    return new MDCContextUpdaterImpl(keys);
  }

  @Override
  public TraceabilityIDGenerator getTraceabilityIDGenerator() {
    return _traceabilityIDGenerator;
  }

  @Override
  public void setTraceabilityIDGenerator(TraceabilityIDGenerator plugin) {
    if (plugin == null) {
      throw new IllegalArgumentException("Cannot set TraceabilityIDGenerator to null");
    }
    _traceabilityIDGenerator = plugin;
  }

  @Override
  public String setGlobalContextField(String key, String value) {
    if (key == null) {
      throw new IllegalArgumentException("Null keys not allowed.");
    }
    return value != null ? _globalContext.put(key, value) : _globalContext.remove(key);
  }

  @Override
  public String getGlobalContextField(String key) {
    if (key == null) {
      throw new IllegalArgumentException("Null keys not allowed.");
    }
    return _globalContext.get(key);
  }

  @Override
  public void clearGlobalContext() {
    _globalContext.clear();
  }

  /**
   * Fetched on every call so each method acts on the current context; the cast requires the Log4j2
   * core implementation.
   */
  private LoggerContext getContext() {
    return (LoggerContext) LogManager.getContext(false);
  }

  /**
   * The root is recognised by SLF4J's root name, and getLog4jLogger maps it to Log4j2's root
   * logger object.
   */
  private boolean isRootLogger(Logger logger) {
    return logger.getName().equals(Logger.ROOT_LOGGER_NAME);
  }

  private org.apache.logging.log4j.core.Logger getLog4jLogger(Logger logger) {
    return isRootLogger(logger) ? getContext().getRootLogger() : getContext().getLogger(logger.getName());
  }

  /**
   * The configuration falls back to the nearest ancestor's config, so a name mismatch means the
   * logger has none of its own. Example: for a.b.c with only a configured, the lookup yields a's
   * config and this method returns null.
   */
  private LoggerConfig getLoggerConfig(org.apache.logging.log4j.core.Logger log4jLogger) {
    LoggerConfig lc = getContext().getConfiguration().getLoggerConfig(log4jLogger.getName());
    if (!lc.getName().equals(log4jLogger.getName())) {
      return null;
    }
    return lc;
  }

  /**
   * Null stays null so callers can express an inherited level; any LogLevel constant not listed
   * throws IllegalStateException.
   */
  static Level translateLevelToLog4j(LogLevel level) {
    if (level == null) {
      return null;
    }

    switch (level) {
      case ALL:   return Level.ALL;
      case TRACE: return Level.TRACE;
      case DEBUG: return Level.DEBUG;
      case INFO:  return Level.INFO;
      case WARN:  return Level.WARN;
      case ERROR: return Level.ERROR;
      case OFF:   return Level.OFF;
      default: throw new IllegalStateException("Log Level " + level + " not recognized!");
    }
  }

  /**
   * Returns the first LogLevel in declaration order, skipping OFF, whose Log4j2 level is at least
   * as specific as the given one. If none qualifies, OFF maps to OFF and any other level maps to
   * ERROR. For example, FATAL is more specific than ERROR, so it comes back as ERROR.
   */
  static LogLevel translateLevelFromLog4j(Level log4jLevel) {
    if (log4jLevel == null) {
      return null;
    }

    // First level (other than OFF) at least as specific as the given one
    for (LogLevel level : LogLevel.values()) {
      if (level != LogLevel.OFF && translateLevelToLog4j(level).isMoreSpecificThan(log4jLevel)) {
        return level;
      }
    }
    return log4jLevel.equals(Level.OFF) ? LogLevel.OFF : LogLevel.ERROR;
  }

  /**
   * The adapter's name joins the delegate's class name with a random UUID, so each adapter is
   * distinct in the configuration's appender map. It has no filter or layout, and ignoreExceptions
   * is true.
   */
  private class AppenderAdapter extends AbstractAppender {
    private final LogAppender _delegate;

    private AppenderAdapter(LogAppender delegate) {
      super(delegate.getClass().getName() + "-" + UUID.randomUUID(), null, null, true, Property.EMPTY_ARRAY );
      _delegate = delegate;
    }

    LogAppender getDelegate() { return _delegate; }

    /**
     * Gives the delegate a LogRecord view whose methods read from the event each time they are
     * called, rather than copying values at append time.
     */
    @Override
    public void append( final LogEvent event )
    {
      _delegate.append(new LogRecord() {
        @Override
        public LogLevel getLevel() {
          return translateLevelFromLog4j(event.getLevel());
        }

        @Override
        public String getMessage() {
          final Message message = event.getMessage();
          return message != null ? message.getFormattedMessage() : null;
        }

        @Override
        public String getThrowable() {
          // Renders the full stack trace as a string; null when the event carries no throwable.
          final Throwable throwable = event.getThrown();
          if (throwable == null) {
            return null;
          }

          StringWriter sw = new StringWriter();
          throwable.printStackTrace(new PrintWriter(sw));
          return sw.toString();
        }

        @Override
        public org.slf4j.event.LoggingEvent getEvent() {
          return new LoggingEventImpl(event);
        }

        @Override
        public Map<String, String> getMDCContextMap() {
          return event.getContextData().toMap();
        }

        @Override
        public String toString() {
          return getLevel().getName() + ": " + getMessage();
        }
      });
    }
  }

  /**
   * SLF4J event view over a Log4j2 event: getMessage gives the raw format string with its
   * placeholders, and getArgumentArray supplies the parameters, or an empty array when there are
   * none.
   */
  private static class LoggingEventImpl implements org.slf4j.event.LoggingEvent {
    private final LogEvent _event;

    public LoggingEventImpl(LogEvent event)
    {
      _event = event;
    }

    @Override
    public org.slf4j.event.Level getLevel() {
      return translateLevelFromLog4j(_event.getLevel()).getSlf4jLevel();
    }

    @Override
    public Marker getMarker() {
      // Markers are carried over by name only, through SLF4J's MarkerFactory.
      final org.apache.logging.log4j.Marker marker = _event.getMarker();
      return marker != null ? MarkerFactory.getMarker(marker.getName()) : null;
    }

    @Override
    public String getLoggerName() {
      return _event.getLoggerName();
    }

    @Override
    public String getMessage() {
      return _event.getMessage().getFormat();
    }

    @Override
    public String getThreadName() {
      return _event.getThreadName();
    }

    @Override
    public Object[] getArgumentArray() {
      final Object[] parameters = _event.getMessage().getParameters();
      return parameters != null ? parameters : new Object[0];
    }

    @Override
    public long getTimeStamp() {
      return _event.getTimeMillis();
    }

    @Override
    public Throwable getThrowable() {
      return _event.getThrown();
    }
  }
}
