/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;

/**
 * Brings an existing table up to date.
 */
public interface SQLTableTransformer {


	/**
	 * Returns the statements that bring a table with the specified
	 * columns up to date.
	 *
	 * @param existingColumns The existing column names.
	 *
	 * @return The statements, empty if none.
	 */
	List<String> getTransformTableStatements(final List<String> existingColumns);
}
