/*
 * Immutable name-mapping rule, read from JSON or made with the builder: a match pattern, the name
 * to give matching metrics, and labels to attach.
 */
package io.imply.telemetry.dropwizard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.ToString;

@SuppressWarnings("CheckReturnValue")
@Builder
@ToString
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@Getter
public final class MapperConfig
{
  @JsonProperty
  private final String matchField;

  @JsonProperty
  private final String matchName;

  /**
   * Configs made with the builder always get a non-null map, while JSON without labels leaves this
   * null.
   */
  @JsonProperty
  @Singular
  private final Map<String, String> labels;
}
