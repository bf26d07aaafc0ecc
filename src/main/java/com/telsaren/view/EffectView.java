/*
 * Drives a Gallery that shows either effect entries from makers (showKind 0) or a fixed set of
 * border icons (showKind 1). The inner adapter reads showKind, showCount, the two selected indices
 * and the bitmap cache straight from the outer object. Each setter therefore changes that state
 * and then calls notifyDataSetChanged to redraw the strip. Effect and border selections are kept
 * separately, and switching kind restores the stored one. Decoded border icons are kept in caches
 * by position and recycled whenever the list or kind changes.
 */
package com.telsaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.PXSpliterMaker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 特效与边框选择栏
 *
 * 在Gallery中显示特效列表或边框列表，并记录各自的选中项
 */
public class EffectView
{
	/**
	 * 属性值
	 */
	private Context context;
	private PXSystem system;
	private Gallery effectSelector;
	private LayoutInflater mInflater;
	private GalleryAdapter adapter;

	/**
	 * 特效值
	 */
	private int showKind;
	/**
	 * Item count the adapter reports, set by setMakers and setShowKind.
	 */
	private int showCount;

	/**
	 * Remembered selection for each kind, highlighted with the sp_current background.
	 */
	private int effectSelected;
	private int borderSelected;

	private ArrayList<PXSpliterMaker> makers;
	/**
	 * Decoded icons keyed by gallery position; a position means a different image in each kind, so
	 * the map is emptied whenever the kind or list changes.
	 */
	private HashMap<Integer, Bitmap> caches;

	// 边框
	private int[] borderLogos =
	{ R.drawable.frame_none_icon, R.drawable.frame0_icon,
			R.drawable.frame1_icon, R.drawable.frame2_icon,
			R.drawable.frame3_icon, R.drawable.frame4_icon,
			R.drawable.frame5_icon, R.drawable.frame6_icon,
			R.drawable.frame7_icon, R.drawable.frame8_icon,
			R.drawable.frame9_icon, R.drawable.frame10_icon,
			R.drawable.frame11_icon, R.drawable.frame12_icon };
	/**
	 * Resource pairs for each border, parallel to borderLogos; index 0 goes with the no-frame icon
	 * and holds 0 in both arrays.
	 */
	private int[] border1s =
	{ 0, R.drawable.frame000_a, R.drawable.frame001_a, R.drawable.frame002_a,
			R.drawable.frame003_a, R.drawable.frame004_a, R.drawable.frame005_a,
			R.drawable.frame006_a, R.drawable.frame007_a, R.drawable.frame008_a,
			R.drawable.frame009_a, R.drawable.frame010_a, R.drawable.frame011_a,
			R.drawable.frame012_a };
	private int[] border2s =
	{ 0, R.drawable.frame000_b, R.drawable.frame001_b, R.drawable.frame002_b,
			R.drawable.frame003_b, R.drawable.frame004_b, R.drawable.frame005_b,
			R.drawable.frame006_b, R.drawable.frame007_b, R.drawable.frame008_b,
			R.drawable.frame009_b, R.drawable.frame010_b, R.drawable.frame011_b,
			R.drawable.frame012_b };

	// 构造函数
	public EffectView(Gallery effectSelector, Context context, PXSystem system)
	{
		this.effectSelector = effectSelector;
		this.context = context;
		this.system = system;
		mInflater = LayoutInflater.from(context);
		caches = new HashMap<Integer, Bitmap>();
		adapter = new GalleryAdapter();
		// showCount starts at 0, so the Gallery shows nothing until setMakers or setShowKind sets
		// a count.
		this.effectSelector.setAdapter(adapter);
	}

	/**
	 * 回收缓存的图片，释放占用的内存
	 */
	public void clearCache()
	{
		// Recycles each live bitmap before dropping the map; putting a value for an existing key
		// does not change the map's structure, so doing it while iterating the key set does not
		// throw.
		for (Integer key : caches.keySet())
		{
			if (caches.get(key) != null && !caches.get(key).isRecycled())
			{
				caches.get(key).recycle();
				caches.put(key, null);
			}
		}
		caches.clear();
	}

