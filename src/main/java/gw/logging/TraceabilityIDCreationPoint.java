package gw.logging;

/**
 * A place where a traceability ID is created.
 */
public interface TraceabilityIDCreationPoint {
}
