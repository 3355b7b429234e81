/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.monitor;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.function.Supplier;

/**
 * The shared monitor (Dropwizard metrics) registry.
 */
public final class MonitorRegistries {


	/**
	 * The metric registry.
	 */
	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();


	/**
	 * Returns the metric registry.
	 *
	 * @return The metric registry.
	 */
	public static MetricRegistry getMetricRegistry() {
		return METRIC_REGISTRY;
	}


	/**
	 * Registers a metric, replacing any earlier metric of that name.
	 *
	 * @param name   The metric name.
	 * @param metric The metric.
	 */
	public static synchronized void register(final String name, final Metric metric) {
		METRIC_REGISTRY.remove(name);
		METRIC_REGISTRY.register(name, metric);
	}


	/**
	 * Registers a cache entry count gauge.
	 *
	 * @param name    The metric name.
	 * @param counter The supplier of the entry count.
	 */
	public static void registerEntryCountGauge(final String name, final Supplier<Integer> counter) {
		register(name, (Gauge<Integer>) counter::get);
	}


	private MonitorRegistries() {}
}
