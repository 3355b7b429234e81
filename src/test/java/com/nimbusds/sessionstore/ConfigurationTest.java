/*
 * Checks that building tenant and internal configurations validates their settings: single bad
 * values are refused with a ConfigurationException, and a primary and a secondary access token
 * hash can be configured together.
 */
package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The tenant and internal settings.
 */
public class ConfigurationTest {


	/**
	 * Builds properties from alternating names and values, e.g. props("a", "1", "b", "2") sets a=1
	 * and b=2; an odd count makes settings[i + 1] run past the end of the array.
	 */
	static Properties props(final String... settings) {
		Properties props = new Properties();
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return props;
	}


	@Test
	void tenantRefusesInvalidSettings() {
		for (String[] setting: new String[][]{
			{"sessionStore.maxLifetime", "0"},
			{"sessionStore.authLifetime", "0"},
			{"sessionStore.maxIdleTime", "0"},
			{"sessionStore.quotaPerSubject", "0"},
			{"sessionStore.quotaPerSubject", "26"},
			{"sessionStore.nativeIdPAppQuotaPerSubject", "-1"},
			{"sessionStore.nativeIdPAppQuotaPerSubject", "6"},
			{"sessionStore.onQuotaExhaustion", "IGNORE"},
			{"sessionStore.apiAccessToken", "secret"}}) {
			// Each pair is tried alone, so all other settings keep their defaults, and the setting
			// name becomes the failure message.
			assertThrows(ConfigurationException.class, () -> new TenantConfiguration(props(setting)), setting[0]);
		}
	}


	@Test
	void secondaryAccessToken() {
		TenantConfiguration config = new TenantConfiguration(props(
			"sessionStore.apiAccessTokenSHA256", "305cb39683a9e1a45a9dda4bd7b3e631d8c6168497a5ad6fd94da30437ed1dd0",
			"sessionStore.secondaryAPIAccessTokenSHA256", "28ee2738b3bcd78cfb8d3a15c68a22442adc65e03847a49377e450bb78e17e46"));
		// The primary and the secondary hash both count as configured tokens.
		assertEquals(2, config.apiAccessTokenSHA256.getNumberConfiguredTokens());
		config.apiAccessTokenSHA256.validateBearerAccessToken("Bearer aztuSsVQ8q3h8SXxE5eUSvKg4AfCADnK");
	}


	@Test
	void internalRefusesNonIntegerInterval() {
		assertThrows(ConfigurationException.class, () -> new InternalConfiguration(props("sessionStore.internal.subjectIndexPurgeInterval", "often")));
	}
}
