package io.imply.telemetry;

/**
 * Receives each event a reporter produces. The application implements it, a lambda will do.
 */
public interface Emitter
{
  void emit(MetricEvent event);
}
