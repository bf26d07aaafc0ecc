/*
 * Shows emoticons as image rows, each a fixed 70-pixel-high image fitted to the center. A Smile's
 * trimmed content names a drawable that is looked up by name each time a row is bound, so the
 * images come from the app's own resources. setSmiles swaps in the list and redraws, and the list
 * is empty until then.
 */
package com.telsaren.entity.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.entity.Smile;

import java.util.ArrayList;

public class SmileImgListAdapter extends BaseAdapter {
	private ArrayList<Smile> smiles;
	private LayoutInflater mInflater;
	private Resources resources;

	public SmileImgListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Resources are kept for the name-to-id lookup in getView.
		resources=context.getResources();   
	}

	public int getCount() {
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
				convertView = mInflater.inflate(R.layout.smile_img_item, null);
				// Rows of an AbsListView need this LayoutParams type; the height of 70 is in raw
				// pixels, not dp.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 70));
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.smileImg);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.smileLabel=new TextView(mInflater.getContext());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Smile smile=smiles.get(position);
			if(smile!=null&&smile.getContent()!=null){
				// the smile content is the name of its drawable resource
				String name=smile.getContent().trim();
				// getIdentifier returns 0 when package "com.telsaren" has no drawable with that name.
				int resID = resources.getIdentifier(
						name, "drawable",
						"com.telsaren");
				holder.imageView.setImageResource(resID);
				holder.smileLabel.setText(smile.getContentSpan());
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView smileLabel;
	}
	
	public void setSmiles(ArrayList<Smile> smiles){
		this.smiles=smiles;
		this.notifyDataSetChanged();
	}
}
