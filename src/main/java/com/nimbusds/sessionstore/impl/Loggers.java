package com.nimbusds.sessionstore.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger constants.
 */
public final class Loggers {


	/**
	 * The main logger.
	 */
	public static final Logger MAIN = LogManager.getLogger("MAIN");


	/**
	 * The session-related logger.
	 */
	public static final Logger SESSION = LogManager.getLogger("SESSION-STORE");
}
