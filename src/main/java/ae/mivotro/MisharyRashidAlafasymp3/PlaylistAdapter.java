/*
 * Binds each playlist item to a row with title, description, an optional date and a status line,
 * and passes row taps and context-menu requests to the two listeners with the row's adapter
 * position. The playlist and the optional cache store can be replaced, and each setter redraws
 * every row. For the current row the status comes from the playlist's playback state. Other rows,
 * and the current row when it neither plays nor pauses, take it from the cache store, and a saved
 * position is added after it.
 */
package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title, description, date and a status line, which tells whether the current row plays, or
 * else the row's cache status and saved position. A tap and a row's context menu go to the screen with its position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface PlaylistAdapterListener {
    }

    public interface AdapterStatusListener {
    }

    /**
     * Looks up the four text views once per inflated row; date stays null when the row layout has
     * no date_text, which onBindViewHolder checks before using it.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
            date = row.findViewById(R.id.date_text);
            state = row.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheStore cacheStore;

    /**
     * Starts with no cache store, so every row shows the NONE status and no saved position until
     * setCacheStore is called, and uses the audio_list_row layout.
     */
    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist) {
        this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, AudioCacheStore cacheStore, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setCacheStore(AudioCacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null while no playlist is set.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are attached once per holder and read getAdapterPosition when the event
        // fires, so they report the row's position after any reordering, not the one it was first
        // bound at.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row's background mark the current track.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.date != null) {
            // A date that DateParser cannot turn into a Date is shown as its raw text.
            Date date = item.date != null ? DateParser.parse(item.date) : null;
            holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE) : item.date);
        }
        // Playing and paused apply only to the current row; every other row, and the current row
        // in other playback states, shows the cache store's status for its uri, or NONE without a
        // store.
        CacheItem.CacheStatus state = current && playlist.state == AudioService.PlaybackState.Playing ? CacheItem.CacheStatus.PLAYING
                : current && playlist.state == AudioService.PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED
                : cacheStore != null ? cacheStore.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        CharSequence text = state.getDisplayText(context);
        // This is -1 without a store; a saved position of 75000 ms adds " 1:15" after the status
        // text.
        int saved = cacheStore != null ? cacheStore.getProgress(item.uri) : -1;
        if (saved > 0) {
            text = text + " " + TimeFormat.format(saved);
        }
        holder.state.setText(text);
        // An empty status with no saved position hides the line, so the row shows no blank gap.
        holder.state.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
