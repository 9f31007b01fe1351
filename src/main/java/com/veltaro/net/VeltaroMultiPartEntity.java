/*
 * Extends the HttpMime multipart entity so that writing the request body reports upload progress
 * to an Android Handler. Each entity builds its own HttpResponse tagged with position and segment,
 * registers the handler on it, and in writeTo wraps the target stream in ProgressOutputstream.
 * That stream counts bytes from a starting offset against a total and calls onDataSend each time
 * progress grows by at least 5 percentage points, which HttpResponse turns into PROGRESS_UPDATE
 * messages.
 */
package com.veltaro.net;

import android.os.Handler;
import android.util.Log;

import com.veltaro.utility.commonFunction;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class VeltaroMultiPartEntity extends MultipartEntity {

	/**
	 * Bytes counted as already sent before this entity writes; progress starts from this value.
	 */
	private long _transferredSize = 0;
	/**
	 * Zero means the entity's own content length is used as the total.
	 */
	private long _totalSize = 0;
	private final HttpResponse rsp;

	public VeltaroMultiPartEntity(final int posizione, final int segmento, long transferredSize, long totalSize,
			Handler handler) {
		super();
		this._transferredSize = transferredSize;
		this._totalSize = totalSize;
		rsp = new HttpResponse(HttpResponse.DEFAULT_RESPONSE_TYPE, posizione, segmento);
		rsp.registerCaller(handler);
	}

	public VeltaroMultiPartEntity(final HttpMultipartMode mode, final int posizione, final int segmento,
			long transferredSize, long totalSize, Handler handler) {
		super(mode);
		this._transferredSize = transferredSize;
		this._totalSize = totalSize;
		rsp = new HttpResponse(HttpResponse.DEFAULT_RESPONSE_TYPE, posizione, segmento);
		rsp.registerCaller(handler);
	}
	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (commonFunction.isDEBUG)
			Log.w("UploadWorker", "UploadStream: size:" + getContentLength());
		// With totalSize 0 and a content length of 200000, progress is measured against 200000.
		ProgressOutputstream p = new ProgressOutputstream(outstream, _totalSize == 0 ? getContentLength() : _totalSize, _transferredSize, rsp);
		super.writeTo(p);

	}

	public static class ProgressOutputstream extends FilterOutputStream {

		/**
		 * Minimum gain in percentage points between two reports.
		 */
		final int constInvio = 5;
		private final HttpResponse listener;
		private long transferred;
		private long totalSize;
		StringBuilder mBuf;
		/**
		 * Percentage at the last report.
		 */
		private float contoElementi = 0;

		public ProgressOutputstream(OutputStream out, long tSize, long transSize, HttpResponse listener) {
			super(out);
			this.listener = listener;
			this.transferred = transSize;
			this.totalSize = tSize;
			if (commonFunction.isDEBUG)
				mBuf = new StringBuilder();
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);

			if (commonFunction.isDEBUG)
				mBuf.append(new String(b, off, len));

			transferred += len;
			// With total 100000 and transferred reaching 5000, p is 5.0, so 5 minus 0 meets the
			// threshold, a report goes out and the next one needs 10.
			float p = (float) transferred / totalSize * 100;

			if (listener != null && (p - contoElementi >= constInvio)) {
				contoElementi = p;
				Log.d("veltaroUpload", "Multipart Progress:" + transferred + ", PezzoTrasf:: " + len + ", Totale Segmento: " + totalSize);
				// Sends the chunk length as size and the cumulative count, cast to int, as _total,
				// so HttpResponse computes remaining as the bytes sent before this chunk.
				listener.onDataSend(len, (int) transferred);
			}

		}

		/**
		 * Same counting and threshold as the array write, one byte at a time.
		 */
		public void write(int b) throws IOException {
			out.write(b);
			if (commonFunction.isDEBUG)
				mBuf.append((char) b);
			transferred += 1;
			float p = (float) transferred / totalSize * 100;

			if (listener != null && (p - contoElementi >= constInvio)) {
				contoElementi = p;
				Log.d("veltaroUpload", "Multipart Progress:" + transferred + ", PezzoTrasf:: 1, Totale Segmento: " + totalSize);
				listener.onDataSend(1, (int) transferred);
			}
		}

		/**
		 * In debug mode returns the text copied from everything written instead of the default
		 * description.
		 */
		public String toString() {
			String toret = super.toString();
			if (commonFunction.isDEBUG)
				toret = mBuf.toString();
			return toret;
		}
	}
}
