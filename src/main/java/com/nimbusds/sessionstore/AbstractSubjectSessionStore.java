package com.nimbusds.sessionstore;

import com.nimbusds.tenants.manager.TenantContext;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base for subject sessions store. Implements the {@link #countSubjects
 * subject count}.
 */
public abstract class AbstractSubjectSessionStore implements SubjectSessionStore {

	@Override
	public int countSubjects(final TenantContext tenantCtx) {

		// A mutable holder is needed because the lambda cannot assign a local int; each subject
		// passed to the callback adds one.
		final AtomicInteger counter = new AtomicInteger(0);

		getSubjects(subject -> counter.incrementAndGet(), tenantCtx);

		return counter.get();
	}
}
