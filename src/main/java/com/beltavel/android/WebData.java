/*
 * Fetches the text body of a URL on the calling thread and returns it as one string, or null when
 * there is no active network or any exception is thrown. getWebDataArr builds on getWebData by
 * splitting that text into fields. Both methods keep their last result in fields, so an instance
 * holds the outcome of its most recent call.
 */
package com.beltavel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WebData {

    /**
     * Serves as the line buffer while reading, then is replaced by the joined text or by null;
     * getWebData returns it.
     */
    private String webDataText;
    private String[] webDataArr;
    Context mContext;

    public WebData (Context context) {
        this.mContext = context;
    }

    public String getWebData(String url) {

        try {
            // create URL
            URL u = new URL(url);
            // openConnection does not connect yet; the request is made only by getInputStream
            // below, after the network check.
            URLConnection urlc = u.openConnection();

            Log.d("*** WEB DATA", "URL :: " + u);

            // connected to the network ?
            ConnectivityManager connec = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo nfo = connec.getActiveNetworkInfo();
            if (nfo != null && nfo.isConnected()) {

                Log.d("*** WEB DATA", "NETWORK OK :)");

                // create input stream
                InputStream is = urlc.getInputStream();
                InputStreamReader inpread = new InputStreamReader(is);
                BufferedReader buffread = new BufferedReader(inpread);
                StringBuffer stbf = new StringBuffer();

                // read input and line breaks
                int count = 0;
                try {
                    // readLine strips line terminators and a newline is put only between lines, so
                    // a body of "a\r\nb\n" becomes "a\nb".
                    while ((this.webDataText = buffread.readLine()) != null) {
                        if (count>0) stbf.append("\n");
                        stbf.append(this.webDataText);
                        count = count + 1;
                    }
                } finally {
                    // Closing in finally releases the stream even when a read fails; the
                    // IOException still reaches the catch below.
                    is.close();
                }

                this.webDataText = stbf.toString();
            } else {
                Log.d("*** WEB DATA", "NO NETWORK :(");
                this.webDataText = null;
            }
        } catch (NullPointerException e) {
            Log.d("*** WEB DATA", "EX:NULL");
            this.webDataText = null;
            System.out.println("///0");
        } catch (MalformedURLException e) {
            Log.d("*** WEB DATA", "EX:MALFORMED URL");
            this.webDataText = null;
            System.out.println("///1");
        } catch (IOException e) {
            Log.d("*** WEB DATA", "EX:IO");
            this.webDataText = null;
            System.out.println("///2");
        } catch (Exception e) {
            Log.d("*** WEB DATA", "EX:EX");
            this.webDataText = null;
            System.out.println("///3");
        }

        Log.d("*** WEB DATA", "DATA :: " + this.webDataText);

        return this.webDataText;

    }

    public String[] getWebDataArr(String url, String sep) {

        String data = getWebData(url);

        // An empty body becomes a one-element array holding four "none" fields joined by "|". A
        // null result leaves webDataArr as it was, so the previous array (null before any split)
        // is returned.
        if (data != null && data.equals("")) {
            this.webDataArr = new String[1];
            this.webDataArr[0] = "none" + "|" + "none" + "|" + "none" + "|" + "none";
        } else {
            // split treats sep as a regular expression and drops trailing empty fields.
            if (data != null) this.webDataArr = data.split(sep);
        }
        return this.webDataArr;
    }

}
