package gw.logging;

/**
 * Changes the MDC values of its registered keys and restores them on close.
 */
public interface MDCContextUpdater extends AutoCloseable {

  MDCContextUpdater withMDCKeyValue(String key, String value);

  boolean isValidKey(String key);

  String getMDCValue(String key);

  /**
   * Restores the key's value from before this updater set it.
   */
  MDCContextUpdater removeMDCValueForKey(String key);

  @Override
  void close();
}
