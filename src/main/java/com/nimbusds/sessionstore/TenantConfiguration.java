package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Tenant Session Storage Service configuration.
 */
@Immutable
public final class TenantConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The property key prefix.
	 */
	public static final String PREFIX = "sessionStore.";
	
	
	/**
	 * The maximum subject session lifetime, in minutes. A negative value
	 * indicates indefinite lifetime.
	 */
	public final int maxLifetime;
	
	
	/**
	 * The default session maximum lifetime, in minutes.
	 */
	public static final int DEFAULT_MAX_LIFETIME = 259200;
	
	
	/**
	 * The maximum AS authentication lifetime, in minutes. A negative
	 * value indicates indefinite lifetime.
	 */
	public final int authLifetime;
	
	
	/**
	 * The default AS authentication lifetime, in minutes.
	 */
	public static final int DEFAULT_AUTH_LIFETIME = 43200;
	
	
	/**
	 * Default maximum idle time before subject session times-out, in
	 * minutes. A negative value indicates indefinite lifetime.
	 */
	public final int maxIdleTime;
	
	
	/**
	 * The default subject session maximum idle time, in minutes.
	 */
	public static final int DEFAULT_MAX_IDLE_TIME = 14400;
	
	
	/**
	 * The session quota per subject for the web and native client
	 * application group, a positive value.
	 */
	public final int quotaPerSubject;
	
	
	/**
	 * The maximum permitted session quota per subject for the web and 
	 * native client application group.
	 */
	public static final int MAX_QUOTA_PER_SUBJECT = 25;
	
	
	/**
	 * The default session quota per subject for the web and native client
	 * application group.
	 */
	public static final int DEFAULT_QUOTA_PER_SUBJECT = 5;
	
	
	/**
	 * The maximum number of supported native IdP app sessions per subject. 
	 */
	public final int nativeIdPAppQuotaPerSubject;
	
	
	/**
	 * The maximum number of supported native IdP app sessions per subject.
	 */
	public static final int MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT = 5;
	
	
	/**
	 * The default native IdP app sessions quota per subject.
	 */
	public static final int DEFAULT_NATIVE_IDP_APP_QUOTA_PER_SUBJECT = 1;
	
	
	/**
	 * The policy to apply when a subject's web and native client 
	 * application group session quota is exhausted.
	 */
	public final SessionQuotaExhaustionPolicy onQuotaExhaustion;
	
	
	/**
	 * The default policy for subject session quota exhaustion.
	 */
	public static final SessionQuotaExhaustionPolicy DEFAULT_ON_QUOTA_EXHAUSTION = SessionQuotaExhaustionPolicy.CLOSE_OLD_SESSION;
	
	
	/**
	 * SHA-256 hash of the API access tokens. {@code null} if not
	 * specified.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Creates a new Tenant Session Storage Service configuration based on
	 * the specified configuration properties.
	 *
	 * @param props The configuration properties source. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On a missing or invalid
	 *                                configuration.
	 */
	public TenantConfiguration(final Properties props) {

		// A non-blank secondary hash is copied into the caller's properties under the
		// "apiAccessTokenSHA256." prefix. The validator built below reads that prefix, so it picks
		// up the secondary hash as an additional token. This copy must happen before the
		// properties are read.
		String secondaryAPIAccessTokenHash = props.getProperty(PREFIX + "secondaryAPIAccessTokenSHA256");
		if (secondaryAPIAccessTokenHash != null && ! secondaryAPIAccessTokenHash.trim().isEmpty()) {
			props.setProperty(PREFIX + "apiAccessTokenSHA256.xxx", secondaryAPIAccessTokenHash);
		}

		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// Zero is rejected here, and a negative value means indefinite. The default of 259200
			// minutes is 180 days (259200 / 1440).
			maxLifetime = pr.getOptInt(PREFIX + "maxLifetime", DEFAULT_MAX_LIFETIME);
			
			if (maxLifetime == 0) {
				throw new PropertyParseException("The maximum lifetime must not be zero", PREFIX + "maxLifetime");
			}
			
			// Zero is rejected, negative means indefinite. The default of 43200 minutes is 30
			// days.
			authLifetime = pr.getOptInt(PREFIX + "authLifetime", DEFAULT_AUTH_LIFETIME);
			
			if (authLifetime == 0) {
				throw new PropertyParseException("The authentication lifetime must not be zero", PREFIX + "authLifetime");
			}
			
			// Zero is rejected, negative means indefinite. The default of 14400 minutes is 10
			// days.
			maxIdleTime = pr.getOptInt(PREFIX + "maxIdleTime", DEFAULT_MAX_IDLE_TIME);
			
			if (maxIdleTime == 0) {
				throw new PropertyParseException("The maximum idle time must not be zero", PREFIX + "maxIdleTime");
			}
			
			// Accepted range is 1 to MAX_QUOTA_PER_SUBJECT (25), both inclusive.
			quotaPerSubject = pr.getOptInt(PREFIX + "quotaPerSubject", DEFAULT_QUOTA_PER_SUBJECT);
			
			if (quotaPerSubject <= 0) {
				throw new PropertyParseException("The session quota must be a positive integer", PREFIX + "quotaPerSubject", Integer.toString(quotaPerSubject));
			}
			
			if (quotaPerSubject > MAX_QUOTA_PER_SUBJECT) {
				throw new PropertyParseException("The session quota must be less than " + MAX_QUOTA_PER_SUBJECT, PREFIX + "quotaPerSubject", Integer.toString(quotaPerSubject));
			}
			
			// Unlike the web group quota, zero is allowed here. Accepted range is 0 to 5
			// inclusive. Zero gives Range.resolve an empty range of 100 to 99.
			nativeIdPAppQuotaPerSubject = pr.getOptInt(PREFIX + "nativeIdPAppQuotaPerSubject", DEFAULT_NATIVE_IDP_APP_QUOTA_PER_SUBJECT);

			if (nativeIdPAppQuotaPerSubject < 0) {
				throw new PropertyParseException("The native IdP app session quota must be zero or a positive integer", PREFIX + "nativeIdPAppQuotaPerSubject", Integer.toString(nativeIdPAppQuotaPerSubject));
			}
			
			if (nativeIdPAppQuotaPerSubject > MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT) {
				throw new PropertyParseException("The native IdP app session quota must be less than " + MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT, PREFIX + "nativeIdPAppQuotaPerSubject", Integer.toString(nativeIdPAppQuotaPerSubject));
			}
			
			onQuotaExhaustion = pr.getOptEnum(PREFIX + "onQuotaExhaustion", SessionQuotaExhaustionPolicy.class, DEFAULT_ON_QUOTA_EXHAUSTION);

			// This is null when no hash is configured. The log below reports that as the API being
			// disabled.
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256", false, PREFIX + "apiAccessTokenSHA256.");
			
			// The plain-text token property is refused rather than ignored, so a configuration
			// still using it fails here.
			if (pr.getOptString(PREFIX + "apiAccessToken", null) != null) {
				throw new ConfigurationException("Configuration property " + PREFIX + "apiAccessToken no longer supported, use " + PREFIX + "apiAccessTokenSHA256 instead");
			}
			
		} catch (PropertyParseException e) {
			// Only PropertyParseException is wrapped. The ConfigurationException from the check
			// above passes through unchanged.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {

		// Only the negative case reaches the "indefinite" branch, because the constructor rejects
		// zero.
		if (maxLifetime > 0) {
			Loggers.MAIN.info("[SS0100] Default max subject session lifetime: {} minutes", maxLifetime);
		} else {
			Loggers.MAIN.info("[SS0101] Default max subject session lifetime: indefinite");
		}
		
		if (authLifetime > 0) {
			Loggers.MAIN.info("[SS0102] Default subject authentication lifetime: {} minutes", authLifetime);
		} else {
			Loggers.MAIN.info("[SS0103] Default subject authentication lifetime: indefinite");
		}
		
		if (maxIdleTime > 0) {
			Loggers.MAIN.info("[SS0104] Default max idle subject session time: {} minutes", maxIdleTime);
		} else {
			Loggers.MAIN.info("[SS0105] Default max idle subject session time: indefinite");
		}
		
		Loggers.MAIN.info("[SS0106] Web and native client group session quota per subject: {}", quotaPerSubject);

		Loggers.MAIN.info("[SS0111] Native IdP app session quota per subject: {}", nativeIdPAppQuotaPerSubject);

		Loggers.MAIN.info("[SS0107] Policy on subject session quota exhaustion: {}", onQuotaExhaustion);
		
		Loggers.MAIN.info("[SS0109] Session store API access token configured / API enabled: {}", apiAccessTokenSHA256 != null);

		if (apiAccessTokenSHA256 != null) {
			// Minus one because the count includes the primary token.
			Loggers.MAIN.info("[SS0112] Additional session store API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		}
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * <p>Caution: This method modifies the tenant context state.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// Keyed by class name, so a context holds at most one instance, and a later call replaces
		// the earlier one.
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Returns the Tenant Session Storage Service configuration cached in
	 * the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The tenant configuration, {@code null} if none was found.
	 */
	public static TenantConfiguration getCachedFrom(final TenantContext tenantCtx) {

		// Null until cacheInto has been called for this context.
		return tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
	}


	/**
	 * Returns the Tenant Session Storage Service configuration from the
	 * specified tenant context. If no cached configuration is found one is
	 * parsed, cached and returned.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The tenant configuration, parsed and cached on demand if
	 *         required.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx) {

		// Not synchronised. Concurrent callers may each parse and cache an instance, and the last
		// cacheInto wins.
		TenantConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Parsing may add the secondary hash key to the tenant's properties object.
		config = new TenantConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
