/*
 * Handles clicks on photo list rows and on the "more" menu dialog that it builds for a photo.
 * onClick dispatches on the view ID. Row views carry their data in keyed tags (photoTag, userTag,
 * viewTag, indexTag), while views inside the menu dialog carry a Photo or an image path in their
 * plain tag. The dialog field holds the open menu: menu actions close it first, and goToRepostSrc
 * ignores clicks while it is showing. Support, unsupport, delete, repost-level and download
 * actions run background tasks with HttpParams, adding the current user id only when PXSystem.user
 * is set.
 */
package com.telsaren.entity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.entity.photo.ParentPhoto;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.DeleteMyPhoto;
import com.telsaren.logic.DownloadMZPhotoTask;
import com.telsaren.logic.RepostPcyChangeTask;
import com.telsaren.logic.SupportThePhotoTask;
import com.telsaren.logic.UnSupportTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.MZPhotoDetail;
import com.telsaren.ui.PXCommentsList;
import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.PlayGIFView;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.ReportPhoto;
import com.telsaren.ui.RepostPhoto;
import com.telsaren.ui.SupportUsers;

public class PhotoListClickListener implements View.OnClickListener{

	private Activity activity;
	private Dialog dialog;
	private Handler handler;
	
	private TextViewLinkUtil util;
	private Drawable isSupportedDrawable;
	private Drawable notSupportDrawable;
	private AlertDialog.Builder repostSettingDialog;
	
