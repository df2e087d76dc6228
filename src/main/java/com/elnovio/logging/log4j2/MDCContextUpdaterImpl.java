/*
 * Makes scoped MDC updates limited to a fixed set of registered keys. The first change to each key
 * remembers the MDC value it had before. Removing that key, or closing the updater, puts the
 * remembered value back, or removes the key if it had no value. Keys outside the set are rejected
 * with IllegalArgumentException.
 */
package com.elnovio.logging.log4j2;

import gw.logging.MDCContextUpdater;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.MDC;

public class MDCContextUpdaterImpl implements MDCContextUpdater {

  private Set<String> keys;
  private Map<String, String> previousValues;

  public MDCContextUpdaterImpl(Set<String> keys) {
    this.previousValues = new HashMap<>();
    this.keys = keys;
  }

  /**
   * Only the first change to a key records its earlier value. Example: with MDC user=a, setting
   * user to b and then to c records a once, so a later removal restores a, not b.
   */
  @Override
  public MDCContextUpdater withMDCKeyValue(String key, String value) {
    verifyValidKey(key);
    if (!previousValues.containsKey(key)) {
      previousValues.put(key, MDC.get(key));
    }
    MDC.put(key, value);
    return this;
  }

  @Override
  public boolean isValidKey(String key) {
    return keys.contains(key);
  }

  @Override
  public String getMDCValue(String key) {
    verifyValidKey(key);
    return MDC.get(key);
  }

  /**
   * Keys this updater never set are left untouched.
   */
  @Override
  public MDCContextUpdater removeMDCValueForKey(String key) {
    verifyValidKey(key);
    if (previousValues.containsKey(key)) {
      String previousValue = previousValues.get(key);

      if (previousValue == null) {
        MDC.remove(key);
      } else {
        MDC.put(key, previousValue);
      }
    }
    return this;
  }

  @Override
  public void close() {
    // restore the previous values of all keys that we set
    keys.forEach(this::removeMDCValueForKey);
  }

  private void verifyValidKey(String key) {
    if (!isValidKey(key)) {
      throw new IllegalArgumentException("Key " + key + " is not registered with this " +
              "MDCContextUpdater instance");
    }
  }
}
