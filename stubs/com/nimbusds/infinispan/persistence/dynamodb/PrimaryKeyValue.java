/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.dynamodb;

/**
 * DynamoDB primary key value.
 *
 * @param hashKeyValue  The hash key value.
 * @param rangeKeyValue The range key value, {@code null} if none.
 */
public record PrimaryKeyValue(String hashKeyValue, String rangeKeyValue) {
}
