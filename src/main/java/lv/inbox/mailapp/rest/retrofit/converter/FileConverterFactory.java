/*
 * Provides a Retrofit converter that handles only responses declared as File. It copies the body
 * stream into the one file given at creation and returns that file, so each factory instance
 * belongs to one target and every conversion overwrites it.
 */
package lv.inbox.mailapp.rest.retrofit.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Streams a response body into one file and hands back that file.
 */
public class FileConverterFactory extends Converter.Factory {

    private final File file;

    private FileConverterFactory(File file) {
        this.file = file;
    }

    public static Converter.Factory create(File file) {
        return new FileConverterFactory(file);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit that this factory does not handle the type, so the other
        // converters are tried.
        if (type != File.class) {
            return null;
        }
        return body -> {
            // Missing parent directories are created first; if mkdirs fails, the FileOutputStream
            // below throws.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // FileOutputStream truncates an existing file. The body is also closed in finally, so
            // it is released even when the copy throws.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; 0 just writes
                // nothing.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                body.close();
            }
            return file;
        };
    }
}
