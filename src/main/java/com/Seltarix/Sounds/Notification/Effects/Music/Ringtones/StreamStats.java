package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A live stream's statistics as its SHOUTcast v1 server reports them on its /7.html page. The
 * page's body holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title (which may itself hold
 * commas).
 */
public class StreamStats {

    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * @return the one shared instance standing for "no statistics"; callers compare by reference.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * @return the song now playing, "" when none; never null.
     */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses the body of a /7.html page. HTML tags around the fields are dropped.
     *
     * @return the statistics, or empty() when the body does not hold the seven fields.
     */
    static StreamStats parse(final String body) {
        StreamStats stats = EMPTY;
        if (body != null) {
            final String text = body.replaceAll("<[^>]*>", "").trim();
            final String[] fields = text.split(",", 7);
            if (fields.length == 7) {
                try {
                    final StreamStats parsed = new StreamStats();
                    parsed.currentListeners = Integer.parseInt(fields[0].trim());
                    parsed.streamStatus = Integer.parseInt(fields[1].trim());
                    parsed.peakListeners = Integer.parseInt(fields[2].trim());
                    parsed.maxListeners = Integer.parseInt(fields[3].trim());
                    parsed.uniqueListeners = Integer.parseInt(fields[4].trim());
                    parsed.bitrate = Integer.parseInt(fields[5].trim());
                    parsed.songTitle = fields[6].trim();
                    stats = parsed;
                }
                catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return stats;
    }
}
