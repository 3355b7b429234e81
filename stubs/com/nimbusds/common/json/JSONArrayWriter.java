/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.json;

import com.nimbusds.oauth2.sdk.id.Identifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import net.minidev.json.JSONValue;

/**
 * Streams a JSON array to a writer, one element at a time.
 *
 * @param <T> The element type.
 */
public class JSONArrayWriter<T> implements Consumer<T> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * {@code true} until the first element is written.
	 */
	private boolean first = true;


	/**
	 * Creates a new JSON array writer.
	 *
	 * @param writer The writer. Must not be {@code null}.
	 */
	public JSONArrayWriter(final Writer writer) {
		this.writer = writer;
	}


	/**
	 * Writes the start of the array.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeStart()
		throws IOException {
		writer.write('[');
	}


	/**
	 * Writes an element. An {@link Identifier} is written as its quoted
	 * value.
	 *
	 * @param element The element.
	 */
	@Override
	public void accept(final T element) {
		try {
			if (! first) {
				writer.write(',');
			}
			first = false;
			writer.write(element instanceof Identifier id ? id.toJSONString() : JSONValue.toJSONString(element));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the end of the array and flushes the writer.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeEnd()
		throws IOException {
		writer.write(']');
		writer.flush();
	}
}
