/*
 * Shows QuickSearch entries as rows with a name and a drawable, inflating quicksearch_layotu only
 * when no recycled view is given.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.dati.QuickSearch;

import java.util.ArrayList;

public class QuickSearchAdapter  extends ArrayAdapter<QuickSearch>{

	private Context _context;
	private ArrayList<QuickSearch> items;

	/**
	 * The resource id is only handed to ArrayAdapter; getView inflates its own layout.
	 */
	public QuickSearchAdapter(Context context, int textViewResourceId,ArrayList<QuickSearch> items) {
	   super(context, textViewResourceId, items);
	   this._context = context;
	   this.items = items;
	}	 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   View v = convertView;
	   if (v == null) {
	      LayoutInflater vi=((LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	      v = vi.inflate(R.layout.quicksearch_layotu, null);
	   }
	      // A null item, or a layout that lacks either view, leaves whatever a recycled view held
	      // before.
	      QuickSearch q = items.get(position);
	      if (q != null) {
	      TextView nameText = (TextView) v.findViewById(R.id.textView1);
	      ImageView imgVi= (ImageView) v.findViewById(R.id.imageView1);
	         if (nameText != null) {
	            nameText.setText(q.getName());
	      }
	         if(imgVi != null)
	         {
	        	 imgVi.setImageResource(q.getDrawable());
	         }
	   }
	   return v;
	}

}