	// get and set 方法
	public ArrayList<PXSpliterMaker> getMakers()
	{
		return makers;
	}

	public void setMakers(ArrayList<PXSpliterMaker> makers)
	{
		this.makers = makers;
		// A new list switches the strip to effects, sized to the list; makers must not be null.
		showCount = this.makers.size();
		showKind = 0;
		clearCache();
		adapter.notifyDataSetChanged();
	}

	public int[] getBorderReses(int index)
	{
		// index must lie in 0..13, the length of both arrays; index 0 yields two zero ids.
		int[] reses =
		{ border1s[index], border2s[index] };
		return reses;
	}

	public void setShowKind(int type)
	{
		// 根据参数来设置状态
		int selected = 0;
		if (type == 0)
		{
			// Type 0 needs makers to have been set, since its size is read here.
			showCount = makers.size();
			selected = effectSelected;
		}
		else if (type == 1)
		{
			showCount = borderLogos.length;
			selected = borderSelected;
		}

		// 如果其他参数都计算好了，这里更新数据
		showKind = type;
		clearCache();
		adapter.notifyDataSetChanged();
		// 设置选中项
		effectSelector.setSelection(selected);
	}

	public int getShowKind()
	{
		return showKind;
	}

	public void setEffectSelected(int index)
	{
		this.effectSelected = index;
		adapter.notifyDataSetChanged();
	}

	public void setBorderSelected(int index)
	{
		this.borderSelected = index;
		adapter.notifyDataSetChanged();
	}

	public int getEffectSelected()
	{
		return effectSelected;
	}

	public int getBorderSelected()
	{
		return borderSelected;
	}

	public int getShowCount()
	{
		// Computed from the data rather than from showCount.
		return showKind == 0 ? makers.size() : borderLogos.length;
	}

	private class GalleryAdapter extends BaseAdapter
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row is inflated once and its child views are stored in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.spliter_list_item,
						null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.label = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (showKind == 0)
			{
				// With no makers, a recycled row keeps whatever it showed before.
				if (makers != null)
				{
					if (position == effectSelected)
					{
						holder.image
								.setBackgroundResource(R.drawable.sp_current);
					}
					else
					{
						holder.image.setBackgroundDrawable(null);
					}

					PXSpliterMaker maker = makers.get(position);
					// Effect logos come from system.spliterLogo, and the decoded bitmap is shown
					// without being stored in caches.
					if (caches.get(position) == null)
					{
						Bitmap map = BitmapFactory.decodeResource(
								context.getResources(),
								system.spliterLogo[maker.getLogo()]);
						holder.image.setImageBitmap(map);
					}
					else
					{
						holder.image.setImageBitmap(caches.get(position));
					}
					holder.label.setText(maker.getName());
					holder.label.setVisibility(View.VISIBLE);
				}
			}
			else if (showKind == 1)
			{
				holder.label.setVisibility(View.GONE);
				if (position == borderSelected)
				{
					holder.image.setBackgroundResource(R.drawable.sp_current);
				}
				else
				{
					holder.image.setBackgroundDrawable(null);
				}

				// Border icons are decoded once per position and reused until clearCache recycles
				// them.
				if (caches.get(position) == null)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(
							context.getResources(), borderLogos[position]);
					caches.put(position, bitmap);
					holder.image.setImageBitmap(bitmap);
				}
				else
				{
					holder.image.setImageBitmap(caches.get(position));
				}
			}
			return convertView;
		}

		@Override
		public int getCount()
		{
			return showCount;
		}

		@Override
		public Object getItem(int position)
		{
			// No item objects or ids are exposed, so callers identify entries by position.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		class ViewHolder
		{
			ImageView image;
			TextView label;
		}
	};
}
