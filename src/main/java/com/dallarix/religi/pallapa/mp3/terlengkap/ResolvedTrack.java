package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * Status of a live stream, as read from its Shoutcast server's status page (/7.html). empty() is the one shared
 * instance that means "no stream metadata"; the screens compare with ==.
 */
public class ResolvedTrack {

    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    /** 0 = the server reports the source offline. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** kbit/s */
    public final int bitrate;
    private final String songTitle;

    /** Arguments in the order of the status page. */
    public ResolvedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The song now playing; "" if none, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    //region Status page
    /**
     * Parses a Shoutcast v1 status page, e.g. {@code <html><body>5,1,12,100,4,128,Artist - Song</body></html>}:
     * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title (which may
     * contain commas). Returns null when the page is not in that format.
     */
    static ResolvedTrack parseStatusPage(String page) {
        if (page == null) {
            return null;
        }
        String body = page;
        final String lower = page.toLowerCase(java.util.Locale.US);
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            final int start = lower.indexOf('>', bodyTag);
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body", start);
            if (end < 0) {
                end = page.length();
            }
            body = page.substring(start + 1, end);
        }
        body = body.replaceAll("<[^>]*>", "").trim();
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (final NumberFormatException e) {
            return null;
        }
        return new ResolvedTrack(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                unescape(fields[6].trim()));
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
    //endregion
}
