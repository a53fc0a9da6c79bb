package com.mivorio.dev665279.app677809;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of tracks with a current index and its play modes. Managers build and load it
 * on their worker threads and hand it to the screens and AudioService, so its state is volatile
 * and its list safe to read while another thread replaces it.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /** Track-type word of a playlist file, see AudioItem.TrackType. */
    private static final String PLAYLIST_TYPE = "playlist";

    public volatile String id;
    /** Assets folder of the asset tracks; also the name the managers carry into an expansion. */
    public volatile String folder;
    public volatile PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile PlaylistSource source;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public volatile int currentIndex = -1;
    public volatile int currentPosition;

    /* Descriptions that the managers carry over an expansion. */
    public volatile String title;
    public volatile String author;
    public volatile String description;
    public volatile String category;
    public volatile String imageUrl;
    public volatile String imageFilename;
    public volatile String link;
    public volatile String copyright;
    public volatile String album;
    public volatile String genre;
    public volatile String options;
    public volatile String extras;
    public volatile String sourceDir;
    public volatile String relativeDir;
    public volatile String sourceId;
    public volatile String sourceUrl;
    public volatile String sourceFormat;
    public volatile String sourceKind;
    public volatile String fileSource;
    public volatile String titleSource;
    public volatile String descriptionSource;
    public volatile int defaultArtRes;

    private volatile List<AudioItem> items = new CopyOnWriteArrayList<>();
    /** Shuffled play order; rebuilt when missing or when the list changed size. */
    private volatile List<Integer> shuffleOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        List<AudioItem> list = items;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Index of the item itself, else of an item with the same locator; -1 when absent. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        return index != -1 || item == null ? index : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        List<AudioItem> list = items;
        for (int i = 0; i < list.size(); i++) {
            if (uri != null && uri.equals(list.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The locator of item index, the key of its cached copy. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** True when other holds a playlist with this id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True for this very instance, or a playlist with the same id and the same tracks in order. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        List<AudioItem> mine = items;
        List<AudioItem> theirs = ((Playlist) other).items;
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (int i = 0; i < mine.size(); i++) {
            if (!mine.get(i).isSameAs(theirs.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track of the play order. At the end of the list a manual step wraps, an
     * automatic one wraps only when repeating all tracks; an automatic step repeating one track
     * stays. Returns false when playback should end.
     */
    public boolean next(TrackAdvance advance) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder(count);
        int position = order.indexOf(currentIndex) + 1;
        if (position == count) {
            if (advance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                shuffleOrder = null;
                order = playOrder(count);
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping at the start. */
    public void previous() {
        int count = items.size();
        if (count > 0) {
            List<Integer> order = playOrder(count);
            int position = order.indexOf(currentIndex);
            currentIndex = order.get(position > 0 ? position - 1 : count - 1);
        }
    }

    private List<Integer> playOrder(int count) {
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        if (shuffleMode != PlaylistMode.SHUFFLE) {
            return order;
        }
        List<Integer> shuffled = shuffleOrder;
        if (shuffled == null || shuffled.size() != count) {
            Collections.shuffle(order);
            shuffleOrder = shuffled = order;
        }
        return shuffled;
    }

    /**
     * Called before a screen compares its playlist with the service's. Nothing needs preparing:
     * the state it compares is published through volatile fields.
     */
    public static void prepare() {
    }

    /**
     * True when the track list of these resources names a playlist file, which a manager must
     * download and expand on its worker thread.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PLAYLIST_TYPE.equals(types[i]) && !"".equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Public instance fields of a playlist or an item, enums by name. */
    static JSONObject fieldsToJson(Object source) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : source.getClass().getFields()) {
                Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(source);
                if (value != null) {
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void fieldsFromJson(Object target, JSONObject json) throws JSONException {
        try {
            for (Field field : target.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(target, json.getInt(field.getName()));
                } else if (type.isEnum()) {
                    field.set(target, Enum.valueOf((Class<Enum>) type, json.getString(field.getName())));
                } else {
                    field.set(target, json.getString(field.getName()));
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new JSONException(e.toString());
        }
    }

    /**
     * Reads a saved playlist from, or writes one to, a file in app-private storage. One instance
     * per operation; another thread may set state to CANCELLED, after which the operation stops
     * and returns normally.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String SAVED_TIME = "savedTime";
        private static final String TRACKS = "tracks";

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded copy was saved, in epoch milliseconds. */
        public volatile long timestamp;

        private final Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is no saved playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                saved = new JSONObject(text.toString());
                timestamp = saved.getLong(SAVED_TIME);
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                saved = null;
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that load read; null when nothing was read. */
        public Playlist read(Context context) throws IOException {
            if (saved == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                fieldsFromJson(result, saved);
                JSONArray tracks = saved.getJSONArray(TRACKS);
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    AudioItem item = new AudioItem();
                    fieldsFromJson(item, tracks.getJSONObject(i));
                    items.add(item);
                }
                result.items = new CopyOnWriteArrayList<>(items);
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                JSONObject json = fieldsToJson(playlist);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(fieldsToJson(item));
                }
                json.put(TRACKS, tracks);
                timestamp = System.currentTimeMillis();
                json.put(SAVED_TIME, timestamp);
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            finish(LoaderState.DONE);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen (files, titles,
     * descriptions, track types). Screens fill it from resources on the main thread; managers
     * expand it on their worker threads, where each playlist-file entry is downloaded and
     * replaced by the streams it names. Its fields become the built playlist's.
     */
    public static class PlaylistExpander extends Playlist {

        private static final int TIMEOUT_MILLIS = 15000;

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * One item per entry; an entry of the playlist type becomes the streams its file names.
         * A playlist file that cannot be had fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        for (String[] stream : readStreams(files[i])) {
                            String title = stream[1] != null ? stream[1] : titles[i];
                            tracks.add(new AudioItem(stream[0], title, descriptions[i], AudioItem.TrackType.LIVE));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The (url, title or null) pairs of a .pls or .m3u file. */
        private static List<String[]> readStreams(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            List<String[]> streams = new ArrayList<>();
            List<String> plsTitles = new ArrayList<>();
            String extinfTitle = null;
            try (InputStream in = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    String lower = line.toLowerCase();
                    if (lower.matches("file\\d+=.*")) {
                        streams.add(new String[]{line.substring(line.indexOf('=') + 1), null});
                    } else if (lower.matches("title\\d+=.*")) {
                        plsTitles.add(line.substring(line.indexOf('=') + 1));
                    } else if (lower.startsWith("#extinf:")) {
                        extinfTitle = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1) : null;
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        streams.add(new String[]{line, extinfTitle});
                        extinfTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (int i = 0; i < streams.size() && i < plsTitles.size(); i++) {
                if (streams.get(i)[1] == null) {
                    streams.get(i)[1] = plsTitles.get(i);
                }
            }
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + url);
            }
            return streams;
        }

        /** The playlist; null when an expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            try {
                fieldsFromJson(playlist, fieldsToJson(this));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            playlist.items = new CopyOnWriteArrayList<>(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
