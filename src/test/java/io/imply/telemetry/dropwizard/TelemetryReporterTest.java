/*
 * Drives TelemetryReporter against a real MetricRegistry, with an emitter that collects events
 * into a list. Most tests call report() directly, so one report runs synchronously and its events
 * can be read back by name. The tests cover scheduling and executor shutdown, the refusal of a
 * null emitter, the names and values emitted for each metric kind, prefix and filter, and mapping
 * configs read from JSON.
 */
package io.imply.telemetry.dropwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.telemetry.MetricEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TelemetryReporterTest
{
  private final MetricRegistry registry = new MetricRegistry();
  private final List<MetricEvent> events = new CopyOnWriteArrayList<>();

  private TelemetryReporter.Builder builder()
  {
    return TelemetryReporter.builder(events::add, registry);
  }

  /**
   * The value of each event of the last report, by name.
   */
  private Map<String, Double> report(final TelemetryReporter reporter)
  {
    // Clearing first makes the map hold only this report's events; toMap throws on a repeated
    // name, so any report that emits one name twice fails the test.
    events.clear();
    reporter.report();
    return events.stream().collect(Collectors.toMap(MetricEvent::getName, MetricEvent::getValue));
  }

  @Test
  void startReportsOnTheGivenExecutorAndShutsItDownOnlyWhenAsked() throws Exception
  {
    registry.counter("requests").inc();
    // One report of this single counter already emits two events, its count and its delta, so the
    // latch can open after the first scheduled run.
    final CountDownLatch reported = new CountDownLatch(2);
    final ScheduledExecutorService kept = Executors.newSingleThreadScheduledExecutor();
    final TelemetryReporter reporter = TelemetryReporter.builder(event -> reported.countDown(), registry)
        .executor(kept)
        .shutdownExecutorOnStop(false)
        .build();
    reporter.start(10, TimeUnit.MILLISECONDS);
    assertTrue(reported.await(5, TimeUnit.SECONDS));
    reporter.stop();
    // With shutdownExecutorOnStop(false), stop leaves a supplied executor running, so the test has
    // to shut it down itself.
    assertFalse(kept.isShutdown());
    kept.shutdown();

    final ScheduledExecutorService owned = Executors.newSingleThreadScheduledExecutor();
    // By default, stop shuts down a supplied executor even when the reporter was never started.
    builder().executor(owned).build().stop();
    assertTrue(owned.isShutdown());
  }

  @Test
  void nullEmitterIsRefused()
  {
    assertThrows(NullPointerException.class, () -> TelemetryReporter.builder(null, registry).build());
  }

  @Test
  void gaugesEmitNumbersAndBooleansAndSkipTheRest()
  {
    registry.gauge("number", () -> () -> 2.5);
    registry.gauge("yes", () -> () -> true);
    registry.gauge("no", () -> () -> false);
    // Null and text gauge values produce no event, so only three of the five gauges appear;
    // booleans become 1.0 and 0.0.
    registry.gauge("nothing", () -> () -> null);
    registry.gauge("text", () -> () -> "up");

    final Map<String, Double> values = report(builder().build());

    assertEquals(3, values.size());
    assertEquals(2.5, values.get("number"));
    assertEquals(1.0, values.get("yes"));
    assertEquals(0.0, values.get("no"));
  }

  @Test
  void countersEmitTheCountAndTheDeltaSinceTheLastReport()
  {
    final Counter counter = registry.counter("requests");
    final TelemetryReporter reporter = builder().build();

    counter.inc(10);
    Map<String, Double> values = report(reporter);
    // On the first report the delta equals the count, since the previous count is taken as zero.
    assertEquals(10.0, values.get("requests_count"));
    assertEquals(10.0, values.get("requests"));

    counter.inc(15);
    values = report(reporter);
    assertEquals(25.0, values.get("requests_count"));
    // The delta is 25 - 10 = 15, the change since the previous report.
    assertEquals(15.0, values.get("requests"));

    counter.dec(5);
    // The delta can be negative: the count falls from 25 to 20.
    assertEquals(-5.0, report(reporter).get("requests"));
  }

  @Test
  void histogramsEmitTheirSnapshotInRecordedUnitsAndTheCount()
  {
    registry.histogram("size").update(1_500_000);

    final Map<String, Double> values = report(builder().build());

    for (String code : new String[]{"min", "max", "mean", "p50", "p75", "p95", "p98", "p99", "p999"}) {
      // Histogram values are reported as recorded, with no unit scaling, unlike the timer below.
      assertEquals(1_500_000.0, values.get("size_" + code), code);
    }
    // With a single sample the standard deviation is zero.
    assertEquals(0.0, values.get("size_stddev"));
    assertEquals(1.0, values.get("size_count"));
    assertEquals(1.0, values.get("size"));
    // Twelve events: nine snapshot codes, plus stddev, count and the unsuffixed delta.
    assertEquals(12, values.size());
  }

  @Test
  void metersEmitRatesAndTimersAddDurationsInMilliseconds()
  {
    registry.meter("errors").mark(3);
    registry.timer("latency").update(1_500_000, TimeUnit.NANOSECONDS);

    final Map<String, Double> values = report(builder().build());

    assertEquals(3.0, values.get("errors_count"));
    assertEquals(3.0, values.get("errors"));
    assertTrue(values.get("errors_mean_rate") > 0);
    for (String code : new String[]{"m1_rate", "m5_rate", "m15_rate"}) {
      assertTrue(values.containsKey("errors_" + code), code);
      assertTrue(values.containsKey("latency_" + code), code);
    }
    // A sample of 1,500,000 ns is reported as 1.5 ms.
    assertEquals(1.5, values.get("latency_min"));
    assertEquals(1.5, values.get("latency_p999"));
    assertEquals(1.0, values.get("latency_count"));
    assertEquals(1.0, values.get("latency"));
    // The meter gives six events: count, delta and three moving rates plus the mean rate. The
    // timer gives sixteen: the twelve histogram-style events plus four rates.
    assertEquals(6 + 16, values.size());
  }

  @Test
  void prefixIsJoinedWithNoSeparatorAndFilterPicksMetrics()
  {
    registry.counter("requests").inc();
    registry.counter("skipped").inc();

    // The prefix "app." is joined straight onto "requests_count", and the dot then becomes an
    // underscore. The filter removes "skipped", which leaves the count and delta of "requests".
    final Map<String, Double> prefixed = report(
        builder().prefix("app.").filter((name, metric) -> !name.equals("skipped")).build()
    );
    assertEquals(2, prefixed.size());
    assertTrue(prefixed.containsKey("app_requests_count"));

    assertTrue(report(builder().build()).containsKey("requests_count"));
  }

  @Test
  void customMappingsFromJsonRenameAndLabelMatchingNames() throws Exception
  {
    final ObjectMapper mapper = new ObjectMapper();
    // Entries whose matchField is missing or empty match nothing, since "dropped" never appears.
    // The third entry captures "orders" from "app.orders.count" as ${0} and uses it for the label.
    final ReporterConfig config = mapper.readValue(
        "{\"mapperConfig\": ["
        + "{\"matchName\": \"dropped\"},"
        + "{\"matchField\": \"\", \"matchName\": \"dropped\"},"
        + "{\"matchField\": \"app.*.count\", \"matchName\": \"requests_total\", \"labels\": {\"route\": \"${0}\"}}"
        + "]}",
        ReporterConfig.class
    );
    registry.counter("app.orders").inc(4);

    report(builder().reporterConfig(config).build());

    assertEquals(2, events.size());
    assertEquals("requests_total", events.get(0).getName());
    assertEquals(4.0, events.get(0).getValue());
    assertEquals(Collections.singletonMap("route", "orders"), events.get(0).getAttributes());
    // The delta event's name "app.orders" does not match "app.*.count", so it keeps its default
    // name.
    assertEquals("app_orders", events.get(1).getName());
    assertTrue(events.get(1).getAttributes().isEmpty());

    // Keys left out of the JSON: no mapperConfig names by default, no labels renames alone.
    assertTrue(report(builder().reporterConfig(mapper.readValue("{}", ReporterConfig.class)).build())
                   .containsKey("app_orders"));
    final ReporterConfig unlabelled = mapper.readValue(
        "{\"mapperConfig\": [{\"matchField\": \"app.*\", \"matchName\": \"orders\"}]}",
        ReporterConfig.class
    );
    // A mapping without labels only renames. Because report() would throw on a duplicate name,
    // exactly one event ends up named "orders".
    assertEquals(4.0, report(builder().reporterConfig(unlabelled).build()).get("orders"));
  }
}
