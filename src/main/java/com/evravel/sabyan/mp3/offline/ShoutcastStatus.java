package com.evravel.sabyan.mp3.offline;

/**
 * The status a Shoutcast (v1) server reports on its /7.html page: one comma-separated line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A streamStatus of 0 means the stream is offline.
 */
final class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The single status that stands for "no status": callers compare against it with ==.
     */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a 7.html page. The status line is the text between &lt;body&gt; and
     * &lt;/body&gt; (or the whole text if it has no body tags). The song title is the seventh
     * field and may itself hold commas. Anything that isn't such a line gives {@link #empty()}.
     */
    static ShoutcastStatus parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String line = html;
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            start += "<body>".length();
            int end = lower.indexOf("</body>", start);
            line = end >= 0 ? html.substring(start, end) : html.substring(start);
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.streamStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        status.songTitle = fields[6].trim();
        return status;
    }

    /**
     * The title of the song now playing; "" when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
