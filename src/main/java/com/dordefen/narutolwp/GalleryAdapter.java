/*
 * Supplies a Gallery with one bordered, centred ImageView per bitmap and reuses the same view for
 * a position. Views are created lazily in getView and kept in an array sized to the list at
 * construction. getImageView returns null for positions not yet shown, and positions must stay
 * within that original size.
 */
package com.dordefen.narutolwp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<Bitmap>
{
	private ImageView[] mViews;

	public GalleryAdapter(Context context, ArrayList<Bitmap> objects)
	{
		super(context, 0, objects);

		mViews = new ImageView[objects.size()];
	}

	public ImageView getImageView(int index)
	{
		return mViews[index];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored; each position keeps its own view, so its bitmap is set only
		// once.
		ImageView imgView = mViews[position];

		if (imgView == null)
		{
			Resources res = super.getContext().getResources();
			
			// Size and border come from dimension resources in pixels. The padding equals the
			// border, so the background drawable shows around the image.
			int width = res.getDimensionPixelSize(R.dimen.gallery_image_width);
			int height = res.getDimensionPixelSize(R.dimen.gallery_image_height);
			int border = res.getDimensionPixelSize(R.dimen.gallery_image_border);
			
			imgView = new ImageView(super.getContext());
			imgView.setLayoutParams(new Gallery.LayoutParams(width, height));
			imgView.setPadding(border, border, border, border);
			imgView.setBackgroundResource(R.drawable.gallery_border);
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			imgView.setImageBitmap(getItem(position));
			
			mViews[position] = imgView;
		}

		return imgView;
	}

}
