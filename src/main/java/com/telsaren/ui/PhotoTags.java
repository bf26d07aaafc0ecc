/*
 * Lets the user pick up to five photo tags and a channel, switching between a tag list and a
 * channel list with a radio group. onCreate wires the views, then init reads the preselected tags
 * from the launching intent and loads whichever list is checked. checkedChanged starts a
 * GetUserTagsTask or a DownloadTask only when that list's adapter is still empty. Both tasks
 * report to one Handler, which tells them apart by message code 0 for tags and 200 for channels.
 * Pressing ok adds any typed tag, joins the selected tags with spaces and returns them as the
 * "marks" result.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.PXMark;
import com.telsaren.entity.adapters.PhotoChannelAdapter;
import com.telsaren.entity.adapters.PhotoTagAdapter;
import com.telsaren.entity.channel.Channel;
import com.telsaren.entity.channel.ChannelModel;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.GetUserTagsTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;

import java.util.ArrayList;

public class PhotoTags extends MZActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private PhotoTagAdapter adapter;
	private PhotoChannelAdapter channelAdapter;
	private GetUserTagsTask task;
	/**
	 * Space-separated tags passed in as "selectedTags"; they are reapplied as the selection each
	 * time the tag list arrives, and stay null when the extra is absent.
	 */
	private String tags;

	private ListView list;
	private ListView channelList;
	private ProgressBar progress;
	private EditText new_tag;
	private Button add_tag;
	private Button ok;

	private RadioGroup tagsRadio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_tag);
		setTitle(R.string.photoTagsTitle);
		addBackBtn();
		findView();
		init();
	}

	private void findView() {
		add_tag = (Button) findViewById(R.id.add_tag);
		new_tag = (EditText) findViewById(R.id.new_tag);

		progress = (ProgressBar) findViewById(R.id.progress);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		adapter = new PhotoTagAdapter(this);
		list.setAdapter(adapter);
		add_tag.setOnClickListener(this);

		tagsRadio = (RadioGroup) findViewById(R.id.tags_radio);
		tagsRadio.setOnCheckedChangeListener(this);

		channelList = (ListView) findViewById(R.id.channelList);
		channelList.setOnItemClickListener(this);
		channelAdapter = new PhotoChannelAdapter(this);
		channelList.setAdapter(channelAdapter);

		// The ok button is inflated from its own layout and placed in the title bar through
		// addRightView, not found in the content view.
		ok = (Button) mInflater.inflate(R.layout.title_right_btn, null);
		ok.setText(R.string.ok_label);
		ok.setOnClickListener(this);
		addRightView(ok);
	}

	private void init() {
		// The launching intent must carry extras, since getExtras() returns null when it has none.
		tags = getIntent().getExtras().getString("selectedTags");
		// Called directly so the initially checked list loads, because the change listener only
		// fires on later changes.
		checkedChanged(tagsRadio);
	}

	/**
	 * Runs on the main thread and hides the spinner first for both message kinds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				list.setVisibility(View.VISIBLE);
				// The tag result arrives as a serialized PXMark in the message Bundle under
				// "marks", while the channel result comes in msg.obj.
				PXMark marks = (PXMark) msg.getData().getSerializable("marks");
				if (marks.isSuccess()) {
					adapter.setTags(marks.getMarks());
					if (tags != null) {
						// The selection is restored after setTags, so "sea sunset" becomes ["sea",
						// "sunset"] and matches the freshly loaded rows.
						adapter.setSelectedTags(tags.split(" "));
					}
				} else if (marks.isFailueLogin()) {
					PXUtil.askReLogin(marks.getMessage(), PhotoTags.this);
				}
				break;

			case 200:
				channelList.setVisibility(View.VISIBLE);
				ChannelModel channelModel = (ChannelModel) msg.obj;
				if (channelModel.isSuccess()) {
					channelAdapter.setChannels(channelModel.getChannels());
				} else if (channelModel.isFailueLogin()) {
					PXUtil.askReLogin(channelModel.getMessage(),
							PhotoTags.this);
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both lists share this listener; comparing the adapter instance decides which list was
		// tapped.
		if (parent.getAdapter() == adapter) {
			String tags = (String) adapter.getItem(position);
			// With five tags selected, tapping a sixth unselected tag only shows the limit toast,
			// while tapping one of the five still reaches addSelectedTags.
			if (adapter.getSelectedTags().size() == 5
					&& !adapter.getSelectedTags().contains(tags)) {
				Toast.makeText(this, "最多选择5个标签", 0).show();
			} else
				adapter.addSelectedTags(position);
		} else {
			Channel channel = (Channel) channelAdapter.getItem(position);
			// The channel choice goes into the global PXSystem.channelId rather than the result
			// intent; notifyDataSetChanged redraws the rows so the new choice shows.
			PXSystem.channelId = channel.getId();
			channelAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ok) {
			// Text still in the input box is added first, so a typed but unadded tag is included
			// in the result.
			addTag();
			ArrayList<String> tags = adapter.getSelectedTags();
			StringBuffer marks = new StringBuffer();
			for (String tag : tags) {
				// Each tag is followed by a space, so ["a", "b"] yields "a b " with a trailing
				// space.
				marks.append(tag + " ");
			}
			Intent intent = new Intent();
			intent.putExtra("marks", marks.toString());
			setResult(RESULT_OK, intent);
			finish();
		} else if (v == add_tag) {
			addTag();
			new_tag.setText("");
		}
	}

	private void addTag() {
		String newTag = new_tag.getText().toString();
		// Empty input is ignored without any message.
		if (newTag != null && newTag.length() > 0) {
			// The limit is checked against the selected count, so with five selected a typed tag
			// is refused even if it already exists in the list.
			if (adapter.getSelectedTags().size() == 5)
				Toast.makeText(this, "最多选择5个标签", 0).show();
			else
				addTag(newTag);
		}

	}

	private void addTag(String newTag) {
		// isExits returns -1 when the tag is not in the adapter, which adds it as new; otherwise
		// addOldTag handles it. Both paths scroll the list to the top.
		if (adapter.isExits(newTag) == -1) {
			adapter.addNewTag(newTag);
			list.setSelectionFromTop(0, 0);
		} else {
			adapter.addOldTag(newTag);
			list.setSelectionFromTop(0, 0);
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup radio, int checkedId) {
		checkedChanged(radio);
	}

	private void checkedChanged(RadioGroup radio) {
		// Without a logged-in user nothing loads and the views keep their current visibility.
		if (PXSystem.user != null) {
			progress.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			channelList.setVisibility(View.GONE);
			DownloadTask<ChannelModel> downloadTask = null;
			HttpParams params = new HttpParams();
			if (radio.getCheckedRadioButtonId() == R.id.tags) {
				// An empty adapter means the list was never loaded; switching back to a loaded tab
				// just swaps visibility without a new request.
				if (adapter.getCount() == 0) {
					params.addParam("userId", getUser_2().getUserId());
					// Requests up to 50 of the user's tags.
					params.addParam("count", 50);
					task = new GetUserTagsTask(handler);
					task.execute(new HttpParams[] { params });
				} else {
					progress.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
				}
			} else {
				if (channelAdapter.getCount() == 0) {
					params.addParam("userId", getUser_2().getUserId());
					downloadTask = new DownloadTask<ChannelModel>(handler);
					downloadTask
							.setUrl("http://g.photoshare.example:80/m/channel/all/view");
					downloadTask.setModel(new ChannelModel());
					// Code 200 routes this result to the channel branch of the shared handler.
					downloadTask.setWhat(200);
					downloadTask.execute(new HttpParams[] { params });
				} else {
					progress.setVisibility(View.GONE);
					channelList.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
