package com.nimbusds.sessionstore.impl.persistence.dynamodb;

/**
 * Abstract DynamoDB Infinispan item transformer.
 *
 * <p>Used by the subject session and subject index transformers.
 */
abstract class AbstractTransformer {


	/**
	 * Flag for enabling multi-tenancy.
	 */
	protected boolean isMultiTenant = false;


	/**
	 * Flag for enabling item expiration (TTL).
	 */
	protected boolean ttlEnabled = false;
}
