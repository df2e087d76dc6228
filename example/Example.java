/*
 * Every step uses the one LoggingSystem from the provider and one SLF4J logger, so each call sees
 * the level and appenders left by the calls before it.
 */
import com.elnovio.logging.LoggingSystem;
import com.elnovio.logging.LoggingSystemProvider;

import gw.logging.LogAppender;
import gw.logging.LogLevel;
import gw.logging.MDCContextUpdater;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the library at work: the default console, a level change, an appender with MDC, and its
 * removal.
 */
public class Example {

  public static void main(String[] args) {
    LoggingSystem system = LoggingSystemProvider.get();
    Logger logger = LoggerFactory.getLogger(Example.class);
    logger.info("INFO shows by default");
    // The default level lets INFO through but not DEBUG, so nothing prints here.
    logger.debug("DEBUG does not show by default");

    system.configureConsoleOnly(LogLevel.DEBUG);
    logger.debug("DEBUG shows after configureConsoleOnly(DEBUG)");

    LogAppender appender = record -> System.out.println("appender got " + record.getLevel().getName()
        + " '" + record.getMessage() + "' MDC " + record.getMDCContextMap());
    system.addAppender(logger, appender);
    // The updater accepts only the key "user". Closing it at the end of the block restores that
    // key, so the appender prints user=alice for this one record only.
    try (MDCContextUpdater mdc = system.getMDCContextUpdater(Collections.singleton("user"))) {
      mdc.withMDCKeyValue("user", "alice");
      logger.info("Hello {}", "world");
    }

    system.removeAppender(logger, appender);
    logger.info("After removeAppender only the console shows this");
  }
}
