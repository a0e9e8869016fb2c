package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.view.View;

/**
 * The track list of a podcast: rows as in AudioAdapter, and an episode that is not the current
 * track shows a download mark while the audio cache holds its file.
 */
public class PodcastAdapter extends AudioAdapter {

    interface CreateContextMenuListener extends AudioAdapter.CreateContextMenuListener {
    }

    interface ItemClickListener extends AudioAdapter.ItemClickListener {
    }

    private AudioCache mAudioCache;

    public PodcastAdapter(Context context, CreateContextMenuListener createContextMenuListener,
                          ItemClickListener itemClickListener, Playlist playlist, AudioCache audioCache,
                          int rowLayoutResId) {
        super(context, createContextMenuListener, itemClickListener, playlist, rowLayoutResId);
        mAudioCache = audioCache;
    }

    public void setAudioCache(AudioCache audioCache) {
        mAudioCache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        AudioItem item = (AudioItem)getItem(position);
        if ((holder.mState.getVisibility() != View.VISIBLE) && (mAudioCache != null) && (item != null)
            && mAudioCache.isCached(item.getFile())) {
            holder.mState.setImageResource(android.R.drawable.stat_sys_download_done);
            holder.mState.setVisibility(View.VISIBLE);
        }
    }
}
