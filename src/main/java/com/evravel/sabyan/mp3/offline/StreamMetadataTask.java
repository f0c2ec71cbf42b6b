package com.evravel.sabyan.mp3.offline;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, scheme://host:port/7.html of the stream uri,
 * and parses it into a {@link ShoutcastStatus}. A failed request or a page without a status line
 * gives {@link ShoutcastStatus#empty()}. The status goes to the {@link Callback} or the
 * {@link DetailsListener} on the main thread.
 */
final class StreamMetadataTask extends MetadataTask<String, ShoutcastStatus> {
    /** The page was read and parsed. */
    static final int RESULT_OK = 0;
    /** The server could not be reached or answered with an error. */
    static final int RESULT_UNREACHABLE = -1;
    /** The server took too long; it may answer another time. */
    static final int RESULT_TIMEOUT = -2;
    /** The page came back but holds no status line. */
    static final int RESULT_NO_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;
    // A status page is one short line; more than this is not a status page.
    private static final int MAX_PAGE_CHARS = 65536;

    interface Callback {
        void onStatusReceived(ShoutcastStatus shoutcastStatus);
    }

    interface DetailsListener {
        void onDetails(ShoutcastStatus shoutcastStatus);

        /**
         * Tells how the request ended: {@link #RESULT_OK} or one of the negative RESULT_ codes.
         * html is the stream uri whose status page was asked for.
         */
        void onResult(String html, int shoutcastResultType);
    }

    private final Callback callback;
    private final DetailsListener detailsListener;
    private String streamUri;
    private int resultType;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
        this.detailsListener = null;
    }

    StreamMetadataTask(DetailsListener detailsListener) {
        this.callback = null;
        this.detailsListener = detailsListener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            page = readPage(new URL(new URL(streamUri), "/7.html"));
        } catch (SocketTimeoutException e) {
            resultType = RESULT_TIMEOUT;
            return ShoutcastStatus.empty();
        } catch (IOException e) {
            resultType = RESULT_UNREACHABLE;
            return ShoutcastStatus.empty();
        }
        ShoutcastStatus status = ShoutcastStatus.parse(page);
        resultType = status == ShoutcastStatus.empty() ? RESULT_NO_STATUS : RESULT_OK;
        return status;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (callback != null) {
            callback.onStatusReceived(status);
        }
        if (detailsListener != null) {
            detailsListener.onResult(streamUri, resultType);
            detailsListener.onDetails(status);
        }
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer other user agents with the stream instead of the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}
