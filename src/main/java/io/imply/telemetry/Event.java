package io.imply.telemetry;

public interface Event
{
  /**
   * Joins a name and an attribute with a dot: "app.requests" and "count" give "app.requests.count".
   */
  static String name(final String name, final String attribute)
  {
    return name + "." + attribute;
  }
}
