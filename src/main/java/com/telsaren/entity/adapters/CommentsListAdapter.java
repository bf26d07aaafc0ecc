/*
 * Shows a photo's comments: avatar, author name linked to the author's diary with an optional "回复"
 * and reply target, time and content. Reply and delete buttons carry a Bundle tag whose "tag" key
 * onClick uses to choose the action. Reply starts PublishComment for a result; delete stores the
 * comment id in currentComment and opens a dialog whose OK button runs the listener set with
 * setDialogClickListener, which can read getCurrentComment. photoId, modify, self and isBlack are
 * read in getView, so they should be set before rows are drawn. Long-pressing the content copies
 * its text to PXSystem.clip.
 */
package com.telsaren.entity.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.Comment;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PublishComment;

import java.util.ArrayList;

/**
 * 照片评论列表适配器
 */
public class CommentsListAdapter extends BaseAdapter implements View.OnClickListener,View.OnLongClickListener {
	
	//@字符串
	private String atLabel = "回复";
	
	//布局
	private Activity context;
	private LayoutInflater mInflater;
	
	//图片加载工具
	private AsyncImageFromHttpLoader imageLoader;

	//评论列表
	private ArrayList<Comment> comments;
	/**
	 * Each TextView is filled by setText, then addSpan for each piece, then reflesh; the same util
	 * serves name and content, so one view's calls must finish before the next setText.
	 */
	private TextViewLinkUtil util;
	
	//是否是自拍的照片
	private boolean self;
	//是否可以修改评论
	private boolean modify;
	/**
	 * Copied into every reply button's tag and passed on to PublishComment.
	 */
	private String photoId;
	private ListView list;
	/**
	 * When true, every reply button is hidden.
	 */
	private boolean isBlack;
	
	//当前的评论ID
	private String currentComment;
	//对话框监听
	private DialogInterface.OnClickListener dialogClickListener;
	
	/**
	 * An Activity is required because replies use startActivityForResult; comments starts empty so
	 * getCount works before setComments.
	 */
	public CommentsListAdapter(Activity context){
		this.context = context;
		mInflater = LayoutInflater.from(context);
		comments = new ArrayList<Comment>();
		util = new TextViewLinkUtil(context);
		imageLoader = new AsyncImageFromHttpLoader();
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the comment id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = comments.get(position);
		if(comment!=null){
			ViewHolder holder;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comments_list_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.image.setOnClickListener(this);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.create = (TextView) convertView.findViewById(R.id.create);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.reply_btn = (ImageView)convertView.findViewById(R.id.reply_btn);
				holder.reply_btn.setOnClickListener(this);
				holder.detele_btn = (Button)convertView.findViewById(R.id.delete_btn);
				holder.detele_btn.setOnClickListener(this);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The path tag lets the async callback find this view, and the placeholder avoids
			// showing a recycled row's previous avatar.
			holder.image.setTag(comment.getUser().getSimgpath());
			holder.image.setImageResource(R.drawable.head);
			getImage(holder.image,comment.getUser().getSimgpath());
			
			//判断是够具备删除权限
			if(deleteAble(comment)){
				holder.detele_btn.setVisibility(View.VISIBLE);
				Bundle tags = new Bundle();
				tags.putString("tag", "delete");
				tags.putString("commentId", comment.getId());
				holder.detele_btn.setTag(tags);
			}else{
				holder.detele_btn.setVisibility(View.GONE);
			}
			
			//评论作者
			util.setText(holder.name);
			// The author span carries an Intent to that author's diary.
			Intent intent = new Intent(context, PXUserDiary.class);
			intent.putExtra("userId", comment.getUser().getId());
			util.addSpan(intent,comment.getUser().getName());
			
			//被回复的人
			if(comment.getReplyUser()!=null&&comment.getReplyUser().getName()!=null){
				util.addSpan(atLabel);
			
				Intent intent2 = new Intent(context, PXUserDiary.class);
				intent2.putExtra("userId", comment.getReplyUser().getId());
				util.addSpan(intent2,comment.getReplyUser().getName());
			}
			util.reflesh();
			
			//评论时间
			holder.create.setText(comment.getCreate());
			
			//评论内容
			util.setText(holder.content);
			util.addSpan(comment.getContent());
			util.reflesh();
			holder.content.setOnLongClickListener(this);
			
			//添加回复按钮数据
			Bundle tags = new Bundle();
			tags.putString("tag", "reply");
			tags.putString("photoId", photoId);
			tags.putString("replyUserId", comment.getUser().getId());
			tags.putString("userName", comment.getUser().getName());
			tags.putInt("position", position);
			holder.reply_btn.setTag(tags);
			// With nobody logged in userId stays empty, so only isBlack, or an empty author id,
			// hides the button.
			String userId = "";
			if(PXSystem.user!=null){
				userId = PXSystem.user.getUserId();
			}
			if(comment.getUser().getId().equals(userId)||isBlack){
				holder.reply_btn.setVisibility(View.GONE);
			}else{
				holder.reply_btn.setVisibility(View.VISIBLE);
			}
			
			//用户ID
			holder.image.setTag(R.id.userTag, comment.getUser().getId());
		}
		return convertView;
	}
	
