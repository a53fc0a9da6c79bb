/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the current playlist; while
 * it is null the list shows no rows. onBindViewHolder fills each RowHolder from getItem. Each
 * holder registers itself as its row's click and context-menu listener and passes its adapter
 * position on to the two listeners given at construction. setPlaylist swaps in new data and
 * redraws every row.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev665279.app677809.AudioItem;
import com.mivorio.dev665279.app677809.Playlist;

/**
 * The track list: one row per playlist item, showing its title and description. A tap goes to
 * the click listener, a long press opens the row's context menu, which the menu listener fills.
 * The row layout must hold TextViews with the ids title and description.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem at position; null outside the list. */
    public Object getItem(int position) {
        // The result is typed Object, so callers cast it to AudioItem, as onBindViewHolder does.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The adapter does not know which rows changed, so every row is rebound; without this the
        // list would keep showing the old playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent gives the row its layout params, and false leaves attaching the row to
        // the RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A null item sets null text, so a recycled row does not keep the previous item's title
        // and description.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and the listener receives that value as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The context menu's entries come from the listener, keyed by the row's current
            // adapter position.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
