/*
 * The writeTo override wraps the target stream in a CountingOutputStream, so every byte the
 * multipart body writes goes through it and is added to a running total that the listener receives
 * after each write.
 */
package ru.prinoto.stickman.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports the running total of bytes written, so uploads can show
 * progress.
 */
public class CountingMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CountingMultipartEntity(ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A new counter is made for each writeTo call, so writing the body a second time reports
		// from zero again.
		super.writeTo(new CountingOutputStream(out, mListener));
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener mListener;
		private long mTransferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			mListener = listener;
		}

		/**
		 * Without this override, FilterOutputStream would pass the array on one byte at a time,
		 * calling the listener once per byte.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The count grows only after the write returns, so bytes from a write that throws are
			// not reported.
			mTransferred += len;
			mListener.transferred(mTransferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			mTransferred++;
			mListener.transferred(mTransferred);
		}
	}
}
