/*
 * Backs a photo grid: setItems loads PhotoItem rows and renumbers any preselection, getView draws
 * each square cell with its pick badge, and toggleSelection flips a cell on click. Selection is
 * kept in two places that must agree: each item's selected flag and selectionIndex, and the
 * selectedItems list ordered by that index. selectionIndex is zero-based and has no gaps across
 * the picked items, and the badge shows it plus one. Items also keep their last drawn cell so the
 * badges of other cells can be renumbered in place when one pick is removed.
 */
package com.dravotec.petnfans.multiple.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.util.ToastUtil;
import com.dravotec.petnfans.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

/**
 * The Class GalleryAdapter.
 */
public class GalleryAdapter extends BaseAdapter 
{
	// =========================================================
	// Fields
	// =========================================================
	
	/** The context. */
	private Context context;

	/** The items. */
	private ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

	/** The inflater. */
	private LayoutInflater inflater;

	/** The image loader. */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/** Whether multiple selection is enabled. */
	private boolean multiSelect;

	/** The max selection limit. */
	private int maxSelectCount = 10;

	/** The selected items. */
	private ArrayList<PhotoItem> selectedItems = new ArrayList<PhotoItem>();

	/** The display options. */
	private DisplayImageOptions displayOptions;
	
	/**
	 * Kept by the second constructor; preselection itself reaches this adapter through each
	 * PhotoItem's selected flag and selectionIndex in setItems.
	 */
	private JSONArray preselectedPaths;
	
	// =========================================================
	// Setter & Getter
	// =========================================================
	/**
	 * @param multiSelect
	 *            the multiSelect to set
	 */
	public void setMultiSelect( boolean multiSelect ) 
	{
		// Read only when a cell is first inflated, so it must be set before the grid creates
		// views; recycled cells keep the icon visibility they were built with.
		this.multiSelect = multiSelect;
	}

	/**
	 * Rebuilt on each call by scanning every item's selected flag, so the result is in grid order,
	 * not pick order; callers that need pick order use each item's selectionIndex.
	 */
	public ArrayList<PhotoItem> getSelectedItems() 
	{
		ArrayList<PhotoItem> selectedItems = new ArrayList<PhotoItem>();

		for (int i = 0; i < items.size(); i++) 
		{
			if ( items.get(i).selected ) 
			{
				selectedItems.add( items.get(i) );
			}
		}

		return selectedItems;
	}

	// =========================================================
	// Constructors
	// =========================================================
	/**
	 * Instantiates a new gallery adapter.
	 * 
	 * @param context
	 *            the context
	 */
	public GalleryAdapter( Context context )
	{
		inflater = (LayoutInflater) context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.context = context;

		// One placeholder serves for loading, empty paths and failures; thumbnails are cached in
		// memory and on disk, decoded as RGB_565 to halve memory per pixel against ARGB_8888, and
		// rotated by their EXIF data.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loading_bg)
		.showImageForEmptyUri(R.drawable.image_loading_bg)
		.showImageOnFail(R.drawable.image_loading_bg).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * Same setup as the other constructor, plus keeping the preselected path array.
	 */
	public GalleryAdapter( Context context , JSONArray preselectedPaths)
	{
		inflater = (LayoutInflater) context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.context = context;

		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loading_bg)
		.showImageForEmptyUri(R.drawable.image_loading_bg)
		.showImageOnFail(R.drawable.image_loading_bg).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		this.preselectedPaths = preselectedPaths;
	}

	// =========================================================
	// Methods for/from SuperClass/Interfaces
	// =========================================================
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem( int position )
	{
		return getItemAt( position );
	}

