/*
 * Holds an ordered list of tracks with a current index, and steps through them in plain or
 * shuffled order according to the repeat mode. PlaylistExpander collects tracks from parallel
 * resource arrays and reads each feed entry over the network as RSS, adding the feed's episodes in
 * its place; build then turns the result into a Playlist whose id and screen folder come from the
 * name. PlaylistFile turns a Playlist into JSON, writes it to or reads it from an app-private file
 * stamped with a timestamp, and toPlaylist rebuilds a Playlist from that JSON. Expansion and file
 * reads can be stopped from another thread through volatile fields.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with its current track, play modes and playback state. PlaylistExpander builds it,
 * PlaylistFile keeps it as JSON in a private file.
 */
public class Playlist extends PlaylistInfo {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Who moves to the next track: the user, or the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Identifies the logical playlist for isSameAs, and setScreen derives folder and
     * activityClassFragment from it.
     */
    public String id;
    /** The assets folder of the bundled tracks. */
    public String folder = "";
    /** Part of the name of the screens that show this playlist's items. */
    public String activityClassFragment = "";
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The shuffled order of the item indices. */
    public List<Integer> order;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does no range check, so getCurrentItem returns
     * null for any index outside the items.
     */
    private int currentIndex = -1;

    /** The id starts with the screen's name: "Podcast32732/podcast_playlist_1". */
    private void setScreen(String id) {
        // Takes everything before the first slash: "Podcast32732/podcast_playlist_1" gives
        // "Podcast32732". A null id, or one without a slash, gives an empty string.
        folder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
        activityClassFragment = folder;
    }

    public int size() {
        return items.size();
    }

