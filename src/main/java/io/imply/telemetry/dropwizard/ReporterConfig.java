/*
 * Wraps the list of mapping rules that TelemetryReporter turns into a Prometheus sample builder.
 */
package io.imply.telemetry.dropwizard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
public final class ReporterConfig
{
  /**
   * Read from the singular JSON key "mapperConfig"; if the key is absent, the field stays null.
   */
  @JsonProperty("mapperConfig")
  @Singular
  private final List<MapperConfig> mapperConfigs;

  /**
   * A builder given no entries produces an empty list, not null.
   */
  public static ReporterConfig defaultConfig()
  {
    return ReporterConfig.builder().build();
  }
}
