/*
 * Shows a Playlist in a RecyclerView, one row per track. Each row is inflated from the layout
 * resource passed in. The click and context-menu listeners are attached once per holder. When they
 * fire, they look up the row's current adapter position before calling the screen. Binding reads
 * the title and description, the current-track flag and the player state from the playlist. The
 * playlist can be replaced at any time, and every row is then rebound.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track, inflated from the row layout the screen gives. A tap reports the
 * position to the item click listener, a long press lets the screen fill the context menu. The
 * current track is shown bold, with an icon for the player state while it plays or is paused.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    interface CreateContextMenuListener {
        void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position);
    }

    interface ItemClickListener {
        void itemClicked(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mState;
        final TextView mTitle;
        final TextView mDescription;

        ViewHolder(View itemView) {
            super(itemView);
            mState = (ImageView)itemView.findViewById(R.id.row_state);
            mTitle = (TextView)itemView.findViewById(R.id.row_title);
            mDescription = (TextView)itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater mInflater;
    private final CreateContextMenuListener mCreateContextMenuListener;
    private final ItemClickListener mItemClickListener;
    private final int mRowLayoutResId;
    /**
     * May be null. The item count is then 0, so no row is bound against it.
     */
    private Playlist mPlaylist;

    public AudioAdapter(Context context, CreateContextMenuListener createContextMenuListener,
                        ItemClickListener itemClickListener, Playlist playlist, int rowLayoutResId) {
        mInflater = LayoutInflater.from(context);
        mCreateContextMenuListener = createContextMenuListener;
        mItemClickListener = itemClickListener;
        mPlaylist = playlist;
        mRowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        // Rebinds every row, because the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (mPlaylist != null) ? mPlaylist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (mPlaylist != null) ? mPlaylist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // applies the row layout's layout parameters.
        final ViewHolder holder = new ViewHolder(mInflater.inflate(mRowLayoutResId, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, because holders are
                // reused. NO_POSITION means the row no longer maps to an item, and such taps are
                // dropped.
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (mItemClickListener != null)) {
                    mItemClickListener.itemClicked(position);
                }
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same lookup as for clicks, so the menu is built for the track the row shows now.
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (mCreateContextMenuListener != null)) {
                    mCreateContextMenuListener.createContextMenu(menu, v, menuInfo, position);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item clears both texts instead of leaving a recycled row's old text.
        AudioItem item = mPlaylist.getItem(position);
        holder.mTitle.setText((item != null) ? item.getTitle() : null);
        holder.mDescription.setText((item != null) ? item.getDescription() : null);

        boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
        holder.mTitle.setTypeface(null, isCurrentTrack ? Typeface.BOLD : Typeface.NORMAL);

        // Any row but the current one counts as Stopped, so only the current track can get an
        // icon. Example: with track 2 current and Paused, row 2 shows the pause icon and row 3
        // shows none.
        AudioService.State state = isCurrentTrack ? mPlaylist.getPlayerState() : AudioService.State.Stopped;
        switch (state) {
            case Playing:
            case Preparing:
                // Preparing shares the play icon, so a track that is still loading is shown as
                // playing.
                holder.mState.setImageResource(android.R.drawable.ic_media_play);
                holder.mState.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.mState.setImageResource(android.R.drawable.ic_media_pause);
                holder.mState.setVisibility(View.VISIBLE);
                break;
            default:
                // INVISIBLE keeps the icon's space so titles stay in line. Clearing the drawable
                // keeps a reused holder from showing a previous icon.
                holder.mState.setImageDrawable(null);
                holder.mState.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
