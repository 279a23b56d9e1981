/*
 * Lets the user choose photos from the device image store, either one with ACTION_PICK (result
 * extra single_path) or several in pick order with ACTION_MULTIPLE_PICK (result extra all_path),
 * with paths from a JSON array in the json extra shown as already picked. onCreate reads the
 * action and the preselection, and setupGallery wires the grid and the click listener for that
 * mode, then starts a background load. loadImages queries MediaStore, and its result is posted
 * back to the main thread into GalleryAdapter.setItems. The OK button and the send menu item both
 * finish through returnSelection.
 */
package com.dravotec.petnfans.multiple.photo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;
import com.dravotec.petnfans.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiplePickCustomGalleryActivity extends BaseActivity
{
	// =========================================================
	// Fields
	// =========================================================
	String action;
	GalleryAdapter adapter;
	Handler handler;
	GridView gridGallery;
	ImageView noMediaView;
	Button okButton;
	JSONArray preselectedPaths;

	public MultiplePickCustomGalleryActivity()
	{
		super(R.string.common_select);
	}

	// =========================================================
	// Methods for/from SuperClass/Interfaces
	// =========================================================
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.multiple.photo.MultiplePickCustomGalleryActivity");
		super.onCreate( savedInstanceState );

		setContentView( R.layout.gallery );

		action = getIntent().getAction();

		// Without an action no mode can be chosen, so the screen closes at once.
		if( action == null ) 
		{
			finish();
			return;
		}
		// Starts empty so that loadImages can still loop over it when the json extra fails to
		// parse.
		preselectedPaths = new JSONArray();

		try
		{
			preselectedPaths = new JSONArray(getIntent().getStringExtra("json"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		setupGallery();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Logger.debug( tag, "onDestroy" );
		unbindDrawables(findViewById(R.id.rootView));
		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Only multiple pick gets the send item; single pick returns on the first tap.
		if( action.equalsIgnoreCase( "com.dravotec.petnfans.ACTION_MULTIPLE_PICK" ) ) 
		{
			getMenuInflater().inflate( R.menu.base_use_menu, menu );
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() ) 
		{
		case R.id.base_menu_item_send:
			returnSelection();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	// =========================================================
	// Methods
	// =========================================================
	private void returnSelection() 
	{
		ArrayList<PhotoItem> list = adapter.getSelectedItems();
		String[] allPath = new String[list.size()];
		for (int i = 0; i < allPath.length; i++)
		{
			// Each path goes into the slot given by its selectionIndex, so the array follows pick
			// order, not grid order; e.g. two picks with indices 1 and 0 come out reversed against
			// the grid. This needs the indices to run 0 to n-1 without gaps, as setItems and
			// toggleSelection keep them.
			allPath[list.get(i).selectionIndex] = list.get(i).path;
		}
		Intent data = new Intent().putExtra( 
				"all_path", allPath);
		setResult( RESULT_OK, data );
		finish();
	}


	private void setupGallery()
	{
		// Created on the main thread, so work that the loader thread posts to it runs on the UI
		// thread.
		handler = new Handler();
		gridGallery = (GridView) findViewById( R.id.gridGallery );
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// Each column is a third of the screen width, e.g. 360 px on a 1080 px wide screen.
		gridGallery.setColumnWidth(width/3);
		// Pauses image loading while the grid scrolls or flings and resumes it when scrolling
		// stops.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true);
		gridGallery.setOnScrollListener(listener);

		if( action.equalsIgnoreCase( "com.dravotec.petnfans.ACTION_MULTIPLE_PICK" ) ) 
		{
			findViewById( R.id.llBottomContainer ).setVisibility(View.GONE);
			gridGallery.setOnItemClickListener(itemClickListener);

			adapter = new GalleryAdapter(context, preselectedPaths );
			adapter.setMultiSelect(true);

		} 
		else if( action.equalsIgnoreCase( "com.dravotec.petnfans.ACTION_PICK" ) )
		{
			findViewById( R.id.llBottomContainer ).setVisibility(View.GONE);
			gridGallery.setOnItemClickListener(singleClickListener);

			adapter = new GalleryAdapter(context);
			adapter.setMultiSelect(false);
		}

		gridGallery.setAdapter(adapter);
		noMediaView = (ImageView) findViewById(R.id.imgNoMedia);
		okButton = (Button) findViewById(R.id.btnGalleryOk);
		okButton.setOnClickListener(okClickListener);

		// The MediaStore query and the path filtering run off the main thread; only the adapter
		// update and the empty-view check are posted back.
		Thread thread = new Thread() 
		{
			@Override
			public void run()
			{
				Looper.prepare();

				final ArrayList<PhotoItem> images = loadImages();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						adapter.setItems(images);
						updateEmptyView();
					}
				});
				// quit is requested before loop starts, so loop returns at once and the thread
				// ends.
				Looper.myLooper().quit();
				Looper.loop();
			};
		};
		thread.start();
	}

	private void updateEmptyView() 
	{
		if (adapter.isEmpty()) {
			noMediaView.setVisibility(View.VISIBLE);
		} else {
			noMediaView.setVisibility(View.GONE);
		}
	}

	private ArrayList<PhotoItem> loadImages()
	{
		ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();

		try
		{
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			final String orderBy = MediaStore.Images.Media._ID;

			// Rows come in ascending _ID order; the list is reversed at the end so that the
			// highest ids come first.
			Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,	orderBy);

			ArrayList<String> extensions = new ArrayList<String>();
			extensions.add("jpg");
			extensions.add("png");
			extensions.add("jpeg");
			int extPos;
			String ext;

			// Copied into a list so that paths can be matched with contains and indexOf; a
			// preselected path's position in the array becomes its selectionIndex.
			ArrayList<String> selectedImagePath = new ArrayList<String>();
			for (int i = 0; i < preselectedPaths.length(); i++)
			{
				selectedImagePath.add(preselectedPaths.getString(i));
			}

			Logger.debug( tag, cursor.getCount() + "" );

			if (cursor != null && cursor.getCount() > 0) 
			{
				while (cursor.moveToNext()) 
				{
					int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

					extPos = cursor.getString(dataColumn).lastIndexOf('.')+1;
					// lastIndexOf gives -1 when the path has no dot, which makes extPos 0.
					if (extPos == 0) continue; // no file extension
					// Case-insensitive match against jpg, png and jpeg: "/x/a.JPG" is kept,
					// "/x/b.gif" is skipped.
					ext = cursor.getString(dataColumn).substring( extPos ).toLowerCase();
					if (!extensions.contains(ext)) continue;

					PhotoItem item = new PhotoItem();
					item.path = cursor.getString(dataColumn);

					if (selectedImagePath.contains( cursor.getString(dataColumn) ))
					{
						item.selected = true;
						item.selectionIndex = selectedImagePath.indexOf(cursor.getString(dataColumn));
					}	
					list.add( item );
				}
			}
		} 
		catch (Exception e)
		{
			// If the query or parsing throws, the items gathered so far are still returned,
			// reversed.
			e.printStackTrace();
		}

		Collections.reverse(list);
		return list;
	}

	// =========================================================
	// Inner and Anonymous Classes
	// =========================================================
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			adapter.toggleSelection( view, position );
		}
	};

	int pendingIndex = 0;
	AdapterView.OnItemClickListener singleClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			PhotoItem item = adapter.getItemAt( position );

			// Single pick returns at the first tap with only this item's path.
			Intent data = new Intent().putExtra( "single_path", 
					item.path );
			setResult( RESULT_OK, data );
			finish();
		}
	};

	View.OnClickListener okClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick( View v ) 
		{
			// Same result as the send menu item.
			returnSelection();
		}
	};
}
