package com.dravotec.petnfans.multiple.photo;

import android.view.View;

/**
 * A class to represent an entity of the queue list
 */
public class PhotoItem 
{
	// =========================================================
	// Fields
	// =========================================================
	/** The path. */
	public String path;
	
	/** Whether the image is selected. */
	public boolean selected = false;
	
	public int selectionIndex;
	
	public View view;
}
