/*
 * Log4j2 configuration factory that turns a level name into a console-only configuration. A caller
 * such as Log4j2LoggingSystem.configureConsoleOnly builds a gw-log4j2 URI with createURI and sets
 * it as the context's config location. getConfiguration(context, name, uri) unpacks the level name
 * from that URI into an in-memory ConfigurationSource. getConfiguration(context, source) then
 * reads the name back, resolves it to a Level and passes it to buildConfiguration. URIs with other
 * schemes yield null, and when the factory is active with no location at all it builds an INFO
 * console configuration.
 */
package com.elnovio.logging.log4j2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.util.IOUtils;

/**
 * Builds a configuration that sends <b>all</b> output to the console.
 * It is applied for a configuration location starting with "gw-log4j2:" and ending with ".consoleonly",
 * where the part in between is a Log4j2 level name, or with level INFO when no location is given.
 */
@Plugin(name = "ConsoleOnlyConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(10)
public class ConsoleOnlyConfigurationFactory extends ConfigurationFactory {

  /**
   * Appended after the level name in the scheme-specific part; getInputFromUri strips its 12
   * characters off again.
   */
  private static final String SUFFIX = ".consoleonly";

  /**
   * Returned by getSupportedTypes; the "*" entry lets Log4j2 offer any configuration type to this
   * factory, not only the suffix.
   */
  private static final String[] ALL_SUFFIXES = {SUFFIX, "*"};
  private static final String SCHEME = "gw-log4j2";


  /**
   * There are three outcomes. An active factory with no location gives INFO to the console, and an
   * inactive factory gives null. Otherwise the location is parsed as a gw-log4j2 URI, and any
   * other scheme falls through to null.
   */
  @Override
  public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
    if (isActive() && configLocation == null) {
      return buildConfiguration(loggerContext, Level.INFO);
    } else if (!isActive()) {
      return null;
    }
    if(configLocation!=null){

      // Null unless the scheme is gw-log4j2; a gw-log4j2 URI without the suffix throws instead of
      // returning.
      ConfigurationSource configurationSource = getInputFromUri(configLocation);
      
      if (configurationSource != null) {
        return getConfiguration(loggerContext, configurationSource);
      }
    }
    return null;

  }

  /**
   * Reads the whole source as UTF-8 text and treats it as a level name, so the source built from
   * gw-log4j2:WARN.consoleonly yields "WARN". A name that Level.getLevel does not know is rejected
   * with IllegalArgumentException, and read failures surface as UncheckedIOException.
   */
  @Override
  public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source)  {
    try (InputStreamReader isr = new InputStreamReader(source.getInputStream(), StandardCharsets.UTF_8)) {
      String levelName = IOUtils.toString(isr);
      Level level = Level.getLevel(levelName);
      if (level == null) {
        throw new IllegalArgumentException("Unknown level name: " + levelName);
      }
      return buildConfiguration(loggerContext, level);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private ConfigurationSource getInputFromUri(URI configLocation) {


    ConfigurationSource configurationSource = null;
    if (configLocation.getScheme() != null && configLocation.getScheme().equals(SCHEME)) {
      String levelName;
      if (configLocation.getSchemeSpecificPart() != null &&
          configLocation.getSchemeSpecificPart().endsWith(SUFFIX)) {
        // Worked example: the scheme-specific part "DEBUG.consoleonly" has length 17; removing the
        // 12-character suffix leaves substring(0, 5), which is "DEBUG".
        levelName = configLocation.getSchemeSpecificPart().substring(0,
            configLocation.getSchemeSpecificPart().length() - SUFFIX.length());
        // The level name is wrapped as a byte stream so it can travel through the
        // ConfigurationSource overload of getConfiguration.
        try (InputStream is = new ByteArrayInputStream(levelName.getBytes(StandardCharsets.UTF_8))) {
          configurationSource = new ConfigurationSource(is);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }

      } else {
        throw new IllegalArgumentException("Invalid URI: " + configLocation);
      }
    }

    return configurationSource;

  }


  @Override
  protected String[] getSupportedTypes() {
    return ALL_SUFFIXES;
  }

  /**
   * Builds one Console appender with a timestamp-level-message pattern in UTF-8, plus a root
   * logger at the given level that refers to it. No other loggers are defined, so all output goes
   * to the console at that level. Status messages about the configuration itself are limited to
   * WARN and above.
   */
  private Configuration buildConfiguration(final LoggerContext loggerContext, Level level) {
    ConfigurationBuilder<BuiltConfiguration> builder =
        ConfigurationBuilderFactory.newConfigurationBuilder()
            .setConfigurationName("Log " + level.name() + " to console only")
            .setStatusLevel(Level.WARN);

    builder.setLoggerContext(loggerContext);

    // follow=true matters: Log4j2LoggingSystem.reInitializeConsoleAppenders rejects console
    // appenders configured without it.
    AppenderComponentBuilder consoleBuilder = builder.newAppender("Console", "Console")
        .addAttribute("follow", true);

    LayoutComponentBuilder layoutBuilder =
        builder.newLayout("PatternLayout")
            .addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} %p %m%n")
            .addAttribute("charset", StandardCharsets.UTF_8.name());

    consoleBuilder.add(layoutBuilder);

    RootLoggerComponentBuilder rootLoggerBuilder =
        builder.newRootLogger(level)
            .add(builder.newAppenderRef(consoleBuilder.getName()));

    // The root logger refers to the appender only by name, so the appender itself must be added to
    // the builder as well.
    builder.add(consoleBuilder).add(rootLoggerBuilder);

    return builder.build();
  }

  /**
   * Inverse of getInputFromUri: Level.ERROR gives gw-log4j2:ERROR.consoleonly, with no fragment.
   * The checked URISyntaxException is rethrown unchecked.
   */
  static URI createURI(final Level level) {
    try {
      return new URI(SCHEME, level.name() + SUFFIX, null);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }


}
