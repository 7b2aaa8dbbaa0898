/*
 * Binds catalogue items to the rows of a RecyclerView shown by MainActivity. The adapter keeps its
 * own copy of the items, and swap replaces it wholesale. Each bind either blanks an ad row or
 * hands the item to the view holder, hooks the speaker to the shared audio toggle and makes the
 * row open CreateTaskActivity with the item and its position.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.CreateTaskActivity;
import com.oblelia.app.jokesphone.huawei.MainActivity;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.data.MediaPlayerManager;
import com.oblelia.app.jokesphone.huawei.holder.RecyclerItemListViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue rows. The speaker plays the item's example audio; a tap on the row opens
 * CreateTaskActivity with that item. An ad placeholder row keeps its content hidden.
 */
public class ListRecyclerAdapter extends RecyclerView.Adapter<RecyclerItemListViewHolder> {

    private final MainActivity activity;
    private final List<DialplanItem> items;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;

    public ListRecyclerAdapter(MainActivity activity, List<DialplanItem> items) {
        this.activity = activity;
        // Copying means later changes to the caller's list do not reach the rows, and the clear in
        // swap never empties the caller's list.
        this.items = new ArrayList<>(items);
        imageLoader = ImageLoader.getInstance();
        // One set of image options serves every row: a stub while loading, other drawables for an
        // empty URI or a failed load, caching in memory and on disc, and corners rounded with
        // radius 20.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
    }

    @NonNull
    @Override
    public RecyclerItemListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_list_item, viewGroup, false /* attachToRoot */);
        return RecyclerItemListViewHolder.newInstance(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerItemListViewHolder holder, int position) {
        final DialplanItem item = items.get(position);
        if (item.isAd) {
            holder.itemView.findViewById(R.id.jokeContent).setVisibility(View.GONE);
            // Holders are recycled, so without this the listener a previous item set would still
            // open that item from this ad row.
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.setCard(item, imageLoader, options, null, activity);
        // Each bind replaces this listener, so the speaker always acts on the item the holder
        // currently shows.
        holder.mSpeakerButton.setOnClickListener(v ->
                MediaPlayerManager.toggleAudio(item.itemId, item.example, holder.mSpeakerButton));
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(activity, CreateTaskActivity.class);
            intent.putExtra("dialplan_item", item);
            // Read when the row is tapped rather than when it is bound, so it reflects moves since
            // binding; RecyclerView gives NO_POSITION (-1) while the row is being removed.
            intent.putExtra("position", holder.getAdapterPosition());
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DialplanItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the rows with a new list, for example a search result.
     */
    public void swap(List<DialplanItem> list) {
        items.clear();
        items.addAll(list);
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }
}
