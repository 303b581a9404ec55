package com.lanlaren.ideacrash.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Writes the wrapped entity unchanged and tells the listener how many bytes have gone out so far,
 * out of the wrapped entity's length.
 */
public class WrapHttpEntity extends HttpEntityWrapper {

	public static interface ProgressListener extends AppGate.ProgressListener {
	}

	private final ProgressListener listener;

	public WrapHttpEntity(HttpEntity entity, ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A negative length, meaning unknown, is passed on to the listener as it is.
		final long total = getContentLength();
		// The wrapped entity writes into this counting stream, so every byte it sends is counted
		// once.
		super.writeTo(new FilterOutputStream(outstream) {
			long written = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Counted only after the write returns, so bytes whose write throws are never
				// reported as sent.
				out.write(b, off, len);
				written += len;
				listener.onLoading(written, total);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.onLoading(++written, total);
			}
		});
	}
}