	/**
	 * 判断是否具备删除权限
	 * 1.自拍标签
	 * 2.作者是登录用户
	 * @param comment
	 * @return
	 */
	private boolean deleteAble(Comment comment){
		// modify is required, then either self or the author being the logged-in user. If modify
		// is true and self false, PXSystem.user must be non-null. Example: modify true, self
		// false, author "u1", user "u1" gives true.
		return modify&&(self||comment.getUser().getId().equals(PXSystem.user.getUserId()));
	}
	
	/**
	 * 获取图片
	 * @param image
	 * @param path
	 */
	private void getImage(ImageView image , String path){
		// A null path leaves the placeholder in place.
		if(path!=null){
			Bitmap drawable = imageLoader.loadDrawable(path,
					new AsyncImageFromHttpLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
							if(list!=null){
								ImageView imageView = (ImageView) list.findViewWithTag(imageUrl);
								if (imageView != null) {
									imageView.setImageBitmap(imageDrawable);
								}
							}
						}
					});
			if (drawable != null) {
				image.setImageBitmap(drawable);
			}
		}
	}
	
	//列表数据
	class ViewHolder{
		ImageView image;
		TextView name;
		TextView create;
		TextView content;
		ImageView reply_btn;
		Button detele_btn;
	}
	
	/**
	 * 设置评论
	 * @param comments
	 */
	public void setComments(ArrayList<Comment> comments){
		// Kept by reference; it must be non-null, since getCount calls size().
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Only the reply and delete buttons carry a Bundle; the avatar's plain tag is a path
		// String, so it falls to the else branch.
		if(v.getTag()!=null&&v.getTag() instanceof Bundle){
			Bundle tags = (Bundle)v.getTag();
			String tag = tags.getString("tag");
			
			//回复
			if(tag.equals("reply")){
				Intent intent = new Intent(context, PublishComment.class);
				intent.putExtra("photoId", tags.getString("photoId"));
				intent.putExtra("replyUserId", tags.getString("replyUserId"));
				intent.putExtra("position", tags.getInt("position"));
				intent.putExtra("userName", tags.getString("userName"));
				// Request code 1; the Activity handles the result.
				context.startActivityForResult(intent, 1);
			}else if(tag.equals("delete")){
				deleteAskDialog(tags);
			}
		}else{
			if(v.getId()==R.id.image){
				// The userTag set in getView must be non-null for toString.
				String userId = v.getTag(R.id.userTag).toString();
				Intent intent = new Intent(context, PXUserDiary.class);
				intent.putExtra("userId", userId);
				context.startActivity(intent);
			}
		}
	}
	
	
	/**
	 * 关闭工具
	 */
	public void clear(){
		// Both tools are set to null, so getView must not run after clear.
		imageLoader.clear();
		imageLoader = null;
		
		util.close();
		util = null;
	}

	/**
	 * @param photoId the photoId to set
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	/**
	 * @return the modify
	 */
	public boolean isModify() {
		return modify;
	}

	/**
	 * @param modify the modify to set
	 */
	public void setModify(boolean modify) {
		this.modify = modify;
	}

	/**
	 * @return the self
	 */
	public boolean isSelf() {
		return self;
	}

	/**
	 * @param self the self to set
	 */
	public void setSelf(boolean self) {
		this.self = self;
	}

	/**
	 * 弹出删除对话框
	 * @param tags
	 */
	private void deleteAskDialog(Bundle tags){
		
		// Stored before the dialog opens so the OK listener can read it through getCurrentComment.
		currentComment = tags.getString("commentId");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(context.getResources().getString(R.string.ask_delete_comment));
		builder.setNegativeButton(R.string.cancel_label, null);
		// With no listener set, OK only dismisses the dialog.
		builder.setPositiveButton(R.string.ok_label, dialogClickListener);
		builder.create();
		builder.show();
	}

	@Override
	public boolean onLongClick(View v) {
		// Text is copied only when a clipboard is available; returning false leaves the long click
		// unconsumed.
		if(PXSystem.clip!=null){
			TextView text = (TextView)v;
			PXSystem.clip.setText(text.getText());
			Toast.makeText(context,R.string.copyed, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * @return the isBlack
	 */
	public boolean isBlack() {
		return isBlack;
	}

	/**
	 * @param isBlack the isBlack to set
	 */
	public void setBlack(boolean isBlack) {
		this.isBlack = isBlack;
	}

	/**
	 * @param dialogClickListener the dialogClickListener to set
	 */
	public void setDialogClickListener(DialogInterface.OnClickListener dialogClickListener) {
		this.dialogClickListener = dialogClickListener;
	}


	/**
	 * @return the currentComment
	 */
	public String getCurrentComment() {
		return currentComment;
	}

	/**
	 * @param list the list to set
	 */
	public void setList(ListView list) {
		this.list = list;
	}

}
