/*
 * Binds Offer items to rows of the offeritem layout. getView reuses recycled rows through a
 * ViewHolder kept in the view's tag, sizes each row from the screen width, and fills description,
 * credits, image and action from the offer at that position. Tapping the description shows the
 * full text in a dialog, and tapping the row opens the offer's url. Images load through the shared
 * ImageLoader with rounded corners and fade in only the first time each URI appears.
 */
package com.oblelia.app.jokesphone.huawei.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblelia.app.jokesphone.R;
import com.oblelia.app.jokesphone.huawei.data.Offer;
import com.oblelia.app.jokesphone.huawei.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListOfferAdapter extends ArrayAdapter<Offer> {
	
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private List<Offer> offers;
       
    private Activity activity;
    private ImageLoadingListener animateFirstListener;
    
    /**
     * Overwritten by every getView call, so it only holds the offer of the row being bound at that
     * moment.
     */
    private Offer offer;
    
    private Context context;
    
    public ListOfferAdapter(Context context, List<Offer> offers, Activity activity) {
    	
        // The same list backs the base adapter and the offers field that getView and the click
        // handlers index by position.
        super(context, R.layout.offeritem, offers);
        
        this.context = context;
        
        this.activity = activity;
        this.offers = offers;
         
        this.imageLoader = ImageLoader.getInstance();
         
        // Shows a stub while loading and the launcher icon for an empty or failed URI, caches in
        // memory and on disk, follows EXIF orientation, and rounds corners to radius 20.
        this.options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(20))
            .build();
         
        animateFirstListener = new AnimateFirstDisplayListener();

        this.inflater = LayoutInflater.from(context);
        
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
    	
    	private RelativeLayout offerContent;
    	public TextView description;
    	public TextView action;
        public ImageView image;
        
        private LinearLayout buttonOffer;
        private TextView textCredits;
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup parent) {    	
    	
        ViewHolder holder;
		
		if (view == null) {
			
			Log.v("getView", "new view on position: " + position);
			
			// Inflated without a parent, so the row's height comes only from the layout params set
			// below.
			view = this.inflater.inflate(R.layout.offeritem, null);
			
			holder = new ViewHolder();
			
            holder.offerContent = view.findViewById(R.id.offerContent);
            holder.description = view.findViewById(R.id.textDescription);
            holder.action = view.findViewById(R.id.textAction);
            holder.image = view.findViewById(R.id.imageOffer);
            holder.buttonOffer = view.findViewById(R.id.buttonOffer);
            holder.textCredits = view.findViewById(R.id.textCredits);
            
            view.setTag(holder);
            
        } else {
        	
        	Log.v("getView", "recycle view on position: " + position);
        	
            holder = (ViewHolder) view.getTag();
        }
		
		offer = offers.get(position);
		
		// The display size is read on every bind; a width of 1080 px gives rows 216 px tall.
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Each row is a fifth of the screen width tall
		int height = size.x / 5;
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		holder.offerContent.setLayoutParams(layoutParams);
		
		holder.description = view.findViewById(R.id.textDescription);
		
		// Descriptions over 40 characters are cut to the first 40 plus the ellipsis string; a
		// 55-character text shows characters 0 to 39 followed by the ellipsis.
		if(offer.dsc.length() > 40) {
			holder.description.setText(Utils.fromHtml(offer.dsc.substring(0, 40) + activity.getResources().getString(R.string.ellipsisLabel)));
		} else { 
			holder.description.setText(Utils.fromHtml(offer.dsc));
		}
		
		// Handlers re-read offers.get(position) instead of the offer field, which later getView
		// calls overwrite.
		holder.description.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Offer data = offers.get(position);
				showInfoDialog(context, data.dsc);
			}
		});
		
		String buttonText = String.format(context.getResources().getString(R.string.getMicrocredits), offer.crd);

		holder.textCredits.setText(buttonText);
		
		imageLoader.displayImage(offer.pic, holder.image, options, animateFirstListener);
		holder.image.setVisibility(View.VISIBLE);
		
		if(!offer.act.equalsIgnoreCase("")) {
			holder.action.setVisibility(View.VISIBLE);
			// Colons are removed from the action text, so a value like "Install:" shows as the
			// action label followed by "Install".
			holder.action.setText(Utils.fromHtml(context.getResources().getString(R.string.action) + " " + offer.act.replace(":", "")));
		} else {
			// INVISIBLE keeps the view's space, so rows without an action keep the same layout as
			// rows with one.
			holder.action.setVisibility(View.INVISIBLE);
		}
				
		view.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				Offer data = offers.get(position);
				
				Log.v("", "URL: " + data.url);
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
				context.startActivity(browserIntent);
			}
		});
		
		return view;
    }
    
    /**
     * Adds items one at a time through add instead of the base class's bulk insert.
     */
    @Override
    public void addAll(Collection<? extends Offer> collection) {
        for (Offer object : collection) {
            add(object);
        }
    }
    
    @Override
    public void add(Offer object) {
        super.add(object);
    }
    
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so all adapter instances and loader threads share one record of
         * URIs that have already faded in, kept for the life of the process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI fades in over 500 ms the first time it loads and appears at once on later
                // loads, e.g. when a row is recycled.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
    
    /**
     * Posts to the UI thread and shows a cancelable, light-themed dialog with the full text and a
     * close button.
     */
    private void showInfoDialog(final Context context, final String infoText) {

		activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

				builder.setMessage(infoText).setCancelable(true);
				builder.setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();

			}
		});
	}
}
