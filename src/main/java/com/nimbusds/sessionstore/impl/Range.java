package com.nimbusds.sessionstore.impl;

import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.util.List;

/**
 * Session ID range assigned to specific session contexts.
 *
 * <p>Positions:
 *
 * <ol>
 *     <li>Start.
 *     <li>End.
 * </ol>
 */
record Range(int first, int last) {
	
	/**
	 * Resolves the session quota range for the specified session
	 * context and tenant configuration.
	 *
	 * @param ctx    The session context. Must not be {@code null}.
	 * @param config The tenant configuration. Must not be
	 *               {@code null}.
	 *
	 * @return The session quota range.
	 */
	static Range resolve(final SessionContext ctx, final TenantConfiguration config) {
		
		// WEB, NCG and DEVICE share one range and so draw on the same quota. For example, the
		// default quota of 5 gives 1 to 5.
		if (SessionContext.WEB.equals(ctx) ||
			SessionContext.NCG.equals(ctx) ||
			SessionContext.DEVICE.equals(ctx)) {
			return new Range(
				1,
				config.quotaPerSubject
			);
		} else if (SessionContext.NIA.equals(ctx)) {
			// Starts at 100, above the web group range, which can reach at most 25. The default of
			// 1 gives 100 to 100. A quota of 0 gives 100 to 99, where last is below first.
			return new Range(
				100,
				100 + config.nativeIdPAppQuotaPerSubject - 1
			);
		} else {
			// Should never happen, unknown context
			throw new RuntimeException();
		}
	}
	
	
	/**
	 * Resolves the maximum session quota range for the specified
	 * session context.
	 *
	 * @param ctx The session context. Must not be {@code null}.
	 *
	 * @return The maximum session quota range.
	 */
	static Range resolveMax(final SessionContext ctx) {
		
		// Uses the permitted maximums, regardless of configuration: 1 to 25 and 100 to 104.
		if (SessionContext.WEB.equals(ctx) ||
			SessionContext.NCG.equals(ctx) ||
			SessionContext.DEVICE.equals(ctx)) {
			return new Range(
				1,
				TenantConfiguration.MAX_QUOTA_PER_SUBJECT
			);
		} else if (SessionContext.NIA.equals(ctx)) {
			return new Range(
				100,
				100 + TenantConfiguration.MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT - 1
			);
		} else {
			// Should never happen, unknown context
			throw new RuntimeException();
		}
	}


	/**
	 * Resolves all session quota ranges for the specified tenant
	 * configuration.
	 *
	 * @param config The tenant configuration. Must not be
	 *               {@code null}.
	 *
	 * @return The session quota ranges.
	 */
	static List<Range> resolveAll(final TenantConfiguration config) {

		// Only two entries, because WEB, NCG and DEVICE share one range. The web group comes
		// first, then NIA.
		return List.of(
			resolve(SessionContext.WEB, config),
			resolve(SessionContext.NIA, config)
		);
	}
}
