/*
 * Caches the views of one joke row in a RecyclerView list and fills them from a DialplanItem.
 * newInstance looks up the children once per inflated row. setCard is then called on each bind to
 * set fonts and text, and to load an image through Universal Image Loader with the caller's
 * options and listener.
 */
package com.oblelia.app.jokesphone.huawei.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.data.DialplanItem;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class RecyclerItemListViewHolder extends RecyclerView.ViewHolder {
  private final ImageView mImageView;
  private final TextView mTextTitle;
  private final TextView mTextDescription;
  private final LinearLayout mLayoutContent;
  /**
   * The speaker button is the only view left public, so code outside the holder can reach it
   * directly.
   */
  public final ImageButton mSpeakerButton;

    public RecyclerItemListViewHolder(View itemView, ImageButton mSpeakerButton, LinearLayout mLayoutContent, ImageView mImageView, TextView mTextTitle, TextView mTextDescription) {
        super(itemView);
        this.mSpeakerButton = mSpeakerButton;
        this.mLayoutContent = mLayoutContent;
        this.mImageView = mImageView;
        this.mTextTitle = mTextTitle;
        this.mTextDescription = mTextDescription;
    }

    /**
     * The view passed as parent becomes the holder's itemView, and the five children are searched
     * inside it; an id missing from the row layout leaves that field null.
     */
    public static RecyclerItemListViewHolder newInstance(View parent) {
        final ImageButton mSpeakerButton = parent.findViewById(R.id.imageButtonSpeaker);
        final LinearLayout mLayoutContent = parent.findViewById(R.id.jokeContent);
        final ImageView mImageView = parent.findViewById(R.id.image);
        final TextView mTextTitle = parent.findViewById(R.id.titulo);
        final TextView mTextDescription = parent.findViewById(R.id.text);
        return new RecyclerItemListViewHolder(parent, mSpeakerButton, mLayoutContent, mImageView, mTextTitle, mTextDescription);
    }

    public void setCard(DialplanItem cardItem, ImageLoader mImageLoader, DisplayImageOptions mOptions, ImageLoadingListener mImageLoadingListener, Context context ) {
        // The content layout is made visible on every bind, whatever state a recycled row had.
        mLayoutContent.setVisibility(View.VISIBLE);
        mTextTitle.setTypeface(Utils.getLatoFontRegular(context));
        mTextDescription.setTypeface(Utils.getLatoFontRegular(context));
        // Any exception from displayImage is printed and swallowed, so the title and description
        // below are still set.
        try {
            mImageLoader.displayImage(cardItem.image_url, mImageView, mOptions, mImageLoadingListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTextTitle.setText(cardItem.titulo);
        mTextDescription.setText(cardItem.description);
    }
}
