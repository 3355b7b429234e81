package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.BiConsumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Streams subject sessions to a writer as a JSON object, each session a
 * member named by its SID.
 */
@NotThreadSafe
public class JSONObjectWriter implements BiConsumer<SID, SubjectSession> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * {@code true} until the first member is written.
	 */
	private boolean firstMember = true;


	/**
	 * Creates a new JSON object writer.
	 *
	 * @param writer The writer. Must not be {@code null}.
	 */
	public JSONObjectWriter(final Writer writer) {
		// Call writeStart, then accept once per session, then writeEnd. With no sessions the
		// output is {}.
		this.writer = writer;
	}


	/**
	 * Writes the start of the JSON object.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeStart()
		throws IOException {

		writer.write('{');
	}


	/**
	 * Writes a subject session as a JSON object member.
	 *
	 * @param sid     The SID. Must not be {@code null}.
	 * @param session The subject session. Must not be {@code null}.
	 */
	@Override
	public void accept(final SID sid, final SubjectSession session) {

		try {
			// The comma goes before every member but the first, so none trails.
			if (! firstMember) {
				writer.write(',');
			}
			firstMember = false;
			writer.write(sid.toJSONString());
			writer.write(':');
			writer.write(session.toJSONString());
		} catch (IOException e) {
			// A BiConsumer can't throw a checked IOException, so it is wrapped. On failure the
			// output may stop mid-member.
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the end of the JSON object and flushes the writer.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeEnd()
		throws IOException {

		writer.write('}');
		writer.flush();
	}
}
