package com.cydero.analytics.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A quick Util to read Asset files
 */
public class Slurp {
    //Quick util to read Asset files
    private Slurp() {

    }

    /**
     * Reads all the content from inside of an asset file and returns the result
     * @param context - context to use
     * @param assetFileName - name of asset file to read
     * @return file contents
     */
    public static String slurpAsset(Context context, final String assetFileName) {
        // Stays null if opening or reading the asset fails.
        InputStream in = null;
        InputStreamReader inputStreamReader = null;
        String result = null;
        try {
            in = context.getAssets().open(assetFileName);
            inputStreamReader = new InputStreamReader(in);
            StringBuilder builder = new StringBuilder();
            BufferedReader breader = new BufferedReader(inputStreamReader);
            String tmpLine = breader.readLine();
            // readLine strips line terminators and none are added back, so lines "a" and "b"
            // become "ab".
            while(null != tmpLine) {
                builder.append(tmpLine);
                tmpLine = breader.readLine();
            }
            result = builder.toString();
        } catch (IOException e) {
            LogUtils.logException(e, "Failed to retrieve file contents");
        } finally {
            // Both streams are closed whether or not reading succeeded.
            close(in);
            close(inputStreamReader);
        }
        return result;
    }

    /**
     * Accepts null and swallows IOException, so closing never throws out of the finally block.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //Ignore
            }
        }
    }
}