	/**
	 * Climbs the getParent chain so that activities and dialogs start from the outermost activity,
	 * while the link helper and drawables still use the activity that was passed in.
	 */
	public PhotoListClickListener(Activity activity) {
		this.activity=activity;
		while(this.activity.getParent()!=null){
			this.activity=this.activity.getParent();
		}
		this.util=new TextViewLinkUtil(activity);
		isSupportedDrawable=activity.getResources().getDrawable(R.drawable.support_btn_icon_ed);
		notSupportDrawable=activity.getResources().getDrawable(R.drawable.support_btn_drawable);
	}
	@Override
	public void onClick(View v) {
		// The head, name and repost-name views all open the user page, so each must carry an
		// S_User under R.id.userTag.
		if(v.getId() == R.id.head||v.getId()==R.id.name||v.getId() == R.id.repost_name){
			goToUser(v);
		}else if(v.getId()==R.id.support_btn){
			supportPhoto(v);
		}else if(v.getId()==R.id.comment_btn){
			commentPhoto(v);
		}else if(v.getId()==R.id.more_btn){
			openMoreDialog(v);
		}else if(v.getId()==R.id.save){
			savePhoto(v);
		}else if(v.getId()==R.id.cancel){
			closeDialog();
		}else if(v.getId()==R.id.other){
			clickOtherBtn(v);
		}else if(v.getId()==R.id.comment_manager){
			goToCommentManager(v);
		}else if(v.getId()==R.id.repost_bar||v.getId()==R.id.repost_image){
			goToRepostSrc(v);
		}else if(v.getId()==R.id.repost_btn){
			goToRepost(v);
		}else if(v.getId()==R.id.repostSetting){
			goToRepostSettings(v);
		}else if(v.getId()==R.id.playBtn){
			goToPlayGif(v);
		}else if(v.getId()==R.id.comment_list){
			goToCommentList(v);
		}
	}
	private void goToPlayGif(View v){
		Intent intent=new Intent(activity, PlayGIFView.class);
		Photo photo=(Photo) v.getTag(R.id.photoTag);
		intent.putExtra("photo", photo);
		activity.startActivity(intent);
	}
	private void goToRepostSettings(View v){
		closeDialog();
		// Menu views store the Photo as their plain tag, not under R.id.photoTag; createMoreDialog
		// sets it that way.
		final Photo photo=(Photo) v.getTag();
		openRepostSettingDialog(photo);
	}
	private void goToRepost(View v){
		Photo photo=(Photo) v.getTag(R.id.photoTag);
		Intent intent=new Intent(activity,RepostPhoto.class);
		intent.putExtra("photoId", photo.getPhotoId());
		activity.startActivity(intent);
	}
	private void goToRepostSrc(View v){
		// A row tap that arrives while the menu dialog is open is dropped, so it cannot start the
		// source photo's detail page behind the menu.
		if(dialog!=null&&dialog.isShowing()){
			return;
		}
		ParentPhoto p=(ParentPhoto) v.getTag(R.id.photoTag);
		Intent intent=new Intent(activity,MZPhotoDetail.class);
		intent.putExtra("photoId",p.getId());
		activity.startActivity(intent);
	}
	private void goToCommentManager(View v){
		closeDialog();
		final Photo photo=(Photo) v.getTag();
		Intent intent=new Intent(activity,PXCommentsList.class);
		intent.putExtra("photoId", photo.getPhotoId());
		intent.putExtra("modify", true);
		intent.putExtra("self", true);
		intent.putExtra("isBlack", photo.isPhotoBlack());
		activity.startActivity(intent);
	}
	private void goToCommentList(View v){
		closeDialog();
		Photo photo=(Photo) v.getTag();
		Intent intent=new Intent(activity,PXCommentsList.class);
		intent.putExtra("photoId", photo.getPhotoId());
		// The self flag is true only when the photo owner's id equals the current user's id; it
		// throws if PXSystem.user is null.
		intent.putExtra("self", photo.getUser().getId().equals(PXSystem.user.getUserId()));
		intent.putExtra("isBlack", photo.isPhotoBlack());
		activity.startActivity(intent);
	}
	private void savePhoto(View v){
		closeDialog();
		// The save view's tag is the photo's source image path, set in createMoreDialog.
		final String url=v.getTag().toString();
		downloadDialog(url);
	}
	private void clickOtherBtn(View v){
		closeDialog();
		final Photo photo=(Photo) v.getTag();
		// The owner gets a delete confirmation; anyone else goes to the report screen. This
		// mirrors the button label chosen in createMoreDialog.
		if(photo.getUser().getId().equals(PXSystem.user.getUserId())){
			deleteAskDialog(photo);
		}else{
			Intent intent=new Intent(activity,ReportPhoto.class);
			intent.putExtra("photoId", photo.getPhotoId());
			activity.startActivity(intent);
		}
	}
	private void openMoreDialog(View v){
		Photo photo=(Photo)v.getTag(R.id.photoTag);
		if(photo!=null){
			createMoreDialog(photo);
		}
	}
	private void commentPhoto(View v){
		Photo photo=(Photo)v.getTag(R.id.photoTag);
		// The row index arrives as a tag and is parsed from its string form; a missing tag makes
		// toString throw before the photo null check runs.
		int index=Integer.parseInt(v.getTag(R.id.indexTag).toString());
		if(photo!=null){
			goToPublishComment(photo,index);
		}
	}
	public void goToPublishComment(Photo photo,int index){
		Intent intent=new Intent(activity,PublishComment.class);
		intent.putExtra("photoId",photo.getPhotoId());
		intent.putExtra("position", index);
		// Request code 1 plus the position extra let the hosting activity know which row to
		// refresh when the comment screen returns.
		activity.startActivityForResult(intent, 1);
	}
	private void supportPhoto(View v){
		TextView b=((TextView) v);
		Photo photo=(Photo) b.getTag(R.id.photoTag);
		if(photo!=null){
			// The UI is updated at once and the request is sent afterwards, with no rollback if it
			// fails. Example: 3 supports becomes 4, the count view shows the supportCount text
			// formatted with 4 as a link to SupportUsers, and the icon switches to the supported
			// drawable.
			if (!photo.isSupport()) {
				photo.setSupport(true);
				photo.setSupport(photo.getSupport()+1);
				TextView countView=(TextView)b.getTag(R.id.viewTag);
				String label=b.getResources().getString(R.string.supportCount);
				util.setText(countView);
				Intent i=new Intent(activity,SupportUsers.class);
				i.putExtra("photoId", photo.getPhotoId());
				util.addSpan(i, String.format(label,photo.getSupport()));
				util.reflesh();
				b.setCompoundDrawablesWithIntrinsicBounds(isSupportedDrawable, null, null, null);
				SupportThePhotoTask task=new SupportThePhotoTask();
				HttpParams params=new HttpParams();
				if (PXSystem.user != null) {
					params.addParam("userId",PXSystem.user.getUserId());
				}
				params.addParam("photoId",photo.getPhotoId());
				task.execute(params);
			}else{
				photo.setSupport(false);
				photo.setSupport(photo.getSupport()-1);
				TextView countView=(TextView)b.getTag(R.id.viewTag);
				String label=b.getResources().getString(R.string.supportCount);
				// After unsupporting, a count still above zero stays a link to SupportUsers; at 0
				// it becomes plain text, so there is no link to an empty list.
				if(photo.getSupport()>0){
					util.setText(countView);
					Intent i=new Intent(activity,SupportUsers.class);
					i.putExtra("photoId", photo.getPhotoId());
					util.addSpan(i, String.format(label,photo.getSupport()));
					util.reflesh();
				}else{
					countView.setText(String.format(label, photo.getSupport()));
				}
				b.setCompoundDrawablesWithIntrinsicBounds(notSupportDrawable, null, null, null);
				UnSupportTask task=new UnSupportTask();
				HttpParams params=new HttpParams();
				if (PXSystem.user != null) {
					params.addParam("userId",PXSystem.user.getUserId());
				}
				params.addParam("photoId",photo.getPhotoId());
				task.execute(params);
			}
		}
	}
	
