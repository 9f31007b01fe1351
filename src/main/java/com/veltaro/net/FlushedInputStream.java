package com.veltaro.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() goes on until n bytes are skipped or the stream ends (BitmapFactory on slow connections).
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// A skip of 0 may only mean no data yet; reading one byte tells that apart from the
			// end and counts it as skipped.
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break;
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		// Less than n only when the stream ended.
		return totalBytesSkipped;
	}
}
