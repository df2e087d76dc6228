/*
 * Traceability ID generator held in a single enum constant that ignores its creation point and any
 * current ID and always returns the fixed string UNDEFINED_TID.
 */
package com.elnovio.logging;

import gw.logging.TraceabilityIDCreationPoint;
import gw.logging.TraceabilityIDGenerator;

import java.util.Optional;

public enum UndefinedTraceabilityIDGeneratorImpl implements TraceabilityIDGenerator {
  INSTANCE;

  @Override
  public String withTraceabilityID(TraceabilityIDCreationPoint creationPoint, Optional<String> currentTID) {
    return "UNDEFINED_TID";
  }
}
