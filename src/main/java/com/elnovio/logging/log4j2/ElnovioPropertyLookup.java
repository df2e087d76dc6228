/*
 * Log4j2 lookup plugin registered under the prefix gw, so a configuration value such as ${gw:key}
 * resolves to that key's global context field in the current logging system; the log event is
 * ignored.
 */
package com.elnovio.logging.log4j2;

import com.elnovio.logging.LoggingSystemProvider;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;
import org.apache.logging.log4j.core.lookup.StrLookup;

/**
 * Return the value of a global context property.
 */
@Plugin(name = "gw", category = StrLookup.CATEGORY)
public class ElnovioPropertyLookup extends AbstractLookup {

  @Override
  public String lookup(LogEvent event, String key) {
    return LoggingSystemProvider.get().getGlobalContextField(key);
  }
}
