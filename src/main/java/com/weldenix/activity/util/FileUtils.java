/*
 * Small file helpers: copying a stream into a file under external storage, Base64-encoding a byte
 * buffer, and asking a ContentResolver for a URI's MIME type. The copy reports its outcome as a
 * boolean and does not throw.
 */
package com.weldenix.activity.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{

    /**
     * path is relative to the external storage root. The loop reads 4096-byte chunks until read
     * returns -1, then flushes; an IOException while copying prints a stack trace and gives false.
     * The finally block closes both streams, so the caller's stream is closed too, and a failure
     * while closing is caught by the outer try and also gives false.
     */
    public static boolean writeResponseBodyToDisk(InputStream inputStream, String path)
    {

        try
        {
            File futureStudioIconFile = new File(Environment.getExternalStorageDirectory() + File.separator + path);

            OutputStream fileOutputStream = null;

            try
            {
                byte[] fileReader = new byte[4096];

                long fileSizeDownloaded = 0;

                fileOutputStream = new FileOutputStream(futureStudioIconFile);

                while (true)
                {
                    int read = inputStream.read(fileReader);

                    if (read == -1)
                    {
                        break;
                    }

                    fileOutputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                }

                fileOutputStream.flush();

                return true;
            } catch (IOException e)
            {
                e.printStackTrace();

                return false;
            } finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (fileOutputStream != null)
                {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e)
        {
            return false;
        }
    }

    public static String base64Encode(ByteArrayOutputStream byteArrayOutputStream)
    {
        // Base64.DEFAULT wraps long output with line breaks.
        String result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        return result;
    }

    public static String getMimeType(Uri uri, Context context)
    {
        ContentResolver cR = context.getContentResolver();

        // Gives null when the resolver knows no type for the URI.
        return cR.getType(uri);
    }
}
