/*
 * Shows a list of tag strings with a check mark on each selected one, keeping two lists: all tags
 * and the selected subset. The selected tags stay present in the tag list, because setTags,
 * setSelectedTags, addNewTag and addOldTag put missing or new entries at index 0. Taps become
 * selection changes by position through addSelectedTags or setSelectTag, and every mutator calls
 * notifyDataSetChanged.
 */
package com.telsaren.entity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.R;

import java.util.ArrayList;

public class PhotoTagAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> tags;
	private ArrayList<String> selectedTags;

	public PhotoTagAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		tags= new ArrayList<String>();
		selectedTags=new ArrayList<String>();
	}

	public int getCount() {
		return tags.size();
	}

	public Object getItem(int position) {
		return tags.size() > 0 ? tags.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (tags != null) {
			ViewHolder holder;
			if (convertView == null) { // если view еще не инициализирован
				convertView = mInflater.inflate(R.layout.photo_tag_item, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.label);
				holder.yes=(ImageView)convertView.findViewById(R.id.yes);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(tags.get(position));
			if(selectedTags.contains(tags.get(position))){
				holder.yes.setVisibility(View.VISIBLE);
			}else holder.yes.setVisibility(View.GONE);
			
		}
		return convertView;
	}

	class ViewHolder {
		TextView label;
		ImageView yes;
	}
	
	public void setTags(String[] tags){
		if(tags!=null){
			// A null array is ignored and keeps the current tags; otherwise the array is copied
			// into a fresh list and checkSelected puts back any selections it lacks.
			this.tags=new ArrayList<String>();
			for(int i=0; i<tags.length; i++) this.tags.add(tags[i]);
			checkSelected();
			this.notifyDataSetChanged();
		}
	}
	
	// keeps selected tags that are missing from the list at its front
	private void checkSelected(){
		// Example: tags [a, b] with selected [x, y] give [x, a, b] after x, then [y, x, a, b], so
		// restored selections end up in reverse order.
		for(int i=0; i<this.selectedTags.size(); i++){
			if(!this.tags.contains(this.selectedTags.get(i))) this.tags.add(0, this.selectedTags.get(i));
		}
	}
	
	public void setSelectedTags(String[] tags){
		// Expects a non-null array; blank or whitespace-only entries are skipped, and the others
		// are stored untrimmed.
		this.selectedTags=new ArrayList<String>();
		for(int i=0; i<tags.length; i++){
			if(tags[i].trim().length()>0){
				this.selectedTags.add(tags[i]);
				if(!this.tags.contains(tags[i])) this.tags.add(0, tags[i]);
			}
		}
		this.notifyDataSetChanged();
	}
	/**
	 * Toggles the tag at that position: an unselected tag becomes selected and a selected one is
	 * removed.
	 */
	public void addSelectedTags(int position){
		String tag=this.tags.get(position);
		if(!this.selectedTags.contains(tag)) this.selectedTags.add(tag);
		else this.selectedTags.remove(tag);
		this.notifyDataSetChanged();
	}
	/**
	 * Unlike addSelectedTags this only adds, so tapping a selected tag leaves it selected.
	 */
	public void setSelectTag(int position){
		String tag=this.tags.get(position);
		if(!this.selectedTags.contains(tag)) this.selectedTags.add(tag);
		this.notifyDataSetChanged();
	}
	public ArrayList<String> getSelectedTags() {
		return selectedTags;
	}
	
	public int isExits(String newTag){
		return tags.indexOf(newTag);
	}
	
	public void addNewTag(String newTag){
		// Prepends without checking for an existing copy, so a tag already in the list appears
		// twice.
		tags.add(0,newTag);
		if(!this.selectedTags.contains(newTag)) this.selectedTags.add(newTag);
		this.notifyDataSetChanged();
	}
	
	public void addOldTag(String newTag){
		// Removes the first equal entry before prepending, so a tag listed once moves to the front
		// instead of being duplicated.
		tags.remove(newTag);
		tags.add(0,newTag);
		if(!this.selectedTags.contains(newTag)) this.selectedTags.add(newTag);
		this.notifyDataSetChanged();
	}
}
