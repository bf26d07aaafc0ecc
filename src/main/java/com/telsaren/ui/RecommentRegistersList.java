/*
 * Shows recommended users and lets the user tick some of them before moving on to the main tab
 * screen. init creates the page model and starts a DownloadTask that fills it. handler then either
 * builds one row per user, with head image, name, check box and photo thumbnails, or prompts a
 * re-login. Check boxes keep targetIds in sync. Next sends those ids through AddManyCitesTask and
 * opens the main tab screen without waiting for the task. Images load through one
 * AsyncImageFromHttpLoader, which is cleared on destroy.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.userz.RecommendUser;
import com.telsaren.entity.userz.RecommendUserPageModel;
import com.telsaren.logic.AddManyCitesTask;
import com.telsaren.logic.AsyncImageFromHttpLoader;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.SystemWarn;

import java.util.ArrayList;

public class RecommentRegistersList extends MZActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private LinearLayout list;
	private RecommendUserPageModel model;
	private ScrollView scroll;
	private AsyncImageFromHttpLoader imageLoader;
	private LinearLayout progressBar;
	private TextView progressResult;
	private ProgressBar progressView;
	/**
	 * Application object cast to PXSystem; here it is used only to reset processId on back.
	 */
	private PXSystem system;
	private Button next;
	/**
	 * Ids of the currently checked users, without duplicates, in the order they were checked.
	 */
	private ArrayList<String> targetIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recomment_user_list);
		setTitle(R.string.recomments);
		setRefleshAble(false);
		findView();
		init();
	}

	private void findView() {
		scroll = (ScrollView) findViewById(R.id.scroll);
		list = (LinearLayout) findViewById(R.id.list);
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		progressResult = (TextView) findViewById(R.id.progress_result);
		progressView = (ProgressBar) findViewById(R.id.progress_view);
		next = (Button) getInflater().inflate(R.layout.title_right_btn, null);
		next.setText(R.string.nextBtn);
		next.setOnClickListener(this);
		this.addRightView(next);
	}

	private void init() {
		model = new RecommendUserPageModel();
		system = (PXSystem) getApplication();
		targetIds = new ArrayList<String>();
		imageLoader = new AsyncImageFromHttpLoader();
		download();
	}

	private void download() {
		progressBar.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		progressResult.setText(R.string.downloading);
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		// The model is reset before the task fills it, so a new download does not mix with old
		// data.
		model.reset();
		DownloadTask<RecommendUserPageModel> task = new DownloadTask<RecommendUserPageModel>(
				handler);
		task.setUrl("http://api.example:80/m/user/recommend");
		task.setModel(model);
		task.execute(params);
	}

	/**
	 * The task writes into model, and the handler reads success or login failure from it, not from
	 * msg. A failure that is not a login failure shows nothing and leaves the list empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setVisibility(View.GONE);
			if (model != null) {
				if (model.isSuccess()) {
					setListContent();
				} else if (model.isFailueLogin()) {
					PXUtil.askReLogin(model.getMessage(),
							RecommentRegistersList.this);
				}
			} else {
				SystemWarn.toastWarn(getApplicationContext(), R.string.network_error);
			}
		}
	};

	private void setListContent() {
		// Rows are rebuilt from scratch on each call.
		list.removeAllViews();
		for (int i = 0; i < model.getUsers().size(); i++) {
			RecommendUser recomUser = model.getUsers().get(i);
			View view = getInflater().inflate(
					R.layout.recomment_register_list_item, null);
			list.addView(view, ViewParams.getListItemParams());

			ImageView head = (ImageView) view.findViewById(R.id.head);
			downloadImage(head, recomUser.getSimgpath());

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(recomUser.getName());
			CheckBox citeCheck = (CheckBox) view.findViewById(R.id.cite_btn);
			// The user id stored as the tag is what onCheckedChanged reads to update targetIds.
			citeCheck.setTag(recomUser.getId());
			citeCheck.setOnCheckedChangeListener(this);
			LinearLayout image_bar = (LinearLayout) view
					.findViewById(R.id.user_image_bar);
			// The item layout fixes the number of image slots; slots beyond the user's photos
			// stay empty.
			for (int j = 0; j < image_bar.getChildCount()
					&& j < recomUser.getPhotos().size(); j++) {
				ImageView image = (ImageView) image_bar.getChildAt(j);
				RecommendUser.Photo photo = recomUser.getPhotos().get(j);
				downloadImage(image, photo.getPath());
			}

		}
	}

	/**
	 * Uses a bitmap the loader returns at once; otherwise the callback sets the image when loading
	 * completes.
	 */
	private void downloadImage(final ImageView view, String url) {
		Bitmap bitmap = imageLoader.loadDrawable(url,
				new AsyncImageFromHttpLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
						view.setImageBitmap(imageDrawable);
					}
				});
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * Called from onDestroy; drops the loader after clearing it and empties the model.
	 */
	private void clear() {
		imageLoader.clear();
		imageLoader = null;
		model.clear();
	}

	@Override
	public void onClick(View v) {
		if (v == next) {
			// The request is fired and the main tabs open immediately; its result is neither
			// awaited nor shown. An empty selection sends an empty array.
			addCitesTask();
			Intent intent = new Intent("com.telsaren.ui.MainTab");
			startActivity(intent);
			finish();
		}
	}

	private void addCitesTask() {
		AddManyCitesTask task = new AddManyCitesTask();
		// Copies the list into an array because execute takes the ids as varargs; three checked
		// users give a three-element array.
		String[] targerIds = new String[targetIds.size()];
		for (int i = 0; i < targetIds.size(); i++) {
			targerIds[i] = targetIds.get(i);
		}
		task.execute(targerIds);
	}

	@Override
	public void onBackEvent() {
		// Back works only when the "from" extra is absent: it then resets processId to 0 and
		// leaves. With "from" set, back does nothing and Next is the way out.
		if (getIntent().getStringExtra("from") == null) {
			system.processId = 0L;
			super.onBackEvent();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean suc = super.onCreateOptionsMenu(menu);
		// Menu id 114 is matched in onOptionsItemSelected to scroll the list back to the top.
		menu.add(0, 114, 0, R.string.back_top);// 返回顶部
		return suc;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 114:// 返回顶部
			scroll.smoothScrollTo(0, 0);
			break;
		}
		return suc;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		list.removeAllViews();
		clear();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			String targetId = buttonView.getTag().toString();
			// The contains checks keep each id at most once, even if the same check event arrives
			// twice.
			if (!targetIds.contains(targetId)) {
				targetIds.add(targetId);
			}
		} else {
			String targetId = buttonView.getTag().toString();
			if (targetIds.contains(targetId)) {
				targetIds.remove(targetId);
			}
		}
	}

}