	private void goToUser(View v) {
		S_User user = (S_User) v.getTag(R.id.userTag);
		if (user != null) {
			Intent intent = new Intent(activity, PXUserDiary.class);
			intent.putExtra("userId", user.getId());
			activity.startActivity(intent);
		}
	}
	private void deletePhotoTask(Photo photo){
		Toast.makeText(activity,
				R.string.delete_pic_ing, Toast.LENGTH_LONG).show();
		DeleteMyPhoto task=new DeleteMyPhoto();
		// The task gets whatever handler setHandler last stored, or null if it was never called.
		task.setHandler(handler);
		task.setPhotoId(photo.getPhotoId());
		HttpParams params=new HttpParams();
		params.addParam("photoId",photo.getPhotoId());
		if (PXSystem.user != null) {
			params.addParam("userId",PXSystem.user.getUserId());
		}
		task.execute(params);
	}
	private void deleteAskDialog(final Photo photo){
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(activity.getResources().getString(R.string.askdeletephoto));
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePhotoTask(photo);
			}
		});
		// show builds and displays its own dialog, so the AlertDialog made by create here is never
		// used.
		builder.create();
		builder.show();
	}
	//下载图片
	private void download(String url,ProgressDialog dialog){
		DownloadMZPhotoTask task=new DownloadMZPhotoTask(dialog);
		String[] params={url};
		task.execute(params);
	}
	//显示下载图库对话框
	private void downloadDialog(String url){
		ProgressDialog dialog=new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.downloadimageing));
		dialog.setCancelable(true);
		dialog.show();
		download(url, dialog);
	}
	
	/*****菜单*********/
	//关闭对话框
	private void closeDialog(){
		// The field is set to null so that the isShowing check in goToRepostSrc and later menu
		// actions see no open menu.
		if(dialog!=null){
			dialog.dismiss();
			dialog.cancel();
			dialog=null;
		}
	}
	//创建弹出的菜单对话框
	private void createMoreDialog(final Photo photo){
		// Each call builds a new menu and replaces the field. Each view's visibility and tag are
		// set below from the photo and the current user, and each visible view routes back through
		// onClick.
		dialog=new Dialog(activity,R.style.no_title_dialog);
		dialog.setContentView(R.layout.more_function_dialog);
		
		View view_comment_list=dialog.findViewById(R.id.comment_list);
		// The comment list entry appears only when the photo has at least one comment.
		if(photo.getComment()>0){
			view_comment_list.setTag(photo);
			view_comment_list.setVisibility(View.VISIBLE);
			view_comment_list.setOnClickListener(this);
		}else{
			view_comment_list.setVisibility(View.GONE);
		}
		
		View view_cancel=dialog.findViewById(R.id.cancel);
		view_cancel.setTag("cancel");
		view_cancel.setOnClickListener(this);
		
		View view_comment=dialog.findViewById(R.id.comment_manager);
		View view_repostStting=dialog.findViewById(R.id.repostSetting);
		activity.registerForContextMenu(view_repostStting);
		// Comment management and repost settings are owner-only, and repost settings are hidden
		// for photos that are themselves reposts.
		if(PXSystem.user.isSelf(photo.getUser().getId())){
			if(photo.getComment()>0){
				view_comment.setVisibility(View.VISIBLE);
				view_comment.setTag(photo);
				view_comment.setOnClickListener(this);
			}else{
				view_comment.setVisibility(View.GONE);
			}
			if(!photo.isFromRepost()){
				view_repostStting.setVisibility(View.VISIBLE);
				view_repostStting.setTag(photo);
				view_repostStting.setOnClickListener(this);
			}else{
				view_repostStting.setVisibility(View.GONE);
			}
		}else{
			view_comment.setVisibility(View.GONE);
			view_repostStting.setVisibility(View.GONE);
		}
		
		Button btn_other=(Button) dialog.findViewById(R.id.other);
		btn_other.setTag(photo);
		if(photo.getUser().getId().equals(PXSystem.user.getUserId())){
			btn_other.setText(R.string.delete);
		}else{
			btn_other.setText(R.string.warning);
			//黑图不能举报
			if(photo.isPhotoBlack()){
				btn_other.setVisibility(View.GONE);
			}
		}
		btn_other.setOnClickListener(this);
		
		View view_save=dialog.findViewById(R.id.save);
		// Saving needs the user to own the photo or the photo to allow reposting, and it is never
		// offered for GIFs or black photos.
		if((PXSystem.user.isSelf(photo.getUser().getId())||photo.isCanRepost())&&!photo.isGif()){
			if(photo.isPhotoBlack()){
				view_save.setVisibility(View.GONE);
			}else{
				view_save.setVisibility(View.VISIBLE);
				view_save.setTag(photo.getSrcimgpath());
				view_save.setOnClickListener(this);
			}
		}else{
			view_save.setVisibility(View.GONE);
		}
		// A black photo with no comments gets no dialog shown unless the current user owns it,
		// though the field still holds the dialog that was built.
		if(!photo.isPhotoBlack()||photo.getComment()>0||photo.getUser().getId().equals(PXSystem.user.getUserId())){
			dialog.show();
		}
	}
	
	//点击转发修改图片转发状态
	private void openRepostSettingDialog(final Photo photo) {
		// The builder is created once with its title and then reused; each call replaces its items
		// and listener with ones bound to the current photo.
		if (repostSettingDialog == null) {
			repostSettingDialog = new AlertDialog.Builder(activity);
			repostSettingDialog.setTitle(R.string.repost_set_title);
		}
		// The preselected row comes from the photo's current repost level index.
		repostSettingDialog.setSingleChoiceItems(R.array.repost_pcy_setting, photo.getMyRepostLvIndex(),
				new DialogInterface.OnClickListener() {
					private Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The photo's level changes only when the task messages this handler,
							// so the local model follows the request's completion rather than the
							// tap.
							photo.setMyRepostLv(lv);
						}
					};

					int lv;

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 选项序号换算为转发级别
						lv = 1 - which;
						HttpParams params = new HttpParams();
						if (PXSystem.user != null) {
							params.addParam("userId",PXSystem.user.getUserId());
						}
						params.addParam("photoId",photo.getPhotoId());
						params.addParam("repostLv",lv);
						RepostPcyChangeTask task = new RepostPcyChangeTask(activity);
						task.setHandler(handler);
						task.execute(params);
						dialog.dismiss();
						dialog.cancel();
					}
				});
		repostSettingDialog.create().show();
	}

	/**
	 * Must be called before a delete is confirmed for the delete task to report back.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
