/*
 * Static helpers for streams, text, gzip and drawables, used by the other classes for file access.
 * Text helpers default to UTF-8, copy in chunks of DEFAULT_BUFFER_SIZE and mostly swallow
 * exceptions, returning an empty string instead of failing. readAndClose and writeAndClose take
 * ownership of the stream they are given and always close it. gzip and gunzip run pump over
 * in-memory streams, while drawable2Bytes and bytes2Drawable convert between drawables and PNG
 * bytes.
 */
package com.bravidor.mini.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IOUtils {

    private static final String TAG = "IOUtils";
    private static final String UTF_8 = "UTF-8";

    //Default size of input and output streams
    private static int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Accepts null and ignores IOException, so it can sit in finally blocks without masking the
     * result or exception already on its way out.
     */
    public static void close(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    public static byte[] drawable2Bytes(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable's own bitmap is compressed directly, without drawing it again.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // adaptive and vector icons are drawn onto a bitmap of their own size
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Without bounds the drawable has no area to draw into on this canvas.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored by this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        return out.toByteArray();
    }

    public static BitmapDrawable bytes2Drawable(byte[] bytes) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Lets the system reclaim the decoded pixels under memory pressure.
        opts.inPurgeable = true;
        // decodeByteArray returns null for bytes it cannot decode.
        Bitmap bmpout = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        return new BitmapDrawable(bmpout);
        
    }

    /**
     * Copies until read signals end of stream and returns the number of chars copied, as a long so
     * that counts past Integer.MAX_VALUE do not overflow.
     */
    public static long copyLarge(Reader input, Writer output)
            throws IOException {
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (0 < (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static byte[] gunzip(byte[] buff) throws IOException {
        GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(buff));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        pump(gunzip, os);
        // Malformed gzip data throws IOException from the constructor or from pump, before this
        // close is reached.
        gunzip.close();

        return os.toByteArray();
    }

    public static byte[] gzip(byte[] buff) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        byte[] out = null;
        try {
            is = new ByteArrayInputStream(buff);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // os always tracks the outermost stream, so the finally block closes the gzip wrapper,
            // which in turn closes bos.
            os = bos;
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            os = gzip;

            pump(is, gzip);
            // finish writes the gzip trailer into bos before its bytes are taken; without it the
            // output would be incomplete.
            gzip.finish();
            out = bos.toByteArray();
        } finally {
            close(is);
            close(os);
        }
        return out;
    }

    public static void pump(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int n = 0;
        // Stops at end of stream; neither stream is closed here, which is left to the caller.
        while (0 < (n = is.read(buffer))) {
            os.write(buffer, 0, n);
        }
    }

    public static String readAndClose(InputStream in) {
        return readAndClose(in, UTF_8);
    }

    public static String readAndClose(InputStream in, String encoding) {
        String s = "";
        try {
            // Any failure, including an unknown encoding name, yields an empty string, so callers
            // cannot tell an empty source from an error.
            s = toString(in, encoding);
        } catch (Exception ex) {
        } finally{
            close(in);
        }
        return s;
    }
    
    public static String readFile(String filepath) throws FileNotFoundException{
        // Only the FileNotFoundException from opening reaches the caller; read errors give an
        // empty string.
        return readAndClose(new FileInputStream(filepath));
    }

    public static String toString(final InputStream input, String encoding) {
        String s = "";
        try {
            // An unsupported encoding throws here and is swallowed, giving an empty result.
            InputStreamReader in = new InputStreamReader(input, encoding);
            StringWriter out = new StringWriter();
            copyLarge(in, out);
            s = out.toString();
        } catch (Exception ex) {
        }
        return s;
    }
    
    public static void writeAndClose(OutputStream out, String content) throws IOException {
        writeAndClose(out, content, UTF_8);
    }
    
    public static void writeAndClose(OutputStream out, String content, String encoding) throws IOException {
        // c tracks the outermost stream: closing the writer flushes its buffered chars into out
        // and closes out too, and if creating the writer fails, out itself is closed.
        Closeable c = out;
        try {
            OutputStreamWriter osw = new OutputStreamWriter(out, encoding);
            c = osw;
            // Write errors still propagate after the close in finally, unlike in the read helpers.
            osw.write(content);
        } finally {
            close(c);
        }
    }
}
