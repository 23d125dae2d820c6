/*
 * Keeps a mean over the last five floats in a ring buffer. It also holds a data and error callback
 * interface and two static stream and content-type helpers that do not touch the average.
 */
package app.ar.classify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class MovingAverage2 {
		public int windowSize;
		public float[] values;
		public int head;
		public int count;
		public float sum;

		public MovingAverage2() {
			this.windowSize = 5;
			this.values = new float[this.windowSize];
			this.reset();
		}

		public final void reset() {
			this.head = 0;
			this.count = 0;
			this.sum = 0.0f;
			Arrays.fill(this.values, 0.0f);
		}

		public final void add(float value) {
			// Subtracts the value being overwritten, which is zero until the window fills, so sum
			// stays the total of the stored values; after adding 1 to 6, sum is 2+3+4+5+6 = 20 and
			// getValue returns 20 / 5 = 4.
			this.sum += value - this.values[this.head];
			this.values[this.head] = value;
			this.head = (this.head + 1) % this.windowSize;
			if (this.count < this.windowSize) {
				this.count++;
			}
		}

		public final float getValue() {
			return this.count == 0 ? 0.0f : this.sum / this.count;
		}

		public interface Callback {
			void onData(String message);

			void onError(String message);
		}

		/**
		 * Reads the stream to its end in 256-byte chunks and closes it even when a read fails.
		 */
		static byte[] readStream(InputStream inputStream) throws IOException {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(256);
			byte[] chunk = new byte[256];
			int read;
			try {
				while ((read = inputStream.read(chunk)) != -1) {
					byteArrayOutputStream.write(chunk, 0, read);
				}
			} finally {
				inputStream.close();
			}
			return byteArrayOutputStream.toByteArray();
		}

		// Returns the first charset named in a content type, GBK if there is none.
		static String parseCharset(String contentType) {
			String charset = "GBK";
			if (contentType != null) {
				String[] parts = contentType.split(";");
				int length = parts.length;
				for (int i = 0; i < length; ++i) {
					String part = parts[i].trim();
					int index;
					if (-1 != (index = part.indexOf("charset="))) {
						// Skips the 8 characters of "charset="; for "text/html; charset=UTF-8" the
						// trimmed second part yields "UTF-8".
						return part.substring(index + 8, part.length());
					}
				}
				return charset;
			}
			return charset;
		}
	}
