/*
 * Shows emoticons as text rows, binding each Smile's content span to the label of a recycled row;
 * setSmiles swaps in the list and redraws, and the list is empty until then.
 */
package com.telsaren.entity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.entity.Smile;

import java.util.ArrayList;

public class SmileListAdapter extends BaseAdapter {
	private ArrayList<Smile> smiles;
	private LayoutInflater mInflater;

	public SmileListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		// Counts zero while no list has been set, so the view asks for no rows before setSmiles.
		return smiles == null ? 0 : smiles.size();
	}
	
	public Object getItem(int position) {
		return smiles == null ? null : smiles.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (smiles != null) {
			ViewHolder holder;
			if (convertView == null) { // если view еще не инициализирован
				convertView = mInflater.inflate(R.layout.smile_item, null);
				holder = new ViewHolder();
				holder.smileLabel = (TextView) convertView
						.findViewById(R.id.smileLabel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Smile smile=smiles.get(position);
			if(smile!=null&&smile.getContentSpan()!=null){
				holder.smileLabel.setText(smile.getContentSpan());
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView smileLabel;
	}
	
	public void setSmiles(ArrayList<Smile> smiles){
		// Keeps the caller's list rather than a copy, so later edits to it appear after the next
		// notifyDataSetChanged.
		this.smiles=smiles;
		this.notifyDataSetChanged();
	}
}
