/*
 * Fetches the /7.html status page from the same host and port as a stream URL and turns its seven
 * comma-separated values into a TrackInfo. read makes the request and parse does the parsing, so
 * parse can also be used on its own.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfoTask extends InfoTask<String> {
    public ShoutcastInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo read(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        // Keeps the stream URL's protocol, host and port; a port of -1, meaning none was given,
        // makes URL use the protocol's default.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                "/7.html").openConnection();
        // The server answers with the stream itself unless it takes the client for a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            // The read happens before the size check, so at most 1023 bytes past 8192 are kept,
            // and the rest of the response is not read.
            for (int count; (count = in.read(buffer)) > 0 && page.size() < 8192; ) {
                page.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        return parse(page.toString("UTF-8"));
    }

    static TrackInfo parse(String page) {
        // Tags are stripped first; splitting with a limit of 7 leaves commas inside the song
        // title, so "<body>1,1,5,100,3,128,A, B</body>" gives the title "A, B" and a bitrate of
        // 128.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status page: " + page);
        }
        TrackInfo info = new TrackInfo(fields[6]);
        // A field that is not a number throws NumberFormatException.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
