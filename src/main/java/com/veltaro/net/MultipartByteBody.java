/*
 * Wraps a byte array as a multipart body part for the Apache HttpMime library, always declared
 * application/octet-stream with binary transfer encoding and no charset or file name. Text input
 * is encoded once at construction with the given charset or the platform default; byte input is
 * stored as the same array reference. The static create methods turn UnsupportedEncodingException
 * into IllegalArgumentException so callers need not catch a checked exception. writeTo streams the
 * stored bytes and getContentLength reports their exact count.
 */
package com.veltaro.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class MultipartByteBody extends AbstractContentBody {
	private final byte[] content;

	/**
	 * Rethrows an encoding failure as IllegalArgumentException, keeping the original as cause.
	 */
	public static MultipartByteBody create(final String text,
			final String mimeType, final Charset charset)
			throws IllegalArgumentException {
		try {
			return new MultipartByteBody(text, mimeType, charset);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Charset " + charset
					+ " is not supported", ex);
		}
	}

	public static MultipartByteBody create(final byte[] contenuto,
			final String mimeType, final Charset charset)
			throws IllegalArgumentException {
		try {
			return new MultipartByteBody(contenuto, mimeType, charset);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Charset " + charset
					+ " is not supported", ex);
		}
	}

	public static MultipartByteBody create(final String text,
			final Charset charset) throws IllegalArgumentException {
		return create(text, null, charset);
	}

	public static MultipartByteBody create(final String text)
			throws IllegalArgumentException {
		return create(text, null, null);
	}

	public static MultipartByteBody create(final byte[] contenuto)
			throws IllegalArgumentException {
		return create(contenuto, null, null);
	}

	public MultipartByteBody(final String text, final String mimeType,
			final Charset charset) throws UnsupportedEncodingException {
		// The declared content type is fixed here whatever mimeType is passed.
		super("application/octet-stream");
		if (text == null) {
			throw new IllegalArgumentException("Text may not be null");
		}
		// A null charset falls back to the platform default; getBytes by name throws
		// UnsupportedEncodingException for an unknown name.
		Charset cs = (charset != null) ? charset : Charset.defaultCharset();
		this.content = text.getBytes(cs.name());
	}

	public MultipartByteBody(final byte[] contenuto, final String mimeType,
			final Charset charset) throws UnsupportedEncodingException {
		super("application/octet-stream");
		// Both null and empty arrays are rejected, so getContentLength is always at least 1 for
		// this constructor.
		if (contenuto == null) {
			throw new IllegalArgumentException("Text may not be null");
		} else {
			if (contenuto.length == 0)
				throw new IllegalArgumentException("Text may not be null");

		}
		Charset cs = (charset != null) ? charset : Charset.defaultCharset();
		this.content = contenuto;
	}

	public MultipartByteBody(final String text, final Charset charset)
			throws UnsupportedEncodingException {
		this(text, "text/plain", charset);
	}

	public MultipartByteBody(final String text)
			throws UnsupportedEncodingException {
		this(text, "text/plain", null);
	}

	public MultipartByteBody(final byte[] contenuto)
			throws UnsupportedEncodingException {
		this(contenuto, null, null);
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		// Copies through a 4096-byte buffer; 10000 bytes go out as writes of 4096, 4096 and 1808,
		// then a flush.
		InputStream in = new ByteArrayInputStream(this.content);
		byte[] tmp = new byte[4096];
		int contatore = 0;
		int l;
		while ((l = in.read(tmp)) != -1) {
			out.write(tmp, 0, l);
			contatore += l;
		}
		out.flush();
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public long getContentLength() {
		// The exact byte count lets the multipart entity compute its total length.
		return this.content.length;
	}

	@Override
	public String getFilename() {
		return null;
	}

}