    /** The same logical playlist, though maybe another instance. */
    public boolean isSameAs(Playlist other) {
        // Playlists with a null id are never the same, even when compared with themselves.
        return other != null && id != null && id.equals(other.id);
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh random permutation of 0..size-1 on each call. step reshuffles by itself only
     * when order is missing or its size no longer matches the items.
     */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    public void previous() {
        // Backward steps always wrap, so previous from the first track goes to the last.
        step(-1, true);
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF stops after the
     * last one. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        // With ONE_TRACK repeat, only a track ending by itself keeps the same index, and a manual
        // next still moves on. With no valid current track, it falls through to step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Wraps for a manual next or for ALL_TRACKS repeat. An automatic advance under OFF stops
        // after the last track in play order.
        return step(1, mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    private boolean step(int delta, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            sequence.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != count) {
                shuffle();
            }
            sequence = order;
        }
        // This is the current track's position in play order, not its index. With order [2,0,1]
        // and currentIndex 0, the position is 1, and a step of +1 selects index 1.
        int position = sequence.indexOf(currentIndex);
        // With no current track, or one missing from the order, a forward step starts at the first
        // position and a backward step at the last.
        position = position < 0 ? (delta > 0 ? 0 : count - 1) : position + delta;
        if (position < 0 || position >= count) {
            if (!wrap) {
                return false;
            }
            // Wraps around: with 3 tracks, +1 from position 2 gives (3+3)%3 = 0, and -1 from
            // position 0 gives (-1+3)%3 = 2.
            position = (position + count) % count;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** True if an entry of the arrays is a feed that is expanded over the network. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains("feed")
                && context.getResources().getStringArray(filesArrayRes).length > 0;
    }

    /**
     * Builds a playlist from the track arrays of a screen, reading each "feed" entry, an RSS 2.0 feed (with the
     * iTunes tags for author, image and duration, by their local names), for its episodes. Cancellable from another
     * thread.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /**
         * Tags whose text is read with nextText, either into the current episode or, outside any
         * item, into the feed's own info.
         */
        private static final List<String> FEED_TEXTS =
                Arrays.asList("title", "description", "pubDate", "author", "duration", "url");
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These three flags are volatile because expand runs on a worker while isPending,
         * isRunning and cancel are called from other threads.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * The feed connection in use, kept so that cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** The tracks straight from the arrays, without the network. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // The arrays are read in parallel by index, so each must have at least as many
                // entries as files. A feed entry here stays a single FEED item and is not
                // expanded.
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The tracks of the arrays with each feed read for its episodes; run off the main thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = newItem(files[i], titles[i], descriptions[i], types[i]);
                    if (item.type == AudioItem.TrackType.FEED) {
                        // A feed entry adds its episodes in its own place instead of itself.
                        readFeed(item.uri);
                    } else {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                // Any exception from any entry, such as a network or parse error or an unknown
                // type, marks the whole expansion as failed.
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        private static AudioItem newItem(String file, String title, String description, String type) {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            // After uppercasing, the type text must name a TrackType ("feed" becomes FEED); any
            // other value throws IllegalArgumentException.
            item.type = AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US));
            return item;
        }

        private void readFeed(String url) throws Exception {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    // An item that closes with an enclosure url becomes an episode; items without
                    // one are dropped.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        episode = new AudioItem();
                        episode.type = AudioItem.TrackType.REMOTE;
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(tag) && episode == null && parser.getAttributeValue(null, "href") != null) {
                        // An image tag with an href outside any item sets the feed image; an RSS
                        // image element instead supplies the image through its url child, handled
                        // below.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if (FEED_TEXTS.contains(tag)) {
                        // nextText moves the parser to this element's end tag. Tags are matched by
                        // name only, so children of other elements with these names, such as the
                        // title inside an RSS image, are read here too.
                        String text = parser.nextText().trim();
                        if (episode != null) {
                            setEpisodeText(episode, tag, text);
                        } else if ("title".equals(tag) && title == null) {
                            // Only fills a title that is not yet set, including one passed to the
                            // constructor. Description and author keep the last value seen.
                            title = text;
                        } else if ("description".equals(tag)) {
                            description = text;
                        } else if ("author".equals(tag)) {
                            author = text;
                        } else if ("url".equals(tag)) {
                            // A url outside any item is taken as the feed image, as in the RSS
                            // image element.
                            imageUrl = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void setEpisodeText(AudioItem episode, String tag, String text) {
            if ("title".equals(tag)) {
                episode.title = text;
            } else if ("description".equals(tag)) {
                episode.description = text;
            } else if ("pubDate".equals(tag)) {
                episode.date = text;
            } else if ("author".equals(tag)) {
                episode.artist = text;
                episode.author = text;
            } else if ("duration".equals(tag)) {
                // Seconds, or [hh:]mm:ss; anything else leaves it unknown.
                try {
                    for (String part : text.split(":")) {
                        // Each part shifts the running total into the next unit: "1:02:03" gives
                        // (1*60+2)*60+3 = 3723 seconds.
                        episode.duration = episode.duration * 60 + Integer.parseInt(part.trim());
                    }
                } catch (NumberFormatException e) {
                    // A part that is not a whole number, such as "12.5", sets the duration to 0,
                    // which means unknown.
                    episode.duration = 0;
                }
            }
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Copied to a local first, because the worker may replace connection between the check
            // and the call.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /** The playlist, or null if a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.copyInfo(this);
            // The screen folder comes from the name, which also becomes the id.
            playlist.setScreen(name);
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * A playlist as JSON in an app-private file, stamped with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** When the file was written, epoch ms. */
        public long timestamp;
        /**
         * Volatile so that a CANCELLED state set from another thread stops read at its next
         * buffer.
         */
        public volatile FileState state = FileState.IDLE;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Each item keeps only these nine fields; any other data on the item is not
                    // stored.
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("author", item.author).put("date", item.date)
                            .put("uri", item.uri).put("duration", item.duration).put("type", item.type.name()));
                }
                // The current index and modes are saved, but not the playback state, folder or
                // activityClassFragment. toPlaylist recomputes folder and activityClassFragment
                // from the id.
                JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                if (playlist.order != null) {
                    p.put("order", new JSONArray(playlist.order));
                }
                json = new JSONObject().put("playlist", p);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the loop between buffers; parsing the partial text then throws
                // unless that text happens to be complete.
                for (int count; (count = in.read(buffer)) > 0 && state != FileState.CANCELLED; ) {
                    text.write(buffer, 0, count);
                }
                JSONObject read = new JSONObject(text.toString("UTF-8"));
                timestamp = read.getLong("timestamp");
                // json is replaced only after a full parse that includes a timestamp, so a failed
                // read keeps the earlier content.
                json = read;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // Needs json, which the Playlist constructor or an earlier read sets. The
                // timestamp is added to that same object, so a later toPlaylist or write sees it.
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish();
            }
        }

        private void finish() {
            if (state != FileState.CANCELLED) {
                // Success is judged by json carrying a timestamp, which both read and write add; a
                // CANCELLED state is left unchanged.
                state = json != null && json.has("timestamp") ? FileState.DONE : FileState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                Playlist playlist = new Playlist();
                // Missing strings become null rather than empty. shuffleMode, repeatMode,
                // currentIndex, items and each item's type are required and throw if absent.
                playlist.id = p.optString("id", null);
                playlist.title = p.optString("title", null);
                playlist.description = p.optString("description", null);
                playlist.author = p.optString("author", null);
                playlist.category = p.optString("category", null);
                playlist.artwork = p.optString("artwork", null);
                playlist.setScreen(playlist.id);
                playlist.activityClassName = p.optString("activityClassName", null);
                playlist.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                // Restored as stored, with no range check against the items.
                playlist.currentIndex = p.getInt("currentIndex");
                JSONArray order = p.optJSONArray("order");
                if (order != null) {
                    playlist.order = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        playlist.order.add(order.getInt(i));
                    }
                }
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title", null);
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.author = o.optString("author", null);
                    item.date = o.optString("date", null);
                    item.uri = o.optString("uri", null);
                    item.duration = o.optInt("duration");
                    item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // reported as an IOException like a JSON error.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isPending() {
            return state == FileState.IDLE;
        }

        public boolean isRunning() {
            return state == FileState.READING || state == FileState.WRITING;
        }
    }
}
