/*
 * Copies a stream into a file in 4096-byte chunks, closing both the output file and the input
 * stream even when reading or writing fails.
 */
package lv.inbox.mailapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static void toFile(InputStream inputStream,File dest) throws IOException {
		try {
			OutputStream out = new FileOutputStream(dest);

			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;

				while ((len = inputStream.read(buf)) != -1) {
					out.write(buf, 0, len);
				}

				out.flush();
			} finally {
				try {
					// Errors from closing the output are only printed, so they cannot replace an
					// exception thrown by the copy.
					out.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} finally {
			inputStream.close();

		}

	}
}