	public PhotoItem getItemAt( int position )
	{
		return items.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		// Positions double as ids, so an id names a different item after setItems replaces the
		// list.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) 
	{
		ViewHolder holder;
		if ( convertView == null )
		{
			convertView = inflater.inflate( R.layout.gallery_item, null );
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById( R.id.imgQueue );
			holder.multiSelectIcon = (ImageView) convertView.findViewById( R.id.imgQueueMultiSelected );
			holder.selectBox = (ImageView) convertView.findViewById( R.id.imageSelectBox );
			holder.label = (TextView) convertView.findViewById(R.id.textView1);
			holder.failView = (FrameLayout) convertView.findViewById(R.id.FrameLayout_imageFail);

			// Decided once per inflated cell; see setMultiSelect.
			if ( multiSelect ) 
			{
				holder.multiSelectIcon.setVisibility( View.VISIBLE );
			} else {
				holder.multiSelectIcon.setVisibility( View.GONE );
			}

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			// Cells are a quarter of the screen width minus 12 pixels, e.g. 1080/4 - 12 = 258 px
			// square, applied alike to the image, the selection box and the failure overlay.
			int boxHeight = metrics.widthPixels/4-12;
			ViewGroup.LayoutParams lp = holder.selectBox.getLayoutParams();
			lp.height = boxHeight;
			lp.width = boxHeight;
			holder.selectBox.requestLayout();
			
			lp = holder.image.getLayoutParams();
			lp.height = boxHeight;
			lp.width = boxHeight;
			holder.image.requestLayout();
			
			lp = holder.failView.getLayoutParams();
			lp.height = boxHeight;
			lp.width = boxHeight;
			holder.failView.requestLayout();
			
			convertView.setTag( holder );
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image.setTag(position);
		// A recycled cell may still show another item's badge, box or failure overlay, so all of
		// them are reset here before this position's state is applied.
		holder.label.setVisibility(View.GONE);
		holder.selectBox.setVisibility(View.GONE);
		holder.failView.setVisibility(View.GONE);
		holder.multiSelectIcon.setSelected(false);
		
		try
		{
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// Decoding only the bounds reads the file header without allocating pixels; a
			// non-positive size means the file can't be decoded, so the failure overlay is shown
			// while the loader still tries the file.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( items.get(position).path, bmOptions );
			int w = bmOptions.outWidth;
			int h = bmOptions.outHeight;
			if(w <= 0 || h <= 0)
			{
				Logger.debug("***MultiplePickGalleryAdapter***","fail Image");
				holder.failView.setVisibility(View.VISIBLE);
			}
			
			imageLoader.displayImage("file://" + items.get( position ).path, holder.image, displayOptions);

			if ( multiSelect && items.get( position ).selected ) 
			{
				holder.multiSelectIcon.setSelected(items.get(position).selected);
				holder.multiSelectIcon.setSelected(true);
				holder.selectBox.setVisibility(View.VISIBLE);
				holder.label.setVisibility(View.VISIBLE);
				holder.label.setText("" + ((items.get(position).selectionIndex) + 1) );
				// Remembering the cell lets toggleSelection update this badge directly when an
				// earlier pick is removed.
				items.get(position).view = convertView;
				// Keeps selectedItems in step with the items drawn as picked, without duplicates.
				if (!selectedItems.contains(items.get(position))) 
				{
					selectedItems.add(items.get( position ));
				}
			}

		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return convertView;
	}

	// =========================================================
	// Methods
	// =========================================================
	/**
	 * Sets the items.
	 * 
	 * @param items
	 *            the new items
	 */
	public void setItems( ArrayList<PhotoItem> items )
	{
		try
		{
			// The caller's items are copied into the adapter's own list, so later changes to the
			// caller's list don't reach the grid.
			this.items.clear();
			this.items.addAll(items);
			// the preselected items, in their order, numbered from 0 without gaps
			selectedItems.clear();
			for (PhotoItem item : items)
			{
				if (item.selected) selectedItems.add(item);
			}
			// Sorting by the incoming index keeps the caller's pick order; e.g. indices 0, 2 and
			// 5, with gaps where a preselected path was not found, become 0, 1 and 2 after the
			// loop below.
			Collections.sort(selectedItems, new Comparator<PhotoItem>()
			{
				public int compare(PhotoItem a, PhotoItem b)
				{
					return a.selectionIndex - b.selectionIndex;
				}
			});
			for (int i = 0; i < selectedItems.size(); i++)
			{
				selectedItems.get(i).selectionIndex = i;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Runs even when the copy throws, so the grid redraws with whatever items were stored.
		notifyDataSetChanged();
	}

	/**
	 * Toggle selection.
	 * 
	 * @param view
	 *            the view
	 * @param position
	 *            the postion
	 */
	public void toggleSelection( View view, int position ) 
	{
		
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( items.get(position).path, bmOptions );
		int h = bmOptions.outHeight;
		int w = bmOptions.outWidth;
		
		// Files whose bounds can't be decoded can be neither picked nor unpicked.
		if(h <= 0 || w <= 0)
			return;
		
		if (items.get(position).selected) 
		{
			// Deselecting moves every later pick up one place. Example with A=0, B=1, C=2 and B
			// removed: C's badge is set to its old index 2, which is its new one-based number, and
			// its index becomes 1.
			int index = selectedItems.indexOf(items.get(position));
			items.get(position).selected = false;
			((ViewHolder) view.getTag()).selectBox.setVisibility(View.GONE);
			((ViewHolder) view.getTag()).label.setVisibility(View.GONE);
			
			for (int i = index + 1; i < selectedItems.size(); i++)
			{
				if (selectedItems.get(i).view != null)
					((ViewHolder)selectedItems.get(i).view.getTag()).label.setText("" + selectedItems.get(i).selectionIndex );
				selectedItems.get(i).selectionIndex = i -1;
			}
			// The removal comes after the loop so that the loop reads the later picks at their old
			// positions.
			selectedItems.remove(index);
			notifyDataSetChanged();
		} 
		else 
		{
			// The limit counts selected flags through getSelectedItems, not selectedItems; a
			// refused pick shows a warning that includes the limit.
			if (getSelectedItems().size() >= maxSelectCount) 
			{
				ToastUtil.showToast(context, ( context.getResources().getString( R.string.warning_max_select_image) + 
						maxSelectCount + context.getResources().getString(R.string.common_image) ) );

				return;
			}

			items.get( position ).selected = true;
			items.get( position ).view = view;
			// A new pick goes to the end: its index is the current number of picks and its badge
			// shows that plus one.
			items.get(position).selectionIndex = this.selectedItems.size();
			((ViewHolder) view.getTag()).selectBox.setVisibility(View.VISIBLE);
			((ViewHolder) view.getTag()).label.setVisibility(View.VISIBLE);
			((ViewHolder) view.getTag()).label.setText("" + ( items.get(position).selectionIndex + 1 ));
			this.selectedItems.add( items.get( position ) );
		}
		((ViewHolder) view.getTag()).multiSelectIcon.setSelected(items
				.get(position).selected);
	}
	
	// =========================================================
	// Inner and Anonymous Classes
	// =========================================================
	/**
	 * The Class ViewHolder.
	 */
	public class ViewHolder 
	{
		/** The image. */
		ImageView image;

		/** The multi select icon. */
		ImageView multiSelectIcon;

		/**
		 * Shown only while the item is picked, sized to the same square as the image.
		 */
		ImageView selectBox;
		
		/**
		 * Badge with the one-based pick number.
		 */
		TextView label;
		
		/**
		 * Overlay shown when the file's bounds can't be decoded.
		 */
		FrameLayout failView;
	}
}
