/*
 * Buffers the whole request body in a byte array when the wrapper is built, so the body can be
 * read many times. Each getInputStream call returns a fresh stream over the same bytes, getReader
 * wraps such a stream, and getBody decodes the bytes with the request's character encoding, or
 * with UTF-8 when none is set.
 */
package com.telberia.jira.plugins.extender.helper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * A request whose body is read once and can then be read again as often as needed
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	private final byte[] body;

	public RequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// Reads the original stream to its end, so the request must be wrapped before anything
		// else consumes the body; after this the original stream has nothing left to read.
		this.body = IOUtils.toByteArray(request.getInputStream());
	}

	/**
	 * getBody
	 */
	public String getBody() {
		return new String(body, getCharset());
	}

	@Override
	public ServletInputStream getInputStream() {
		final ByteArrayInputStream inputStream = new ByteArrayInputStream(body);
		return new ServletInputStream() {

			@Override
			public int read() {
				return inputStream.read();
			}

			@Override
			public boolean isFinished() {
				// available() counts the unread bytes of this copy, so the stream is finished once
				// every byte has been read.
				return inputStream.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Listener-based non-blocking reads are refused; callers must read the stream
				// directly, which never blocks because the bytes are already in memory.
				throw new UnsupportedOperationException();
			}

		};
	}

	@Override
	public BufferedReader getReader() {
		return new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
	}

	private Charset getCharset() {
		// An encoding name Java does not know makes Charset.forName throw, both here and in
		// getBody and getReader.
		return getCharacterEncoding() != null ? Charset.forName(getCharacterEncoding()) : StandardCharsets.UTF_8;
	}
}
