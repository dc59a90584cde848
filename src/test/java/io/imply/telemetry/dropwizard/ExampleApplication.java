package io.imply.telemetry.dropwizard;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.telemetry.Emitter;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An application's side of the reporter: its registry, its Emitter and the start and stop. Given
 * the path of a JSON file, it reads a ReporterConfig from it to try custom mappings.
 */
public final class ExampleApplication
{
  public static void main(final String[] args) throws Exception
  {
    final MetricRegistry registry = new MetricRegistry();
    final AtomicInteger queueSize = new AtomicInteger();
    registry.gauge("queue.size", () -> queueSize::get);
    final Counter requests = registry.counter("requests.count");
    final Histogram sizes = registry.histogram("response.size");
    final Meter errors = registry.meter("errors");
    final Timer latency = registry.timer("request.latency");

    final Emitter emitter = event -> System.out.println(
        event.getName() + " " + event.getValue() + " " + event.getAttributes()
    );
    final TelemetryReporter.Builder builder = TelemetryReporter.builder(emitter, registry).prefix("app.");
    if (args.length > 0) {
      builder.reporterConfig(new ObjectMapper().readValue(new File(args[0]), ReporterConfig.class));
    }
    final TelemetryReporter reporter = builder.build();

    reporter.start(1, TimeUnit.SECONDS);
    // Half a period out of step with the reports, so each report sees one round of updates.
    Thread.sleep(500);
    for (int round = 1; round <= 3; round++) {
      queueSize.set(round * 2);
      requests.inc(round * 10);
      sizes.update(round * 100);
      errors.mark(round);
      latency.update(round * 5, TimeUnit.MILLISECONDS);
      Thread.sleep(1000);
    }
    reporter.stop();
  }
}
