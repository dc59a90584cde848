/*
 * Builds events whose attributes cannot be changed afterwards. A Builder gathers attributes in
 * insertion order, and build copies them into a read-only map, so one builder can go on to produce
 * further events without altering earlier ones.
 */
package io.imply.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * One named value with its attributes, kept in the order they were added.
 */
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class MetricEvent implements Event
{
  private final String name;
  private final double value;
  private final Map<String, String> attributes;

  public static Builder builder(final String name, final double value)
  {
    return new Builder(name, value);
  }

  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  public static class Builder
  {
    private final String name;
    private final double value;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Builder addAttribute(final String name, final String value)
    {
      // Adding the same name twice replaces its value but keeps the position where it was first
      // added, as a LinkedHashMap does.
      attributes.put(name, value);
      return this;
    }

    public MetricEvent build()
    {
      return new MetricEvent(name, value, Collections.unmodifiableMap(new LinkedHashMap<>(attributes)));
    }
  }
}
