/*
 * Exercises the Log4j2-backed LoggingSystem that the provider returns, through SLF4J loggers, the
 * MDC and configuration files written into a JUnit temporary directory. All tests share that one
 * system and the global Log4j2 context. So restoreDefault puts back a console-only INFO setup and
 * empties the global context after each test. Console output is caught by swapping System.out
 * inside console(). File setups go through configureFromXml, which writes a fixed log4j2.xml and
 * calls configureFromFile.
 */
package com.elnovio.logging.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.LoggingSystemProvider;
import com.elnovio.logging.impl.StaticLoggingSystemBinder;

import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDCreationPoint;
import gw.logging.TraceabilityIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;
import org.slf4j.event.LoggingEvent;

class Log4j2LoggingSystemTest {

  private final LoggingSystem system = LoggingSystemProvider.get();

  /**
   * JUnit makes a fresh directory for each test, so every test's log4j2.xml and log directory are
   * its own.
   */
  @TempDir
  Path dir;

  /**
   * Each test uses its own logger names, such as "levels" and "appenders", and so does not meet
   * another test's per-logger settings.
   */
  @AfterEach
  void restoreDefault() {
    system.configureConsoleOnly(LogLevel.INFO);
    system.clearGlobalContext();
  }

  @Test
  void providerGivesTheBinderInstanceLoggingInfoToTheConsole() {
    assertSame(StaticLoggingSystemBinder.getLoggingSystem(), LoggingSystemProvider.get());
    Logger logger = LoggerFactory.getLogger("provider");
    // Only "shown" should print, since the default setup lets INFO and above through.
    String out = console(() -> {
      logger.info("shown");
      logger.debug("hidden");
    });
    assertTrue(out.contains("INFO shown"), out);
    assertFalse(out.contains("hidden"), out);
  }

  @Test
  void levelIsOwnOrInheritedAndTheRootRefusesToInherit() {
    Logger logger = LoggerFactory.getLogger("levels");
    // A logger with no level of its own reports null, not the level it inherits.
    assertNull(system.getLevel(logger));
    system.setLevel(logger, LogLevel.WARN);
    assertEquals(LogLevel.WARN, system.getLevel(logger));
    List<String> got = new ArrayList<>();
    system.addAppender(logger, record -> got.add(record.getMessage()));
    // WARN on the logger blocks this INFO record, so the list stays empty until the level is
    // cleared and INFO is inherited from the root.
    logger.info("below");
    system.setLevel(logger, null);
    assertNull(system.getLevel(logger));
    logger.info("inherited");
    assertEquals(Collections.singletonList("inherited"), got);
    // "ROOT" is SLF4J's root logger name; the root has INFO from the restored default and cannot
    // be told to inherit.
    Logger root = LoggerFactory.getLogger("ROOT");
    assertEquals(LogLevel.INFO, system.getLevel(root));
    assertThrows(IllegalArgumentException.class, () -> system.setLevel(root, null));
  }

  @Test
  void appenderReceivesEachRecordUntilRemoved() {
    Logger logger = LoggerFactory.getLogger("appenders");
    List<String> got = new ArrayList<>();
    LogAppender appender = record -> {
      LoggingEvent event = record.getEvent();
      String throwable = record.getThrowable();
      got.add(record.getLevel() + " " + record.getMessage() + " " + event.getLevel() + " " + event.getMessage()
          + " " + Arrays.toString(event.getArgumentArray()) + " " + (event.getMarker() == null ? null
          : event.getMarker().getName()) + " " + record.getMDCContextMap() + " "
          + (throwable == null ? null : throwable.split("\\R")[0]));
    };
    system.addAppender(logger, appender);
    // The same appender added twice gets each record twice, which is why every expected entry
    // below appears twice.
    system.addAppender(logger, appender);
    assertNull(system.getLevel(logger));
    try (MDCContextUpdater mdc = system.getMDCContextUpdater(Collections.singleton("user"))) {
      mdc.withMDCKeyValue("user", "ann");
      // The event keeps the raw pattern "Hello {}" and the argument array, while getMessage gives
      // the formatted "Hello you"; the marker and the MDC map reach the appender too.
      logger.info(MarkerFactory.getMarker("AUDIT"), "Hello {}", "you");
    }
    // Only the first stack-trace line is compared, because later lines depend on the call stack.
    logger.error("failed", new IllegalStateException("boom"));
    // Log4j2's FATAL arrives as ERROR, as the expected fatal entry shows.
    LogManager.getLogger("appenders").fatal("fatal");
    system.removeAppender(logger, appender);
    // Not recorded: one removal stops all delivery, even though the appender was added twice.
    logger.error("after removal");
    // The fields, in order, are record level, formatted message, event level, raw message,
    // arguments, marker, MDC and first stack line.
    String hello = "INFO Hello you INFO Hello {} [you] AUDIT {user=ann} null";
    String failed = "ERROR failed ERROR failed [] null {} java.lang.IllegalStateException: boom";
    String fatal = "ERROR fatal ERROR fatal [] null {} null";
    assertEquals(Arrays.asList(hello, hello, failed, failed, fatal, fatal), got);
  }

