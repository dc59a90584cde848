/*
 * Periodically reads the metrics that a filter admits from a Dropwizard registry and forwards each
 * value as a MetricEvent through an Emitter. ScheduledReporter calls report on its executor, and
 * report fans each gauge, counter, histogram, meter and timer out into one event per statistic.
 * Every value passes through a Prometheus SampleBuilder, built once from the ReporterConfig
 * mappings, which sets the final event name and labels. Counts also keep per-name state between
 * reports, so each run emits a delta alongside the running total. Instances come only from the
 * nested Builder.
 */
package io.imply.telemetry.dropwizard;

import static com.codahale.metrics.MetricAttribute.COUNT;
import static com.codahale.metrics.MetricAttribute.M15_RATE;
import static com.codahale.metrics.MetricAttribute.M1_RATE;
import static com.codahale.metrics.MetricAttribute.M5_RATE;
import static com.codahale.metrics.MetricAttribute.MAX;
import static com.codahale.metrics.MetricAttribute.MEAN;
import static com.codahale.metrics.MetricAttribute.MEAN_RATE;
import static com.codahale.metrics.MetricAttribute.MIN;
import static com.codahale.metrics.MetricAttribute.P50;
import static com.codahale.metrics.MetricAttribute.P75;
import static com.codahale.metrics.MetricAttribute.P95;
import static com.codahale.metrics.MetricAttribute.P98;
import static com.codahale.metrics.MetricAttribute.P99;
import static com.codahale.metrics.MetricAttribute.P999;
import static com.codahale.metrics.MetricAttribute.STDDEV;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricAttribute;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import io.imply.telemetry.Emitter;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;
import io.prometheus.client.Collector;
import io.prometheus.client.dropwizard.samplebuilder.CustomMappingSampleBuilder;
import io.prometheus.client.dropwizard.samplebuilder.DefaultSampleBuilder;
import io.prometheus.client.dropwizard.samplebuilder.SampleBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryReporter extends ScheduledReporter
{
  private static final Logger log = LoggerFactory.getLogger(TelemetryReporter.class);
  /**
   * Timer snapshot values are recorded in nanoseconds and divided down to milliseconds by
   * convertDuration; for example, 2,500,000 ns becomes 2.5.
   */
  private static final TimeUnit DURATION_UNIT = TimeUnit.MILLISECONDS;
  /**
   * Dropwizard meters already compute per-second rates, so convertRate leaves them unchanged with
   * this unit.
   */
  private static final TimeUnit RATE_UNIT = TimeUnit.SECONDS;

  /**
   * The emitter is checked for null only when build runs; the registry goes straight to
   * ScheduledReporter.
   */
  public static Builder builder(final Emitter emitter, final MetricRegistry registry)
  {
    return new Builder(emitter, registry);
  }

  private final Emitter emitter;
  private final String prefix;
  private final SampleBuilder sampleBuilder;
  /**
   * Holds the last cumulative count seen for each prefixed name, kept across report calls so
   * emitCounter can compute deltas; entries are never removed.
   */
  private final Map<String, Long> previousCount = new HashMap<>();

  private TelemetryReporter(
      final Emitter emitter,
      final MetricRegistry registry,
      final String prefix,
      final MetricFilter filter,
      final ScheduledExecutorService executor,
      final boolean shutdownExecutorOnStop,
      final ReporterConfig reporterConfig
  )
  {
    // The empty set disables no MetricAttribute, so every statistic below is produced; a null
    // executor makes ScheduledReporter create its own.
    super(
        registry,
        "imply-telemetry-reporter",
        filter,
        RATE_UNIT,
        DURATION_UNIT,
        executor,
        shutdownExecutorOnStop,
        Collections.emptySet()
    );
    this.emitter = Objects.requireNonNull(emitter, "emitter cannot be null");
    this.prefix = prefix;
    // With no mappings (a JSON config may omit them), or none left once entries without a non-empty
    // matchField are dropped, the default builder names samples.
    if (reporterConfig.getMapperConfigs() == null || reporterConfig.getMapperConfigs().isEmpty()) {
      sampleBuilder = new DefaultSampleBuilder();
    } else {
      // Each surviving entry becomes a Prometheus MapperConfig: matchField is the match pattern,
      // matchName the replacement name, and null labels become an empty map.
      List<io.prometheus.client.dropwizard.samplebuilder.MapperConfig> mapperConfigs =
          reporterConfig
              .getMapperConfigs()
              .stream()
              .filter((cfg) -> cfg.getMatchField() != null && !cfg.getMatchField().isEmpty())
              .map(
                  cfg -> {
                    io.prometheus.client.dropwizard.samplebuilder.MapperConfig mapperConfig =
                        new io.prometheus.client.dropwizard.samplebuilder.MapperConfig();
                    mapperConfig.setMatch(cfg.getMatchField());
                    mapperConfig.setName(cfg.getMatchName());
                    mapperConfig.setLabels(cfg.getLabels() == null ? Collections.emptyMap() : cfg.getLabels());
                    return mapperConfig;
                  }
              )
              .collect(Collectors.toList());
      // Falls back to the default builder when every entry was dropped, so
      // CustomMappingSampleBuilder only gets a non-empty list; for example, entries with
      // matchField "" and "jvm.*.used" leave one mapping.
      sampleBuilder = mapperConfigs.isEmpty() ? new DefaultSampleBuilder() : new CustomMappingSampleBuilder(mapperConfigs);
    }
  }

  /**
   * ScheduledReporter calls this with the filtered metrics; each map iterates in sorted name
   * order, and the types go out in a fixed sequence: gauges, counters, histograms, meters, timers.
   */
  @Override
  public void report(
      SortedMap<String, Gauge> gauges,
      SortedMap<String, Counter> counters,
      SortedMap<String, Histogram> histograms,
      SortedMap<String, Meter> meters,
      SortedMap<String, Timer> timers
  )
  {
    for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
      emitGauge(prefix(entry.getKey()), entry.getValue());
    }

    for (Map.Entry<String, Counter> entry : counters.entrySet()) {
      emitCounter(prefix(entry.getKey()), entry.getValue());
    }

    for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
      emitHistogram(prefix(entry.getKey()), entry.getValue());
    }

    for (Map.Entry<String, Meter> entry : meters.entrySet()) {
      emitMetered(prefix(entry.getKey()), entry.getValue());
    }

    for (Map.Entry<String, Timer> entry : timers.entrySet()) {
      emitTimer(prefix(entry.getKey()), entry.getValue());
    }
  }

  /**
   * Plain concatenation with no separator: prefix "app." and name "requests" give "app.requests";
   * the prefixed name is what both sample mapping and delta tracking see.
   */
  private String prefix(final String name)
  {
    return (prefix == null) ? name : prefix + name;
  }

  /**
   * Only numeric or boolean gauge values can be sent: a number becomes its double, and true and
   * false become 1 and 0.
   */
  private void emitGauge(final String name, final Gauge<?> gauge)
  {
    double value;
    Object obj = gauge.getValue();
    if (obj instanceof Number) {
      value = ((Number) obj).doubleValue();
    } else if (obj instanceof Boolean) {
      value = ((Boolean) obj) ? 1 : 0;
    } else {
      // Any other type, including null, is logged at debug level, and the gauge produces no event
      // in this report.
      log.debug("Invalid type for Gauge {}: {}", name, obj == null ? "null" : obj.getClass().getName());
      return;
    }

    emit(name, value);
  }

  private void emitCounter(final String name, final Counter counter)
  {
    emitCounter(name, counter.getCount());
  }

  /**
   * Histogram statistics go out in the histogram's own units, unconverted, each under the name
   * plus its attribute code; the count goes through emitCounter, so it also yields a delta.
   */
  private void emitHistogram(final String name, final Histogram histogram)
  {
    Snapshot snapshot = histogram.getSnapshot();

    emit(name, snapshot.getMin(), MIN);
    emit(name, snapshot.getMax(), MAX);
    emit(name, snapshot.getMean(), MEAN);
    emit(name, snapshot.getStdDev(), STDDEV);
    emitCounter(name, histogram.getCount());

    emit(name, snapshot.getMedian(), P50);
    emit(name, snapshot.get75thPercentile(), P75);
    emit(name, snapshot.get95thPercentile(), P95);
    emit(name, snapshot.get98thPercentile(), P98);
    emit(name, snapshot.get99thPercentile(), P99);
    emit(name, snapshot.get999thPercentile(), P999);
  }

  /**
   * Emits the count and its delta, then the four rates converted to RATE_UNIT; timers reuse this
   * for their rate part.
   */
  private void emitMetered(final String name, final Metered metered)
  {
    emitCounter(name, metered.getCount());
    emit(name, convertRate(metered.getOneMinuteRate()), M1_RATE);
    emit(name, convertRate(metered.getFiveMinuteRate()), M5_RATE);
    emit(name, convertRate(metered.getFifteenMinuteRate()), M15_RATE);
    emit(name, convertRate(metered.getMeanRate()), MEAN_RATE);
  }

  /**
   * Emits the same statistics as a histogram, but each is passed through convertDuration into
   * milliseconds.
   */
  private void emitTimer(final String name, final Timer timer)
  {
    Snapshot snapshot = timer.getSnapshot();
    emit(name, convertDuration(snapshot.getMin()), MIN);
    emit(name, convertDuration(snapshot.getMax()), MAX);
    emit(name, convertDuration(snapshot.getMean()), MEAN);
    emit(name, convertDuration(snapshot.getStdDev()), STDDEV);

    emit(name, convertDuration(snapshot.getMedian()), P50);
    emit(name, convertDuration(snapshot.get75thPercentile()), P75);
    emit(name, convertDuration(snapshot.get95thPercentile()), P95);
    emit(name, convertDuration(snapshot.get98thPercentile()), P98);
    emit(name, convertDuration(snapshot.get99thPercentile()), P99);
    emit(name, convertDuration(snapshot.get999thPercentile()), P999);

    // The timer's count, delta and rates come only from here, so the timer's count is emitted
    // once.
    emitMetered(name, timer);
  }

  /**
   * Emits the running total under the COUNT attribute and the change since the last report under
   * the bare name.
   */
  private void emitCounter(final String name, final long count)
  {
    emit(name, count, COUNT);

    // A name seen for the first time counts from 0, so its first delta is the whole count; totals
    // of 10 and then 25 give deltas of 10 and then 15.
    long delta = count - previousCount.getOrDefault(name, 0L);
    emit(name, delta);

    // Stored after emitting, so the next report measures its delta from this value.
    previousCount.put(name, count);
  }

  /**
   * Every value ends here: it is built into a sample, converted to a MetricEvent and handed to the
   * emitter one at a time.
   */
  private void emit(final String name, final Number value)
  {
    emitter.emit(getMetric(createSample(name, value.doubleValue())));
  }

  private void emit(final String name, final Number value, final MetricAttribute type)
  {
    // Event.name combines the metric name with the attribute code to give each statistic its own
    // name.
    emit(Event.name(name, type.getCode()), value);
  }

  private Collector.MetricFamilySamples.Sample createSample(final String name, final double value)
  {
    // No suffix and fresh, empty label lists are passed, so any labels on the result come from a
    // matching mapping.
    return sampleBuilder.createSample(name, "", new ArrayList<>(), new ArrayList<>(), value);
  }

  private MetricEvent getMetric(final Collector.MetricFamilySamples.Sample sample)
  {
    final MetricEvent.Builder builder = MetricEvent.builder(sample.name, sample.value);
    // labelNames and labelValues are parallel lists; the i-th name and the i-th value become one
    // event attribute.
    for (int i = 0; i < sample.labelNames.size(); i++) {
      builder.addAttribute(sample.labelNames.get(i), sample.labelValues.get(i));
    }
    return builder.build();
  }

  /**
   * Collects optional settings; only the emitter and registry are required, and both are given to
   * TelemetryReporter.builder.
   */
  public static class Builder
  {
    private final Emitter emitter;
    private final MetricRegistry registry;

    private String prefix;
    /**
     * By default, every metric in the registry is reported.
     */
    private MetricFilter filter = MetricFilter.ALL;
    private ScheduledExecutorService executor;
    /**
     * Defaults to true, so stopping the reporter also shuts down the executor.
     */
    private boolean shutdownExecutorOnStop = true;
    /**
     * The empty default config yields the DefaultSampleBuilder; passing null here makes build
     * fail, because the constructor reads it directly.
     */
    private ReporterConfig reporterConfig = ReporterConfig.defaultConfig();

    private Builder(final Emitter emitter, final MetricRegistry registry)
    {
      this.emitter = emitter;
      this.registry = registry;
    }

    public Builder prefix(final String prefix)
    {
      this.prefix = prefix;
      return this;
    }

    public Builder filter(final MetricFilter filter)
    {
      this.filter = filter;
      return this;
    }

    public Builder executor(final ScheduledExecutorService executor)
    {
      this.executor = executor;
      return this;
    }

    public Builder shutdownExecutorOnStop(final boolean shutdownExecutorOnStop)
    {
      this.shutdownExecutorOnStop = shutdownExecutorOnStop;
      return this;
    }

    public Builder reporterConfig(final ReporterConfig reporterConfig)
    {
      this.reporterConfig = reporterConfig;
      return this;
    }

    /**
     * Each call creates a new reporter from the current settings; scheduling needs a separate call
     * to start.
     */
    public TelemetryReporter build()
    {
      return new TelemetryReporter(
          emitter,
          registry,
          prefix,
          filter,
          executor,
          shutdownExecutorOnStop,
          reporterConfig
      );
    }
  }
}
