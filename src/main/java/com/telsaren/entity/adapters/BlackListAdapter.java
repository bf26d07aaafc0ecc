/*
 * Fills the blacklist ListView rows from a list of UserDiaryInfo, loading each avatar
 * asynchronously and opening the user's diary when the avatar or name is tapped. Tapping a row's
 * checkbox shows a confirmation dialog; on OK, submitBlack starts an AddBlackTask that reports
 * back through handler, and handleMessage finds the user by id and removes that row. Async avatars
 * reach their ImageView only after setList, because the callback looks the view up by tag in that
 * list. clear sets the image loader to null, so getView must not run after it.
 */
package com.telsaren.entity.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.userz.UserDiaryInfo;
import com.telsaren.logic.AddBlackTask;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 黑名单用户列表适配器
 */
public class BlackListAdapter extends BaseAdapter implements View.OnClickListener {

	//操作文本
	private final String msgLabel = "粉丝:%d　照片:%d";
	/**
	 * Rendered with Html.fromHtml in askToUnBlack, so the user's name shows in red.
	 */
	private final String cancelBlackLabel = "确定将<font color='red'>%s</font>移出黑名单吗？";
	private final String cancelBlackSuc = "成功将%s移出黑名单";
	
	//上下文环境 布局
	private Context context;
	private LayoutInflater mInflater;
	
	//图片加载工具
	private AsyncImageFromHttpLoader imageLoader;

	//数据容器
	private ArrayList<UserDiaryInfo> users;
	//用户缓存
	private HashMap<String, UserDiaryInfo> userCaches;
	//列表引用
	private ListView list;
	
	/**
	 * users stays null until setUsers, so getCount returns 0 and getItem returns null before then.
	 */
	public BlackListAdapter(Context context){
		this.context = context;
		mInflater = LayoutInflater.from(context); 
		imageLoader = new AsyncImageFromHttpLoader();
		userCaches = new HashMap<String, UserDiaryInfo>();
	}
	@Override
	public int getCount() {
		return users==null?0:users.size();
	}

	@Override
	public Object getItem(int position) {
		return users==null?null:users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not a user id, so ids shift when a row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled: the holder is built and wired once per inflated view, then taken
		// back from the view's tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.fans_list_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.image.setOnClickListener(this);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.account = (TextView)convertView.findViewById(R.id.account);
			holder.stateBtn = (CheckBox)convertView.findViewById(R.id.stateBtn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// users is non-null here because getView is only asked for rows counted by getCount.
		UserDiaryInfo user = users.get(position);
		if(user!=null){
			//用户缓存
			if(!userCaches.containsKey(user.getSimgpath())){
				// Keeps the first user seen for each avatar path; a later user with the same path
				// does not replace it.
				userCaches.put(user.getSimgpath(), user);
			}
			//用户头像
			holder.image.setTag(user.getSimgpath());
			holder.image.setTag(R.id.userTag, user);
			holder.image.setOnClickListener(this);
			// A non-null return is shown at once; otherwise the callback fills the view later if
			// it can still find it.
			Bitmap drawable = imageLoader.loadDrawable(user.getSimgpath(), 
					new AsyncImageFromHttpLoader.ImageCallback() {				
						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
							// Without setList the loaded bitmap is dropped and the row keeps its
							// current image.
							if(list!=null){
								ImageView imageView = (ImageView)list.findViewWithTag(imageUrl);
								if (imageView != null) {
						               imageView.setImageBitmap(imageDrawable);
						           }
							}
						}
					});
			if(drawable!=null){
				holder.image.setImageBitmap(drawable);
			}
			//显示名
			holder.name.setTag(user.getSimgpath());
			// The keyed userTag is what onClick reads to open the diary.
			holder.name.setTag(R.id.userTag, user);
			holder.name.setText(user.getName());
			holder.name.setOnClickListener(this);
			//统计信息
			holder.account.setText(String.format(msgLabel,user.getFans(),user.getPhoto()));
			//移除按钮
			holder.stateBtn.setChecked(false);
			holder.stateBtn.setText(R.string.cancelBlack);
			// The user object itself is the untagged value, which onClick reads back with
			// getTag().
			holder.stateBtn.setTag(user); 
			holder.stateBtn.setOnClickListener(this);
		}
		return convertView;
	}
	
	/**
	 * 设置数据
	 * @param diaries
	 */
	public void setUsers(ArrayList<UserDiaryInfo> diaries){
		// The list is kept by reference, so removals in handleMessage also change the caller's
		// list.
		users = diaries;
		notifyDataSetChanged();
	}
	
	/**
	 * 前往用户日记
	 * @param user
	 */
	private void goToUserDiary(UserDiaryInfo user){
		Intent intent = new Intent(context, PXUserDiary.class);
		intent.putExtra("userId", user.getUserId());
		context.startActivity(intent);
	}
	
	/**
	 * 移除问题对话框
	 * @param userId
	 * @param name
	 * @param position
	 */
	private void askToUnBlack(final String userId,String name,final int position){
		// The request is sent only from the OK button; Cancel just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(Html.fromHtml(String.format(cancelBlackLabel, name)));
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitBlack(position,userId);
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 移除黑名单
	 * @param postition
	 * @param userId
	 */
	private void submitBlack(final int postition,String userId){
		AddBlackTask task = new AddBlackTask();
		task.setKind(1);
		task.setHandler(handler);
		// The user id goes out as the task's obj and comes back in msg.obj, where
		// handleMessage looks up the user's current row.
		task.setObj(userId);
		HttpParams params = new HttpParams();
		// myId is added only when a user is logged in; otherwise only targetId is sent.
		if(PXSystem.user!=null){
			params.addParam("myId", PXSystem.user.getUserId());
		}
		params.addParam("targetId", userId);
		task.setParams(params);
		task.start();
	}
	
	//处理器
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				boolean suc = msg.getData().getBoolean("suc");
				// The row is found again by id rather than by a saved position, so a list that
				// changed while the request ran still loses the right row; -1 means the user is
				// gone and nothing is removed.
				int position = indexOfUser(msg.obj.toString());
				if(suc && position>=0){
					SystemWarn.toastWarn(context,String.format(cancelBlackSuc,users.get(position).getName()));
					users.remove(position);
					notifyDataSetChanged();
				}
				break;
			}
		}
	};

	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.name||v.getId()==R.id.image){
			UserDiaryInfo user = (UserDiaryInfo)v.getTag(R.id.userTag);
			if(user!=null){
				goToUserDiary(user);
			}
		}else if(v.getId()==R.id.stateBtn){
			((CheckBox)v).setChecked(false);
			UserDiaryInfo user = (UserDiaryInfo)v.getTag();
			// indexOf compares with UserDiaryInfo.equals.
			askToUnBlack(user.getUserId(),user.getName(),users.indexOf(user));
		}
	}
	
	/**
	 * Linear scan returning the first matching index, skipping null entries; returns -1 when users
	 * or userId is null or no id matches. For ids [a, b, c], "b" gives 1.
	 */
	private int indexOfUser(String userId){
		if(users!=null && userId!=null){
			for(int i=0;i<users.size();i++){
				UserDiaryInfo u = users.get(i);
				if(u!=null && userId.equals(u.getUserId())){
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 清理内存
	 */
	public void clear(){
		imageLoader.clear();
		imageLoader = null;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(ListView list) {
		this.list = list;
	}
	
	
	class ViewHolder{
		public ImageView image;
		public TextView name;
		public TextView account;
		public CheckBox stateBtn;
	}
}