  @Test
  void consoleOnlyConfigurationLogsAtItsLevelToTheConsoleAlone() {
    system.configureConsoleOnly(LogLevel.DEBUG);
    // Reads the live Log4j2 configuration to check the root level and that a single
    // ConsoleAppender is the only appender.
    Configuration configuration = context().getConfiguration();
    assertEquals(Level.DEBUG, configuration.getRootLogger().getLevel());
    assertEquals(1, configuration.getAppenders().size());
    assertTrue(configuration.getAppenders().values().iterator().next() instanceof ConsoleAppender);
  }

  @Test
  void consoleOnlyFactoryRefusesMalformedGwLocationsAndPassesOthers() {
    ConsoleOnlyConfigurationFactory factory = new ConsoleOnlyConfigurationFactory();
    // A gw-log4j2 location needs the .consoleonly suffix and a known level name; "DEBUG" lacks the
    // suffix and "LOUD" is no level, so both throw.
    assertThrows(IllegalArgumentException.class,
        () -> factory.getConfiguration(context(), "test", URI.create("gw-log4j2:DEBUG")));
    assertThrows(IllegalArgumentException.class,
        () -> factory.getConfiguration(context(), "test", URI.create("gw-log4j2:LOUD.consoleonly")));
    // A plain file URI gives null instead of an exception.
    assertNull(factory.getConfiguration(context(), "test", dir.resolve("log4j2.xml").toUri()));
  }

  @Test
  void fileConfigurationAppliesItsLevelsLoggersAndLogDirectory() throws IOException {
    // The elnovio.logDirectory property is what getLogDirectories reports afterwards.
    configureFromXml("<Properties><Property name=\"elnovio.logDirectory\">" + dir + "</Property></Properties>",
        "follow=\"true\"", "%m%n");
    Logger own = LoggerFactory.getLogger("own");
    Logger other = LoggerFactory.getLogger("other");
    assertEquals(LogLevel.DEBUG, system.getLevel(own));
    assertTrue(own.isDebugEnabled());
    // "other" has no entry in the file, so it inherits WARN from the root and INFO is off.
    assertFalse(other.isInfoEnabled());
    assertEquals(Collections.singletonList("log4j2.xml"), system.getConfigurationFileNames());
    List<String> names = new ArrayList<>();
    system.getAllLoggerNames().forEach(names::add);
    assertTrue(names.containsAll(Arrays.asList("own", "other")), names.toString());
    assertEquals(Collections.singleton(dir), system.getLogDirectories());
    // Going back to console only drops the file's log directory.
    system.configureConsoleOnly(LogLevel.INFO);
    assertTrue(system.getLogDirectories().isEmpty());
  }

  @Test
  void consoleAppendersMustFollow() throws IOException {
    configureFromXml("", "follow=\"true\"", "%m%n");
    // Succeeds because the Console appender has follow="true"; the next file omits it, and the
    // same call throws.
    system.reInitializeConsoleAppenders();
    configureFromXml("", "", "%m%n");
    assertThrows(UnsupportedOperationException.class, system::reInitializeConsoleAppenders);
  }

