package gw.logging;

import java.util.Optional;

/**
 * Gives the traceability ID to use at a creation point.
 */
public interface TraceabilityIDGenerator {

  String withTraceabilityID(TraceabilityIDCreationPoint creationPoint, Optional<String> currentTID);
}
