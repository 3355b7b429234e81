package com.nimbusds.sessionstore.impl.persistence.sql;


import org.jooq.SQLDialect;

/**
 * Shared state that subclasses set in init before any other call.
 */
abstract class AbstractTransformer {
	
	
	/**
	 * The SQL dialect.
	 */
	protected SQLDialect sqlDialect;
	
	
	/**
	 * {@code true} if multi-tenancy is in use.
	 */
	protected boolean isMultiTenant = false;
}