  @Test
  void mdcUpdaterSetsItsKeysAndRestoresThemOnClose() {
    MDC.put("kept", "before");
    try (MDCContextUpdater mdc = system.getMDCContextUpdater(new HashSet<>(Arrays.asList("kept", "added")))) {
      // The last value written wins, but on close the key still returns to its value from before
      // the updater.
      mdc.withMDCKeyValue("kept", "during").withMDCKeyValue("kept", "again").withMDCKeyValue("added", "new");
      assertEquals("again", mdc.getMDCValue("kept"));
      assertEquals("new", MDC.get("added"));
      // Keys outside the set given when the updater was made are refused.
      assertThrows(IllegalArgumentException.class, () -> mdc.withMDCKeyValue("other", "value"));
    }
    // Read before cleanup: close restored "before" for the key that had a value and removed
    // "added", which had none. The remove keeps "kept" from leaking into later tests.
    String kept = MDC.get("kept");
    MDC.remove("kept");
    assertEquals("before", kept);
    assertNull(MDC.get("added"));
  }

  @Test
  void traceabilityIDGeneratorIsReplacedButNotByNull() {
    TraceabilityIDGenerator original = system.getTraceabilityIDGenerator();
    TraceabilityIDCreationPoint point = new TraceabilityIDCreationPoint() { };
    // The default generator ignores the current ID passed in.
    assertEquals("UNDEFINED_TID", original.withTraceabilityID(point, Optional.of("given")));
    TraceabilityIDGenerator generator = (creationPoint, current) -> current.orElse("new");
    system.setTraceabilityIDGenerator(generator);
    try {
      // A null generator throws, and the generator set before stays in place.
      assertThrows(IllegalArgumentException.class, () -> system.setTraceabilityIDGenerator(null));
      assertSame(generator, system.getTraceabilityIDGenerator());
    } finally {
      // Puts the default back so later tests see it.
      system.setTraceabilityIDGenerator(original);
    }
  }

  @Test
  void globalContextFeedsGwLookupsOfConfigurationFiles() throws IOException {
    // The first set of a key returns null, since there was no value before.
    assertNull(system.setGlobalContextField("app", "shop"));
    assertEquals("shop", system.getGlobalContextField("app"));
    // The ${gw:app} lookup takes its value from the global context, so the WARN record prints as
    // "shop open".
    configureFromXml("", "follow=\"true\"", "${gw:app} %m%n");
    String out = console(() -> LoggerFactory.getLogger("context").warn("open"));
    assertTrue(out.contains("shop open"), out);
    // Setting null removes the key and returns the old value.
    assertEquals("shop", system.setGlobalContextField("app", null));
    assertNull(system.getGlobalContextField("app"));
    system.setGlobalContextField("app", "shop");
    system.clearGlobalContext();
    assertNull(system.getGlobalContextField("app"));
    // Null keys throw for both set and get.
    assertThrows(IllegalArgumentException.class, () -> system.setGlobalContextField(null, "value"));
    assertThrows(IllegalArgumentException.class, () -> system.getGlobalContextField(null));
  }

  /**
   * Writes a log4j2.xml with a Console appender on a WARN root and a DEBUG logger "own", and
   * configures from it.
   */
  private void configureFromXml(String properties, String consoleAttributes, String pattern) throws IOException {
    // Each call overwrites the same file, so one test can reconfigure several times.
    Path file = dir.resolve("log4j2.xml");
    // For example, attributes follow="true" give <Console name="console" follow="true">, and the
    // pattern %m%n prints the bare message.
    String xml = "<Configuration>" + properties + "<Appenders><Console name=\"console\" " + consoleAttributes
        + "><PatternLayout pattern=\"" + pattern + "\"/></Console></Appenders><Loggers>"
        + "<Logger name=\"own\" level=\"DEBUG\"/><Root level=\"WARN\"><AppenderRef ref=\"console\"/></Root>"
        + "</Loggers></Configuration>";
    Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
    system.configureFromFile(file);
  }

  private static LoggerContext context() {
    // The cast holds only while Log4j2 core is the implementation behind LogManager.
    return (LoggerContext) LogManager.getContext(false);
  }

  /**
   * Returns everything written to System.out while run executes; the original stream is put back
   * in finally even if run throws.
   */
  private static String console(Runnable run) {
    PrintStream original = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush pushes each printed line into the buffer.
    System.setOut(new PrintStream(bytes, true));
    try {
      run.run();
    } finally {
      System.setOut(original);
    }
    // Decoded with the platform default charset, which the PrintStream above also uses.
    return bytes.toString();
  }
}
