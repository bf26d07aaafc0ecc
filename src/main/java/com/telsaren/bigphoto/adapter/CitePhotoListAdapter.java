/*
 * Binds a list of Photo objects into recycled rows of a photo feed. Each row shows the poster,
 * image, location link, tags, counters, a few comments and action buttons, or a repost bar for
 * photos taken from another post. getView inflates a row once and caches its children in a
 * ViewHolder, then setPhotoView fills the shared fields and picks the normal or repost layout.
 * Images load through AsyncImageFromHttpLoader and are matched back to rows by URL tags. Touches
 * on the photo go through a GestureDetector so a double tap opens the full image, and long presses
 * on text copy it to the clipboard.
 */
package com.telsaren.bigphoto.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXAddressBigPhotoList;
import com.telsaren.bigphoto.ui.PXTagsBigPhotoList;
import com.telsaren.entity.Comment;
import com.telsaren.entity.PhotoListClickListener;
import com.telsaren.entity.photo.Photo;
import com.telsaren.entity.userz.S_User;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.logic.utils.TextViewLinkUtil;
import com.telsaren.ui.PXCommentsList;
import com.telsaren.ui.PublishComment;
import com.telsaren.ui.SupportUsers;
import com.telsaren.ui.WatchImage;
import com.telsaren.view.OnPhotoScrollListener;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class CitePhotoListAdapter extends BaseAdapter implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener,View.OnTouchListener,View.OnLongClickListener{
	private LayoutInflater mInflater;
	private String commentCountLabel;
	private String repostCountLabel;
	private String supportCountLabel;
	/**
	 * didBorder, normalW and repostW are pixel widths set once in the constructor: a normal photo
	 * spans the screen width less 10dp, a reposted one the screen width less 30dp.
	 */
	private int didBorder;
	private int repostW;
	private int normalW;
	private ArrayList<Photo> photos;
	private PhotoListClickListener clickListener;
	private String replyLabel;
	private AsyncImageFromHttpLoader imageLoader;
	private MZActivity context;
	private Drawable notSupportedDrawable;
	private Drawable isSupportedDrawable;
	private Drawable disableSupportDrawable;
	/**
	 * Drives double-tap detection for the photo views; onTouch feeds it each event.
	 */
	private GestureDetector mGesture;
	/**
	 * When set, async image results go to whichever row currently carries the image URL as its
	 * tag, not to the view that asked.
	 */
	private ListView list;
	private TextViewLinkUtil util;
	private OnPhotoScrollListener scrollListener;
	/**
	 * Gates every image request made while binding; clear turns it off and setPhotos turns it back
	 * on.
	 */
	private boolean imageAble=true;
	/**
	 * Placeholder decoded on the first normal-photo bind and reused for all rows.
	 */
	private Bitmap loadingImg;
	/**
	 * The view last touched, kept so onDoubleTap can read which photo was tapped.
	 */
	private View touchView;
	public CitePhotoListAdapter(MZActivity context){
		this.context=context;
		mInflater=LayoutInflater.from(context);
		util=new TextViewLinkUtil(context);
		imageLoader=new AsyncImageFromHttpLoader();
		Resources res = context.getResources();
		commentCountLabel = res.getString(R.string.commentCount);
		supportCountLabel=res.getString(R.string.supportCount);
		repostCountLabel=res.getString(R.string.repostCount);
		replyLabel=res.getString(R.string.listItemReplyLabel);
		didBorder=PXUtil.dp2px(10f);
		normalW=PXSystem.screenWidth-didBorder;
		repostW=PXSystem.screenWidth-PXUtil.dp2px(30f);
		isSupportedDrawable=context.getResources().getDrawable(R.drawable.support_btn_icon_ed);
		notSupportedDrawable=context.getResources().getDrawable(R.drawable.support_btn_icon);
		disableSupportDrawable = context.getResources().getDrawable(R.drawable.btn_icon_off);
		mGesture=new GestureDetector(this);
		mGesture.setOnDoubleTapListener(this);
	}
	@Override
	public int getCount() {
		return photos==null?0:photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos==null?null:photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means a new row, so it is inflated and its children cached; otherwise
		// the ViewHolder stored as the view's tag is reused.
		if(convertView==null){
			holder=new ViewHolder();
			convertView=setViewHolder(holder,convertView);
		}else
			holder=(ViewHolder) convertView.getTag();
		Photo vo=photos.get(position);
		// A null entry leaves the recycled row showing whatever it last displayed.
		if(vo!=null){
			setPhotoView(holder,vo);
		}
		return convertView;
	}
	/**
	 * Listeners are attached only here, when a row is inflated, so setClickListener has to be
	 * called before the list first asks for views; rows made earlier keep whatever listener was
	 * set then.
	 */
	private View setViewHolder(ViewHolder holder, View convertView) {
		convertView=mInflater.inflate(R.layout.big_photo_with_repost_item, null);
		holder.userBar=convertView.findViewById(R.id.user_bar);
		holder.head=(ImageView) convertView.findViewById(R.id.head);
		holder.name=(TextView) convertView.findViewById(R.id.name);
		holder.create=(TextView) convertView.findViewById(R.id.create);
		holder.image=(ImageView) convertView.findViewById(R.id.image);
		holder.content=(TextView) convertView.findViewById(R.id.content);
		
		holder.repostBar=convertView.findViewById(R.id.repost_bar);
		holder.repostName=(TextView) convertView.findViewById(R.id.repost_name);
		holder.repostImage=(ImageView) convertView.findViewById(R.id.repost_image);
		holder.repostContent=(TextView) convertView.findViewById(R.id.repost_content);

		holder.locationBar=convertView.findViewById(R.id.location_bar);
		holder.locationContent=(TextView) convertView.findViewById(R.id.location_content);

		holder.tagsBar=convertView.findViewById(R.id.tags_bar);
		holder.tagsContent=(TextView) convertView.findViewById(R.id.tags_content);

		holder.supportCount=(TextView) convertView.findViewById(R.id.support_count);
		holder.commentCount=(TextView) convertView.findViewById(R.id.comment_count);
		holder.repostCount=(TextView) convertView.findViewById(R.id.repost_count);

		holder.commentBar=convertView.findViewById(R.id.comment_bar);
		holder.commentContainer=(LinearLayout) convertView.findViewById(R.id.comment_container);

		holder.supportBtn=(Button) convertView.findViewById(R.id.support_btn);
		holder.supportCount.setLongClickable(true);
		holder.commentCount=(TextView) convertView.findViewById(R.id.comment_count);
		holder.commentCount.setLongClickable(true);
		holder.commentBtn=(Button) convertView.findViewById(R.id.comment_btn);
		holder.repostBtn=(Button) convertView.findViewById(R.id.repost_btn);
		holder.moreBtn=(Button) convertView.findViewById(R.id.more_btn);
		holder.playBtn=convertView.findViewById(R.id.playBtn);
		
		holder.name.setOnClickListener(clickListener);
		holder.head.setOnClickListener(clickListener);
		holder.playBtn.setOnClickListener(clickListener);
		holder.repostBar.setOnClickListener(clickListener);
		holder.repostImage.setOnClickListener(clickListener);
		holder.supportBtn.setOnClickListener(clickListener);
		holder.commentBtn.setOnClickListener(clickListener);
		holder.moreBtn.setOnClickListener(clickListener);
		holder.repostBtn.setOnClickListener(clickListener);
		holder.repostName.setOnClickListener(clickListener);
		holder.image.setOnTouchListener(this);
		holder.repostBar.setOnTouchListener(this);
		holder.content.setOnLongClickListener(this);
		// Only comment TextViews already present in the inflated layout get the copy-on-long-press
		// handler; setCommentList fills exactly these children.
		for(int i=0;i<holder.commentContainer.getChildCount();i++){
			holder.commentContainer.getChildAt(i).setOnLongClickListener(this);
		}
		convertView.setTag(holder);
		return convertView;
	}
	private void setPhotoView(ViewHolder holder, Photo vo) {
		setBasicPhotoValue(holder, vo);
		// Shared fields are filled first; each branch then hides the other branch's views so a
		// recycled row shows no leftovers.
		if(!vo.isFromRepost()){
			setNormalPhotoValue(holder, vo);
		}else{
			setRepostPhotValue(holder, vo);
		}
	}
	private void setNormalPhotoValue(ViewHolder holder, Photo vo) {
		holder.repostBar.setVisibility(View.GONE);
		holder.image.setVisibility(View.VISIBLE);
		// Drops any bitmap left on this view by a repost row it showed before.
		holder.repostImage.setImageBitmap(null);
		if(loadingImg==null)
			loadingImg=BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_img);
		setImageParams(holder.image,holder,vo,normalW);
		holder.playBtn.setVisibility(View.GONE);
		// The photo goes under photoTag for the click and double-tap handlers, while the plain tag
		// holds the image URL that loadImage's callback searches for.
		holder.image.setTag(R.id.photoTag, vo);
		holder.image.setImageBitmap(loadingImg);
		holder.image.setTag(vo.getNimgpath());
		if(imageAble)
			loadImage(holder.image, vo.getNimgpath());
		if(vo.isGif()){
			holder.playBtn.setTag(R.id.photoTag, vo);
			holder.playBtn.setVisibility(View.VISIBLE);
		}else{
			holder.playBtn.setVisibility(View.GONE);
		}
	}
	/**
	 * Asks the loader for path and shows a non-null return at once; otherwise the callback later
	 * looks up the view in the list whose tag equals the URL, so a row recycled for another photo
	 * in the meantime is not overwritten. With no list set, the bitmap goes straight to the
	 * captured view.
	 */
	protected void loadImage(final ImageView image, String path  ) {
		//复用
		Bitmap cache=imageLoader.loadDrawable(path, new AsyncImageFromHttpLoader.ImageCallback() {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
			if(list!=null){
				ImageView imageViewByTag = (ImageView) list.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					imageViewByTag.setImageBitmap(imageDrawable);
				}
			}else{
				image.setImageBitmap(imageDrawable);
			}
		}
		});
		if(cache!=null)
			image.setImageBitmap(cache);
	}
	private void setRepostPhotValue(ViewHolder holder, Photo vo) {
		holder.repostBar.setVisibility(View.VISIBLE);
		holder.image.setVisibility(View.GONE);
		holder.image.setImageBitmap(null);
		holder.playBtn.setVisibility(View.GONE);
		holder.repostImage.setImageResource(R.drawable.loading_img);
		setImageParams(holder.repostImage,holder,vo,repostW);
		// Bar and image carry the parent photo, so clicks and double taps act on the original
		// post, while the image URL still comes from this photo.
		holder.repostBar.setTag(R.id.photoTag, vo.getParentPhoto());
		holder.repostImage.setTag(R.id.photoTag, vo.getParentPhoto());
		holder.repostImage.setTag(vo.getNimgpath());
		if(imageAble)
			loadImage(holder.repostImage, vo.getNimgpath());
		holder.repostName.setText(vo.getParentPhoto().getUser().getName());
		holder.repostName.setTag(R.id.userTag, vo.getParentPhoto().getUser());
		if(vo.getParentPhoto().getName()!=null&&vo.getParentPhoto().getName().length()>0){
			holder.repostContent.setVisibility(View.VISIBLE);
			holder.repostContent.setText(vo.getParentPhoto().getName());
		}else{
			holder.repostContent.setVisibility(View.GONE);
		}
	}
	/**
	 * Fills the fields every row has; each linked text is built by util.setText, then addSpan or
	 * addLabel calls, then reflesh.
	 */
	private void setBasicPhotoValue(ViewHolder holder, Photo vo) {
		S_User user=vo.getUser();
		if(user!=null){
			util.setText(holder.name);
			util.addSpan(user.getName());
			util.reflesh();
			holder.name.setTag(R.id.userTag, user);
			
			holder.head.setTag(user.getSimgpath());
			holder.head.setTag(R.id.userTag, user);
			holder.head.setImageResource(R.drawable.no_photo);
				if(imageAble)
					loadImage(holder.head, user.getSimgpath());
			holder.name.setEnabled(true);
			holder.head.setEnabled(true);
		}else{
			holder.name.setText("");
			holder.name.setTag(R.id.userTag, null);
			holder.name.setEnabled(false);
			holder.head.setTag(null);
			holder.head.setTag(R.id.userTag, null);
			holder.head.setImageResource(R.drawable.no_photo);
			holder.head.setEnabled(false);
		}
		holder.create.setText(PXUtil.createListTime(vo.getCreate()));
		// The location bar shows only for a non-empty address without province; its span opens
		// PXAddressBigPhotoList for that location.
		if(vo.getLocation()!=null&&vo.getLocation().getAddressWithourProvince()!=null&&vo.getLocation().getAddressWithourProvince().length()>0){
			holder.locationBar.setVisibility(View.VISIBLE);
			Intent intent = new Intent(context,PXAddressBigPhotoList.class);
			intent.putExtra("location", vo.getLocation());
			util.setText(holder.locationContent);
			util.addSpan(intent,vo.getLocation().getAddressWithourProvince(),-9136990,true);
			util.reflesh();
		}else{
			holder.locationBar.setVisibility(View.GONE);
		}
		if(vo.getName()!=null&&vo.getName().length()>0){
			holder.content.setVisibility(View.VISIBLE);
			util.setText(holder.content);
			util.addSpan(vo.getName());
			util.reflesh();
		}else{
			holder.content.setVisibility(View.GONE);
		}
		if(vo.getTags()!=null&&vo.getTags().length>0){
			holder.tagsBar.setVisibility(View.VISIBLE);
			util.setText(holder.tagsContent);
			Intent intent;
			// Each tag becomes its own link to PXTagsBigPhotoList, followed by a space.
			for(int i=0;i<vo.getTags().length;i++){
				intent = new Intent(context,PXTagsBigPhotoList.class);
				intent.putExtra("tag", vo.getTags()[i]);
				util.addSpan(intent, vo.getTags()[i]);
				util.addLabel(" ");
			}
			util.reflesh();
		}else{
			holder.tagsBar.setVisibility(View.GONE);
		}
		// A zero comment count shows as plain text; a positive one becomes a link to the comment
		// list, with self true when the logged-in user owns the photo.
		if(vo.getComment()>0){
			util.setText(holder.commentCount);
			Intent intent = new Intent(context,PXCommentsList.class);
			intent.putExtra("photoId", vo.getPhotoId());
			intent.putExtra("self", PXSystem.user!=null&&vo.getUser().getId().equals(PXSystem.user.getUserId()));
			intent.putExtra("isBlack", vo.isPhotoBlack());
			util.addSpan(intent, String.format(commentCountLabel, vo.getComment()),true);
			util.reflesh();
		}else{
			holder.commentCount.setText(String.format(commentCountLabel, vo.getComment()));
		}
		if(vo.getSupport()>0){
			util.setText(holder.supportCount);
			Intent intent = new Intent(context,SupportUsers.class);
			intent.putExtra("photoId", vo.getPhotoId());
			util.addSpan(intent, String.format(supportCountLabel, vo.getSupport()));
			util.reflesh();
		}else{
			holder.supportCount.setText(String.format(supportCountLabel, vo.getSupport()));
		}
		holder.repostCount.setText(String.format(repostCountLabel,vo.getRepost()));
		// The comment preview appears only for a nonzero count and a non-null comment list.
		if(vo.getComment()==0){
			holder.commentBar.setVisibility(View.GONE);
		}else{
			setCommentList(holder, vo);
		}
		// Blacked photos get the disabled icon and lose support and comment actions; repost also
		// needs isCanRepost.
		if(!vo.isPhotoBlack()){
			if (vo.isSupport()) {
				holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(isSupportedDrawable, null, null, null);
			} else {
				holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(notSupportedDrawable, null, null, null);
			}
		}else{
			holder.supportBtn.setCompoundDrawablesWithIntrinsicBounds(disableSupportDrawable, null, null, null);
		}
		holder.supportBtn.setEnabled(vo.isPhotoBlack()?false:true);
		holder.supportBtn.setTag(R.id.photoTag, vo);
		holder.supportBtn.setTag(R.id.viewTag, holder.supportCount);
		holder.commentBtn.setEnabled(vo.isPhotoBlack()?false:true);
		holder.commentBtn.setTag(R.id.photoTag, vo);
		// indexOf returns the first equal entry, which is taken as this row's position.
		holder.commentBtn.setTag(R.id.indexTag, photos.indexOf(vo));
		holder.moreBtn.setTag(R.id.photoTag, vo);
		holder.repostBtn.setTag(R.id.photoTag, vo);
		holder.repostBtn.setEnabled(vo.isCanRepost()&&!vo.isPhotoBlack()?true:false);
	}
	/**
	 * Fills the container's existing TextViews with comments in order and hides the rest, so no
	 * more comments show than the layout has children: with three children and five comments,
	 * comments 0 to 2 show.
	 */
	private void setCommentList(ViewHolder holder, Photo vo) {
		if(vo==null||vo.getComments()==null){
			holder.commentBar.setVisibility(View.GONE);
			return;
		}
		holder.commentBar.setVisibility(View.VISIBLE);
		TextView cmV;
		Intent intent;
		Comment cm;
		for(int i=0;i<holder.commentContainer.getChildCount();i++){
			cmV=(TextView) holder.commentContainer.getChildAt(i);
			if(vo.getComments().size()>i){
				cmV.setVisibility(View.VISIBLE);
				cm=vo.getComments().get(i);
				util.setText(cmV);
				cm.setTextView(util);
				// A reply link is added only for a logged-in viewer, on someone else's comment, on
				// a photo that is not blacked.
				if(PXSystem.user!=null&&!cm.getUser().getId().equals(PXSystem.user.getUserId())&&!vo.isPhotoBlack()){
					util.addLabel(" ");
					intent = addReplyEvent(vo, cm);
					util.addSpan(intent,replyLabel, -9136990, false);
				}
				util.addLabel(" ");
				util.reflesh();
			}else{
				cmV.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Scales the photo to the given width while keeping its aspect ratio: a 600 x 400 photo at 460
	 * px gets zoom 0.7667 and a height of 306 after truncation. Existing params are edited in
	 * place rather than replaced.
	 */
	private void setImageParams(ImageView photo,ViewHolder holder, Photo vo, int screenWidth) {
		float zoom=screenWidth/(float)vo.getWidth();
		int newHeight=(int) (vo.getHeight()*zoom);
		if(photo.getLayoutParams()==null){
			photo.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, newHeight));
		}else{
			photo.getLayoutParams().width=screenWidth;
			photo.getLayoutParams().height=newHeight;
		}
	}
	/**
	 * position is the photo's index in photos, the same kind of index addComment takes.
	 */
	private Intent addReplyEvent(final Photo vo, final Comment cm) {
		Intent intent;
		intent = new Intent(context,PublishComment.class);
		intent.putExtra("photoId", vo.getPhotoId());
		intent.putExtra("replyUserId", cm.getUser().getId());
		intent.putExtra("userName", cm.getUser().getName());
		intent.putExtra("position", photos.indexOf(vo));
		intent.putExtra("needResult", true);
		return intent;
	}
	/**
	 * Copies the given photos into the adapter's own list, so later changes to the caller's list
	 * don't reach it; null gives an empty list.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		if(this.photos==null)
			this.photos=new ArrayList<Photo>();
		this.photos.clear();
		if(photos!=null)
			this.photos.addAll(photos);
		imageAble=true;
		notifyDataSetChanged();
	}
	/**
	 * Replaces the contents with this single photo, which getView reads on the next refresh.
	 */
	public void setPhoto(Photo photo) {
		if(this.photos==null)
			this.photos=new ArrayList<Photo>();
		this.photos.clear();
		this.photos.add(photo);
	}
	/**
	 * Only the stored count is raised; the refresh then rebuilds that row's count link.
	 */
	public void addComment(int index,Comment c){
		photos.get(index).setComment(photos.get(index).getComment()+1);
		notifyDataSetChanged();
	}
	public void setClickListener(PhotoListClickListener clickListener) {
		this.clickListener = clickListener;
	}
	/**
	 * Empties the loader's cache but keeps the loader itself.
	 */
	public void clearImageCache(){
		imageLoader.clear();
	}
	/**
	 * Stops new image loads first, then releases the loader, the photos and the link helper.
	 */
	public void clear() {
		imageAble=false;
		if(imageLoader!=null){
			imageLoader.clear();
			imageLoader=null;
		}
		if(photos!=null){
			photos.clear();
			photos=null;
		}
		if(util!=null){
			util.close();
			util=null;
		}
	}
	/**
	 * Caches a row's child views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder{

		TextView content;
		Button moreBtn;
		Button repostBtn;
		Button commentBtn;
		Button supportBtn;
		TextView commentCount;
		ImageView repostImage;
		TextView repostCount;
		TextView supportCount;
		TextView repostContent;
		TextView repostName;
		View repostBar;
		TextView tagsContent;
		View tagsBar;
		TextView locationContent;
		View locationBar;
		LinearLayout commentContainer;
		View commentBar;
		View playBtn;
		TextView name;
		TextView create;
		ImageView image;
		ImageView head;
		View userBar;
		
		
	}
	/**
	 * Returning true lets the detector keep tracking the gesture so a later double tap is seen;
	 * the scroll listener also gets the down event.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if(scrollListener!=null)
			scrollListener.onDown(e);
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Scrolls are forwarded but never consumed, so the list itself still scrolls.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(scrollListener!=null)
			scrollListener.onScroll(e1,e2,distanceX, distanceY);
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	/**
	 * Reads the photo tagged on the last touched view, which is the row's photo for the main image
	 * or the parent photo for the repost bar, and opens WatchImage on its source path unless that
	 * photo is itself a repost.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		try {
			Photo vo = (Photo) touchView.getTag(R.id.photoTag);
			if(!vo.isFromRepost()){
				Intent intent = new Intent(context, WatchImage.class);
				intent.putExtra("path", vo.getSrcimgpath());
				context.startActivity(intent);
			}
		} catch (Exception e2) {
			
		}
		return false;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Records the view, then consumes the event only when the detector handled it and the view is
	 * not clickable, so clickable views still get their click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.touchView=v;
		return mGesture.onTouchEvent(event)&&!v.isClickable();
	}
	/**
	 * Copies the pressed text, with every reply label removed and trimmed, to the shared clipboard
	 * when one exists; returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		if(PXSystem.clip!=null){
			TextView view=(TextView) v;
			String copyStr=view.getText().toString().replace(replyLabel, "");
			PXSystem.clip.setText(copyStr.trim());
			SystemWarn.toastWarn(context, R.string.copyed);
		}
		return false;
	}
	public void setScrollListener(OnPhotoScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	public void setList(ListView list) {
		this.list=list;
	}
}
