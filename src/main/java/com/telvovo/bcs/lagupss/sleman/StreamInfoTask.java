/*
 * Takes a live stream url on a background thread and asks the same host and port for its /7.html
 * statistics page. It parses the comma list in that page into a StreamMetadata and reports the
 * result on the main thread. Each failure records an error code and returns the empty metadata.
 * onPostExecute then passes the url and code to onError and still calls onLoaded, so a listener
 * that ignores errors just sees empty figures.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the SHOUTCAST /7.html statistics of a live stream's host. */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** Codes given to onError: the page is not a 7.html, the host could not be reached, HTTP status not 200. */
    private static final int NOT_SEVEN_HTML = -1;
    private static final int NETWORK_ERROR = -2;
    private static final int HTTP_ERROR = -3;

    /**
     * Used for both connecting and reading, so a silent host fails as NETWORK_ERROR after 10
     * seconds at either step.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Only the first 8192 bytes are read; a longer page is cut and may then lack </body> and parse
     * as null.
     */
    private static final int MAX_BYTES = 8192;

    interface Listener {
        void onLoaded(StreamMetadata metadata);

        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    /**
     * 0 means no error. It is set by doInBackground and read in onPostExecute, which AsyncTask
     * runs after it.
     */
    private int error;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // a SHOUTCAST host sends the stream itself to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any status other than 200 is reported as HTTP_ERROR without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = HTTP_ERROR;
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                error = NOT_SEVEN_HTML;
                return StreamMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            error = NETWORK_ERROR;
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onError runs before onLoaded, so a listener can note the failure before it handles the
        // empty figures.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int n;
            // Loops because one read may return fewer bytes than asked; it stops when the buffer
            // is full or the stream ends.
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; null if not so. */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String html) {
        // Searches for the tags in a lowercased copy, so <BODY> also matches, and uses those
        // indexes on the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // Searches for the close tag after the open tag, so a stray </body> before it is not
        // matched.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps any commas of the title, which comes last, inside the seventh
        // field. For example, "5,1,9,32,4,128,Song, Live" gives the title "Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Html.fromHtml turns entities in the title, such as &amp;, into plain text.
            return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            // A numeric field that is empty or not a whole number marks the page as not a
            // statistics page.
            return null;
        }
    }

    private static int number(String field) {
        // Trims spaces so that " 128" parses.
        return Integer.parseInt(field.trim());
    }
}
