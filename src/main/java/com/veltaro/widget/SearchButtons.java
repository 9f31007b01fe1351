/*
 * Shows a grid of six category icons, tagged audio, picture, video, doc, ppt and xls, that act as
 * a single-choice toggle. The inner adapter draws each cell from two parallel drawable arrays,
 * choosing the selected image for the position held in currentsel. The click handler updates
 * currentsel and the images, then reports the position and its tag to the registered listener.
 */
package com.veltaro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.veltaro.R;

public class SearchButtons extends GridView {
	/**
	 * Receives every click, including one that clears the selection; while null, clicks only
	 * change the icons.
	 */
	private SearchButtonsListener mListener; 
	/**
	 * Normal icons indexed by grid position; its length sets the cell count, so mThumbIds_selected
	 * must keep the same length and order.
	 */
	private static Integer[] mThumbIds = {
		R.drawable.draw_ico_music,
		R.drawable.draw_ico_pic,
		R.drawable.draw_ico_mov,
		R.drawable.draw_ico_doc,
		R.drawable.draw_ico_ppt,
		R.drawable.draw_ico_xls
	};
	private static Integer[] mThumbIds_selected = {
		R.drawable.draw_ico_music_sel,
		R.drawable.draw_ico_pic_sel,
		R.drawable.draw_ico_mov_sel,
		R.drawable.draw_ico_doc_sel,
		R.drawable.draw_ico_ppt_sel,
		R.drawable.draw_ico_xls_sel
	};
	/**
	 * Position of the highlighted cell, or -1 when none is; read by the adapter and the click
	 * handler alike.
	 */
	private int currentsel; 
	
	public SearchButtons(Context context) {		
		super(context);
		initButtons();
	}	
	public SearchButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButtons();
	}
	/**
	 * Only stores the position: cells already on screen keep their image until the adapter redraws
	 * them, but a click on this position will now clear it as a toggle.
	 */
	public void setCurrentSelected(int position)
	{
		currentsel=position;
	}
	public void setListener(SearchButtonsListener listener)
	{
		mListener=listener;
	}
	private void initButtons()
	{
		currentsel=-1;
		this.setAdapter(new buttonAdapter(this.getContext()));
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{	
				String tag="";
				// Exact class match, so only adapter-built cells are redrawn; the listener below
				// is still called for other views.
				if (view.getClass().equals(ImageView.class)){
					if (currentsel!=position)
					{
						// Resets each attached child to its normal icon before highlighting the
						// clicked one, so at most one cell looks selected.
						for (int i=0;i<parent.getCount();i++)
						{
							if (parent.getChildAt(i)!=null)
								if (parent.getChildAt(i).getClass().equals(ImageView.class))
									((ImageView) parent.getChildAt(i)).setImageResource(mThumbIds[i]);
						}				
						((ImageView) view).setImageResource(mThumbIds_selected[position]);
						currentsel=position;
					} else 
					{
						((ImageView) view).setImageResource(mThumbIds[position]);
						// Clicking the highlighted cell again toggles it off, e.g. clicking
						// position 2 twice ends with currentsel at -1.
						currentsel=-1;
					}
				}
				// A position outside 0 to 5 leaves the tag empty.
				switch (position) {
				case 0: tag="audio";break;
				case 1: tag="picture";break;
				case 2: tag="video";break;
				case 3: tag="doc";break;
				case 4: tag="ppt";break;
				case 5: tag="xls";break;
				}
				if (mListener!=null) mListener.onClick(position,tag);					
			}
		});
	}
	/**
	 * Serves one ImageView per icon, reusing recycled views; getItem and getItemId just return the
	 * position.
	 */
	private class buttonAdapter extends BaseAdapter {
		private Context mContext;
		public buttonAdapter(Context c) {
			mContext = c;
		}
		public int getCount() {
			return mThumbIds.length;
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { // not recycled: create and set up a new view
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setPadding(5, 5, 5, 5);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(mThumbIds[position]);
			// Choosing the image from currentsel on every call keeps redrawn or recycled cells in
			// line with the current choice.
			if (position==currentsel)
			{
				imageView.setSelected(true);
				imageView.setImageResource(mThumbIds_selected[position]);
			}
			else 
			{
				imageView.setSelected(false);
				imageView.setImageResource(mThumbIds[position]);
			}
			return imageView;
		}
	}
}
