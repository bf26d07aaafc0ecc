/*
 * Shows the captured frame files in a grid, each with a checkbox, and all start checked. A label
 * gives the number of checked files and their total size. selecteds is a list of flags kept index
 * for index with names; a checkbox click in the adapter flips one flag and refreshes the label.
 * The next button passes the checked paths, in capture order, to AnimationShow when at least two
 * are checked. Thumbnails are decoded on demand into bms by position and recycled in onStop.
 */
package com.telsaren.ui.gif;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GifPicSelectUI extends MZActivity implements View.OnClickListener{

	private LayoutInflater mInflater;
	private GifItemAdapter adapter;
	private ArrayList<String> names;
	private ArrayList<Bitmap> bms;
	/**
	 * One flag per path at the same index; the adapter reads and flips these flags.
	 */
	private ArrayList<Boolean> selecteds;
	private GridView list;
	/**
	 * The first value is the checked count and the second is the total size in KB.
	 */
	private String gifInfoLabel="已选择了%d张，大小大约%dKB";
	private TextView gifInfo;
	private ImageView next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gif_select);
		setTitle(R.string.gifPicSelectTitle);
		setRefleshAble(false);
		addBackBtn();
		
		// initData must run first, because initSelecteds in findView reads names.
		initData();
		findView();
	}

	private void initData(){
		names=this.getIntent().getStringArrayListExtra("names");
		bms=new ArrayList<Bitmap>();
		selecteds=new ArrayList<Boolean>();
	}
	
	private void findView(){
		mInflater=LayoutInflater.from(this);
		list=(GridView)findViewById(R.id.list);
		adapter=new GifItemAdapter();
		list.setAdapter(adapter);
		
		gifInfo=(TextView)findViewById(R.id.gifInfo);
		initSelecteds();
		
		/*create next button*/
		next=new ImageView(this);
		next.setImageResource(R.drawable.next_btn);
		next.setOnClickListener(this);
		addRightView(next);
	}
	
	@Override
	public void onClick(View v) {
		/*jump to animation show*/
		if(v==next){
			ArrayList<String> selectedNames=getSelectedNames();
			if(selectedNames.size()>=2){
				Intent intent=new Intent(this,AnimationShow.class);
				intent.putExtra("names", getSelectedNames());
				startActivity(intent);
			}else
				SystemWarn.toastWarn(this, R.string.gif_select_warn);
		}
	}

	private ArrayList<String> getSelectedNames(){
		ArrayList<String> selects=new ArrayList<String>();
		// Keeps capture order, because it walks the flags from index 0 upward.
		for(int i=0;i<selecteds.size();i++){
			if(selecteds.get(i))
				selects.add(names.get(i));
		}
		return selects;
	}

	private void getSelectedInfo(){
		int count=0;
		long size=0;
		try {
			for(int i=0;i<selecteds.size();i++){
				if(selecteds.get(i)){
					File file=new File(names.get(i));
					// If reading a size throws, the loop stops and the label shows the total
					// gathered up to that point.
					size=size+PXUtil.getFileSize(file);
					count++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Integer division rounds down, so files totalling 1500 bytes show as 1 KB.
		gifInfo.setText(String.format(gifInfoLabel, count,size/1024));
	}
	
	private void initSelecteds(){
		for(int i=0;i<names.size();i++)
			selecteds.add(true);
		getSelectedInfo();
	}
	
	private void clearCaches(){
		for(int i=0;i<bms.size();i++){
			if(bms.get(i)!=null&&!bms.get(i).isRecycled()){
				bms.get(i).recycle();
				bms.set(i, null);
			}
		}
		bms.clear();
		// The cache is now empty, so the redraw makes getView decode each visible file again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		super.onStop();
		clearCaches();
	}

	class GifItemAdapter extends BaseAdapter implements View.OnClickListener{

		@Override
		public int getCount() {
			return names==null?0:names.size();
		}

		@Override
		public Object getItem(int position) {
			return names==null?null:names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(names!=null){
				ViewHolder holder=null;
				if(convertView==null){
					holder=new ViewHolder();
					convertView =mInflater.inflate(R.layout.gif_img_item, null);
					holder.image=(ImageView)convertView.findViewById(R.id.image);
					holder.select=(CheckBox)convertView.findViewById(R.id.select);
					convertView.setTag(holder);
				}else
					holder=(ViewHolder)convertView.getTag();
				/*set bm into imageView*/
				if(bms.size()>position&&bms.get(position)!=null&&!bms.get(position).isRecycled())
					holder.image.setImageBitmap(bms.get(position));
				else{
					// Reached on a first view or after clearCaches; a null or recycled cached
					// entry is replaced.
					Bitmap bm=BitmapFactory.decodeFile(names.get(position));
					/*keep the cache indexed by position*/
					while(bms.size()<=position)
						bms.add(null);
					// For position 3 with an empty cache, indices 0 to 2 are padded with null
					// before this set.
					bms.set(position, bm);
					holder.image.setImageBitmap(bm);
				}
				/*set selected*/
				if(position<selecteds.size())
					holder.select.setChecked(selecteds.get(position));
				// Recycled row views show different positions, so the tag is reset on every bind
				// and the shared listener reads it to find the flag.
				holder.select.setTag(position);
				holder.select.setOnClickListener(this);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag is the Integer set in getView, read back through its string form.
			int index=Integer.parseInt(v.getTag().toString());
			if(selecteds.size()>index)
				selecteds.set(index, !selecteds.get(index));
			getSelectedInfo();
		}
		
		class ViewHolder{
			ImageView image;
			CheckBox select;
		}

	}
}
