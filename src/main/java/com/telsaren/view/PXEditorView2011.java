/*
 * Builds a text editor widget around an inflated layout: optional character counter, emoticon
 * panel, tag picker, mention button, location checkbox and four sync checkboxes. The constructor
 * only reads feature flags from XML attributes. setActivity inflates the layout and wires
 * everything, so it must run before any method that touches editor or parentView. State is shared
 * through the PXSystem application object (syncModel, location, mLocationMethod), the static
 * PXSystem.user, and a preferences file named by formatting the secury_setting string with the
 * user id. The inner handler gets two kinds of message: downloaded sync state (what 0), which
 * re-applies the sync checkboxes, and location results (what 1000111), which refresh the address
 * text.
 */
package com.telsaren.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.Smile;
import com.telsaren.entity.SyncEntity;
import com.telsaren.entity.SyncPageModel;
import com.telsaren.entity.adapters.SmileImgListAdapter;
import com.telsaren.entity.adapters.SmileListAdapter;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.location.LocationMethod;
import com.telsaren.logic.location.MKLocationReceiver;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.PhotoTags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the click listener for the tags, smile and mention buttons and the editor itself, the
 * item listener for the emoticon grid, and the checked-change listener for the text/image radio
 * group.
 */
public class PXEditorView2011 extends FrameLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private MZActivity activity;

	/**
	 * Upper bound for isATCountEnable. With the default of 10, text holding 10 mentions passes and
	 * 11 fails. Callers may change it.
	 */
	public int maxATCount = 10;

	private PXSystem system;

	private Handler eventHandler;

	private View parentView;

	private EditText editor;

	private TextView counter;

	private CheckBox shared_address;

	private TextView address;

	private String hint;

	private int lines;

	private int maxCount;

	private int nowCount;

	private boolean couldAT;

	/**
	 * Filled with the current length, then maxCount. For example, 37 characters with a limit of
	 * 140 shows "37/140".
	 */
	private final String counterLabel = "%d/%d";

	private SmileListAdapter txtAdapter;

	private SmileImgListAdapter imgAdapter;

	/**
	 * When true, init does not look up the emoticon stub in its own layout. The caller must supply
	 * it through setSmileStub, or the panel never inflates.
	 */
	private boolean noFromSelf;

	private boolean isSmallLogo;

	private boolean isSmallText;

	private ImageView smileBtn;

	private ImageView tagsBtn;

	private View atBtn;

	private String tag;

	/**
	 * Narrows View.getTag() to return the String tag field instead of the view's own tag object.
	 * setTag(String) is an overload, so setTag(Object) still writes the view's tag, which this
	 * getter no longer returns.
	 */
	@Override
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private ViewStub smileStub;

	private GridView smileGrid;

	private Button smileCancel;

	private InputMethodManager inputManager;

	private RadioGroup smileRadioGroup;

	private ArrayList<Smile> smiles;

	private ArrayList<Smile> imgSmiles;

	private boolean needCountor;

	private boolean needSmile;

	private boolean needTags;

	private boolean needAddress;

	private boolean needSync;

	/**
	 * True while the emoticon panel is shown. onClick on the smile button toggles on this flag,
	 * and hideSmileBar resets it.
	 */
	private boolean isSmileUpper;

	private OnSyncCheckedChangeListener syncListener = new OnSyncCheckedChangeListener();

	private SharedPreferences shared;

	/**
	 * Each of these getters returns false while its checkbox was never looked up, for example when
	 * the feature is off or before setActivity.
	 */
	public boolean isShareAddress() {
		return shared_address == null ? false : shared_address.isChecked();
	}

	public boolean isSync2sina() {
		return sync2sina == null ? false : sync2sina.isChecked();
	}

	public boolean isSync2qq() {
		return sync2qq == null ? false : sync2qq.isChecked();
	}

	public boolean isSync2renren() {
		return sync2renren == null ? false : sync2renren.isChecked();
	}

	public boolean isSync2kx01() {
		return sync2kx01 == null ? false : sync2kx01.isChecked();
	}

	/**
	 * Does nothing without a logged-in user. The download sends the user id and authorization code
	 * and fills the shared model field. handler case 0 then receives the result as a
	 * SyncPageModel.
	 */
	public void refleshSync() {
		if (PXSystem.user != null) {
			HttpParams params = new HttpParams();
			params.addParam("userId", PXSystem.user.getUserId());
			params.addParam("upwd", PXSystem.user.getAuthorizedCode());
			DownloadTask<SyncPageModel> task = new DownloadTask<SyncPageModel>(
					handler);
			task.setUrl("http://api.example:80/sync/state/view");
			task.setModel(model);
			task.execute(params);
		}
	}

	@Override
	public void onClick(View v) {
		// Opens the tag picker with the current tag string under request code 100, so the result
		// goes to the activity's onActivityResult, not to this view.
		if (v == tagsBtn) {
			Intent intent = new Intent(activity, PhotoTags.class);
			Bundle extras = new Bundle();
			extras.putString("selectedTags", tag);
			intent.putExtras(extras);
			activity.startActivityForResult(intent, 100);
		} else if (v == smileBtn) {
			// Opening the panel hides the keyboard, parses the text emoticons only on first use
			// and inflates the grid. A second press hides the panel and shows the keyboard again.
			if (!isSmileUpper) {
				hideSoftKey();
				if (smiles == null) {
					createSmiles();
				}
				setSmileGrid();
				isSmileUpper = true;
				smileStub.setVisibility(View.VISIBLE);
			} else {
				hideSmileBar();
				showSoftKey();
			}

		} else if (v == editor) {
			// Tapping into the text closes the panel so the panel and the keyboard are not both
			// shown.
			hideSmileBar();
		} else if (v == atBtn) {
			if (eventHandler != null) {
				// The mention button only signals the caller's handler with what 0. Nothing
				// happens if setEventHandler was never called.
				eventHandler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Chooses the adapter with the same radio test setSmileAdapter uses, so position indexes
		// the list currently shown in the grid.
		Smile smile;
		if (smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile) {
			smile = (Smile) imgAdapter.getItem(position);
		} else {
			smile = (Smile) txtAdapter.getItem(position);
		}

		int index = editor.getSelectionStart();
		SpannableString text;
		if (smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile) {
			// An image emoticon's content is a hex string. It becomes one placeholder char, and
			// the drawable resource with that same name is drawn over it. For example, content
			// "e001" gives the char with code 0xE001.
			String content = smile.getContent().trim();
			text = new SpannableString(String.valueOf((char) Integer.parseInt(
					content, 16)));
			int resID = getResources().getIdentifier(content, "drawable",
					"com.telsaren");
			Drawable drawable = getResources().getDrawable(resID);
			// The drawable keeps its intrinsic size but is shifted 5 pixels down relative to the
			// baseline.
			drawable.setBounds(0, 5, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight() + 5);
			ImageSpan imageSpan = new ImageSpan(drawable,
					ImageSpan.ALIGN_BASELINE);
			text.setSpan(imageSpan, 0, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			text = new SpannableString(smile.getContentSpan());
		}
		// insert changes the Editable in place, then setText re-applies it. The cursor goes after
		// the inserted text, and Math.min keeps it inside the text if the result came out shorter.
		editor.setText(editor.getText().insert(index, text));
		editor.setSelection(Math.min(index + text.length(), editor.getText().length()));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setSmileAdapter();
	}

	/**
	 * toggleSoftInput flips the keyboard state, so this shows it only when it is currently hidden.
	 * It pairs with hideSoftKey in the smile-button toggle.
	 */
	public void showSoftKey() {
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideSoftKey() {
		inputManager.hideSoftInputFromWindow(editor.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Restores the smile icon (small or regular) in place of the keyboard icon set by
	 * setSmileGrid. It tolerates a null button or stub, so it works when the emoticon feature is
	 * off.
	 */
	public void hideSmileBar() {
		if (smileBtn != null && isSmallLogo) {
			smileBtn.setImageResource(R.drawable.smile_logo_s);
		} else if (smileBtn != null) {
			smileBtn.setImageResource(R.drawable.editor_smile);
		}
		if (smileStub != null)
			smileStub.setVisibility(View.GONE);
		isSmileUpper = false;
	}

	public boolean isSmileUpper() {
		return isSmileUpper;
	}

	public Editable getText() {
		return editor == null ? null : editor.getText();
	}

	public void setText(CharSequence chars) {
		if (editor != null) {
			editor.setText(chars);
		}
	}

	/**
	 * Inserts at the cursor like onItemClick does, then places the cursor after the inserted text,
	 * clamped to the final length.
	 */
	public void addAT(String atText) {
		if (editor != null) {
			Editable text = editor.getText();
			int start = editor.getSelectionStart();
			text.insert(start, atText);
			editor.setText(text);
			editor.setSelection(Math.min(start + atText.length(), editor.getText().length()));
		}
	}

	/**
	 * Both setHint overloads need editor, which exists only after setActivity has run init.
	 */
	public void setHint(String label) {
		hint = label;
		editor.setHint(hint);
	}

	public void setHint(int res) {
		hint = getResources().getString(res);
		editor.setHint(hint);
	}

	/**
	 * Greys the text to 0xff999999 and hides the counter, smile button and sync bar. The tag,
	 * mention and address controls are left as they are.
	 */
	public void setDisable() {
		editor.setEnabled(false);
		editor.setFocusable(false);
		editor.setPressed(false);
		editor.setTextColor(0xff999999);
		if (counter != null) {
			counter.setVisibility(View.GONE);
		}
		if (smileBtn != null) {
			smileBtn.setVisibility(View.GONE);
		}
		if (syncBar != null) {
			syncBar.setVisibility(View.GONE);
		}
	}

	public boolean isNeedSync() {
		return needSync;
	}

	/**
	 * Looks views up in parentView, so it only works after init, which calls it with the XML
	 * value. Each box reports clicks to syncListener. initSyncData then sets their checked state.
	 */
	public void setNeedSync(boolean needSync) {
		this.needSync = needSync;
		if (needSync) {
			syncBar = (LinearLayout) parentView.findViewById(R.id.syncBar);
			syncBar.setVisibility(View.VISIBLE);
			sync2sina = (CheckBox) parentView.findViewById(R.id.sync_sina);
			sync2sina.setOnClickListener(this);
			sync2sina.setOnClickListener(syncListener);
			sync2qq = (CheckBox) parentView.findViewById(R.id.sync_qq);
			sync2qq.setOnClickListener(syncListener);
			sync2renren = (CheckBox) parentView.findViewById(R.id.sync_renren);
			sync2renren.setOnClickListener(syncListener);
			sync2kx01 = (CheckBox) parentView.findViewById(R.id.sync_kx01);
			sync2kx01.setOnClickListener(syncListener);
			initSyncData();
		}
	}

	public boolean isNeedTags() {
		return needTags;
	}

	/**
	 * Like setNeedSync, this needs parentView. Passing false does not hide a tag button already
	 * shown.
	 */
	public void setNeedTags(boolean needTags) {
		this.needTags = needTags;
		if (needTags) {
			tagsBtn = (ImageView) parentView.findViewById(R.id.tagsBtn);
			tagsBtn.setVisibility(View.VISIBLE);
			tagsBtn.setOnClickListener(this);
		}
	}

	/**
	 * Reads attributes only. The layout is built later, in setActivity.
	 */
	public PXEditorView2011(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams(context, attrs);
	}

	/**
	 * Used when noFromSelf is set. It must be called before the emoticon panel is first opened.
	 */
	public void setSmileStub(ViewStub smileStub) {
		this.smileStub = smileStub;
	}

	public void setEventHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}

	public void disableATBtn() {
		atBtn.setVisibility(View.GONE);
	}

	public boolean isATCountEnable() {
		return PXUtil.getATCount(editor.getText().toString()) <= maxATCount;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}

	/**
	 * The user id comes from the activity's getUser_2 when an activity is set, otherwise from
	 * PXSystem.user. The checkbox starts checked unless the preference currentPositionLv holds
	 * "false". setAddressState may still uncheck it when no usable location exists. Passing false
	 * only hides the address text.
	 */
	public void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
		if (this.needAddress) {
			shared_address = (CheckBox) parentView.findViewById(R.id.addressBtn);
			shared_address.setOnClickListener(addressClickListener);
			shared_address.setVisibility(View.VISIBLE);
			address = (TextView) parentView.findViewById(R.id.showText);

			String userId = null;
			if (activity != null) {
				userId = activity.getUser_2().getUserId();
			} else if(PXSystem.user != null) {
				userId = PXSystem.user.getUserId();
			}
			Map<String, ?> values = PXUtil.readShared(getContext(), String.format(securyLabel, userId),
					Context.MODE_PRIVATE);
			shared_address.setChecked(values.get("currentPositionLv") != null ? new Boolean(
					values.get("currentPositionLv").toString()) : true);

			setAddressState(shared_address.isChecked());
		} else {
			address = (TextView) parentView.findViewById(R.id.showText);
			address.setVisibility(View.GONE);
		}
	}

	/**
	 * TypedArray indexes follow the order of attributes in R.styleable.Editor, so these numbers
	 * must match that declaration. Defaults: the emoticon panel is on and every other feature is
	 * off. lines and maxCount of 0 mean no limit.
	 */
	private void initParams(Context context, AttributeSet attrs) {
		TypedArray typed = context.obtainStyledAttributes(attrs,
				R.styleable.Editor);
		needCountor = typed.getBoolean(0, false);
		needSmile = typed.getBoolean(2, true);
		needAddress = typed.getBoolean(4, false);
		needTags = typed.getBoolean(3, false);
		needSync = typed.getBoolean(5, false);

		lines = typed.getInt(6, 0);
		maxCount = typed.getInt(1, 0);
		hint = typed.getString(8);
		noFromSelf = typed.getBoolean(9, false);
		isSmallLogo = typed.getBoolean(10, false);
		isSmallText = typed.getBoolean(7, false);
		couldAT = typed.getBoolean(11, false);
		typed.recycle();
	}

	/**
	 * Each call inflates and adds another copy of the layout, so it is meant to be called once.
	 */
	public void setActivity(MZActivity activity) {
		this.activity = activity;
		system = (PXSystem) this.activity.getApplication();
		init();
	}

	/**
	 * Order matters: securyLabel is set before setNeedSync and setNeedAddress format it.
	 * Preferences open only when a user is logged in, and initSyncData depends on that. tag
	 * defaults to "" so the tag picker never receives null.
	 */
	private void init() {
		parentView = LayoutInflater.from(getContext()).inflate(
				R.layout.editor_2011, null);
		addView(parentView, ViewParams.getContentParams());
		system = (PXSystem) activity.getApplication();
		securyLabel = getResources().getString(R.string.secury_setting);
		if (PXSystem.user != null) {
			shared = getContext().getSharedPreferences(String.format(securyLabel, PXSystem.user.getUserId()),
					Context.MODE_PRIVATE);
		}
		if (tag == null) {
			tag = "";
		}

		editor = (EditText) parentView.findViewById(R.id.editor);

		if (isSmallText) {
			editor.setTextSize(14);
		}
		if (hint != null) {
			editor.setHint(hint);
		}

		if (lines > 0)
			editor.setLines(lines);
		// The counter appears only when both needCountor is set and a positive limit exists.
		// changeCounter shows the initial "0/max".
		if (maxCount > 0) {
			InputFilter.LengthFilter[] filters = { new InputFilter.LengthFilter(
					maxCount) };
			editor.setFilters(filters);
		}
		editor.addTextChangedListener(watcher);
		editor.setOnClickListener(this);
		if (needCountor && maxCount > 0) {
			counter = (TextView) parentView.findViewById(R.id.textCounter);
			counter.setVisibility(View.VISIBLE);
			changeCounter();
		}
		if (needSmile) {
			smileBtn = (ImageView) parentView.findViewById(R.id.smileBtn);
			smileBtn.setVisibility(View.VISIBLE);
			if (isSmallLogo)
				smileBtn.setImageResource(R.drawable.smile_logo_s);
			smileBtn.setOnClickListener(this);
		}

		if (couldAT) {
			atBtn = parentView.findViewById(R.id.atBtn);
			atBtn.setOnClickListener(this);
			atBtn.setVisibility(View.VISIBLE);
		}
		if (!noFromSelf) {
			smileStub = (ViewStub) parentView.findViewById(R.id.smileContaier);
		}
		inputManager = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// These run last because they look up views in the now-inflated parentView.
		setNeedSync(needSync);
		setNeedTags(needTags);
		setNeedAddress(needAddress);
	}

	/**
	 * Sync state is applied only when preferences were opened at init. It first uses the cached
	 * model and the user's stored flags. Then it asks the server, and refleshSync checks for a
	 * user itself.
	 */
	private void initSyncData() {
		if (shared != null) {

			if (system.syncModel == null) {
				system.initSyncModel();
			}
			syncs = system.syncModel.getSyncs();

			syncListener.setActivity(activity);
			syncListener.setShared(shared);
			syncListener.setSyncs(syncs);

			isSync2sina = PXSystem.user.isSina();
			isSync2qq = PXSystem.user.isQq();
			isSync2renren = PXSystem.user.isRenren();
			isSync2kx01 = PXSystem.user.isKx01();

			initSync();
		}
		refleshSync();
	}

	/**
	 * Runs only when the cached model has at least one entry. It is called again from handler
	 * after each successful download.
	 */
	private void initSync() {
		if (system.syncModel != null && system.syncModel.getSyncs() != null
				&& system.syncModel.getSyncs().size() > 0) {
			syncListener.setActivity(activity);
			syncListener.setShared(shared);
			syncListener.setSyncs(syncs);

			syncListener.setSync2sina(isSync2sina);
			syncListener.setSync2qq(isSync2qq);
			syncListener.setSync2renren(isSync2renren);
			syncListener.setSync2kx01(isSync2kx01);

			// A box is checked only when its service is bound and the preference under its fixed
			// key string is either missing or "true".
			Map<String, ?> values = PXUtil.readShared(getContext(),
					String.format(securyLabel, PXSystem.user.getUserId()),
					Context.MODE_PRIVATE);
			if (values != null) {
				String id = "2131361944";
				sync2sina
						.setChecked(isSync2sina
								&& (values.get(id) == null || new Boolean(
										values.get(id).toString())));

				id = "2131361945";
				sync2qq.setChecked(isSync2qq
						&& (values.get(id) == null || new Boolean(values.get(id)
								.toString())));

				id = "2131361946";
				sync2renren
						.setChecked(isSync2renren
								&& (values.get(id) == null || new Boolean(
										values.get(id).toString())));

				id = "2131361947";
				sync2kx01.setChecked(isSync2kx01
						&& (values.get(id) == null || new Boolean(values.get(id)
								.toString())));
			}
		}
	}

	/**
	 * Runs on every change, including programmatic setText, so nowCount always tracks the current
	 * length.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			nowCount = s.length();
			changeCounter();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private void changeCounter() {
		if (counter != null) {
			counter.setText(String.format(counterLabel, nowCount, maxCount));
		}
	}

	/**
	 * An unreadable asset leaves the list empty. A JSON error stops parsing and keeps the entries
	 * read so far.
	 */
	private void createSmiles() {
		try {
			if (smiles == null) {
				smiles = new ArrayList<Smile>();
			} else {
				smiles.clear();
			}
			String str = readFromAsset("properties/txt_smiles");
			if (str != null) {
				JSONArray array = new JSONArray(str);
				for (int i = 0; i < array.length(); i++) {
					Smile smile = new Smile();
					smile.setJson(array.getString(i));
					smiles.add(smile);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A ViewStub can be inflated only once, so the smileGrid null check guards it. After
	 * inflation, smileStub.setVisibility applies to the inflated panel, which is how onClick and
	 * hideSmileBar show and hide it.
	 */
	private void setSmileGrid() {
		if (isSmallLogo) {
			smileBtn.setImageResource(R.drawable.keyboard_logo_s);
		} else {
			smileBtn.setImageResource(R.drawable.editor_keyboard);
		}
		if (smileGrid == null && smileStub != null) {
			View view = smileStub.inflate();
			smileGrid = (GridView) view.findViewById(R.id.smilesList);
			smileCancel = (Button) view.findViewById(R.id.smileCancel);
			// 删除最后一个字符
			smileCancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Removes the last character of the whole text regardless of cursor position,
					// and does nothing when the text is empty.
					Editable editable = editor.getText();
					int index = editor.getText().length();
					if (index > 0) {
						editable.delete(index - 1, index);
					}
				}
			});
			
			smileRadioGroup = (RadioGroup) view
					.findViewById(R.id.smileRadioGroup);
			smileRadioGroup.setOnCheckedChangeListener(this);
			setSmileAdapter();
			smileGrid.setOnItemClickListener(this);
		}
	}

	/**
	 * Both adapters are built once, and the image list is parsed from its asset only then. Later
	 * calls, from each radio change, just swap the grid's adapter. txtAdapter holds the list
	 * filled by createSmiles.
	 */
	private void setSmileAdapter() {
		if (txtAdapter == null) {
			txtAdapter = new SmileListAdapter(getContext());
			txtAdapter.setSmiles(smiles);
		}
		if (imgAdapter == null) {
			imgAdapter = new SmileImgListAdapter(getContext());
			if (imgSmiles == null) {
				imgSmiles = new ArrayList<Smile>();
			} else {
				imgSmiles.clear();
			}
			try {
				String str = readFromAsset("properties/img_smiles");
				JSONArray array = new JSONArray(str);
				for (int i = 0; i < array.length(); i++) {
					Smile smile = new Smile();
					smile.setJson(array.getString(i));
					imgSmiles.add(smile);
				}
			} catch (JSONException e) {
			}
			imgAdapter.setSmiles(imgSmiles);
		}
		if (smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile) {
			smileGrid.setAdapter(imgAdapter);
		} else {
			smileGrid.setAdapter(txtAdapter);
		}
	}

	/**
	 * Reads the asset in one call into a buffer sized by available() and decodes it as UTF-8. It
	 * returns null if opening or reading throws.
	 */
	private String readFromAsset(String properties) {
		String str = null;
		try {
			AssetManager am = getContext().getAssets();

			InputStream is = am.open(properties);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			str = new String(buffer, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Shown when the user checks the address box with no location known. Its button unchecks the
	 * box.
	 */
	private void noLocationDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.system_dialog_title);
		dialog.setMessage("您的“无线网络”定位服务未开启，不能确定当前位置！");
		dialog.setPositiveButton("知道了",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						shared_address.setChecked(false);
					}
				});
		dialog.create().show();
	}

	/**
	 * Checked with a usable location shows the address as returned by getAddressWithourProvince,
	 * or a failure text when the address is missing or empty. An unusable location shows a failure
	 * text and unchecks the box. Unchecked only clears the text and leaves visibility unchanged.
	 */
	public void setAddressState(boolean isChecked) {
		if (isChecked) {
			if (system.location != null && system.location.isLocationUseable()) {// address
																					// 正确
				if (system.location.getAddress() != null
						&& system.location.getAddressWithourCity().length() > 0) {
					address.setText(system.location.getAddressWithourProvince());
				} else {
					address.setText(R.string.location_info_failue);
				}
			} else {
				address.setText(R.string.location_failue);
				shared_address.setChecked(false);
			}
			address.setVisibility(View.VISIBLE);
		} else {
			address.setText("");
		}
	}

	// ---- sync ----
	private CheckBox sync2sina;
	private CheckBox sync2qq;
	private CheckBox sync2renren;
	private CheckBox sync2kx01;
	private boolean isSync2sina;
	private boolean isSync2qq;
	private boolean isSync2renren;
	private boolean isSync2kx01;
	/**
	 * Handed to every sync download and replaced by handler with each result.
	 */
	private SyncPageModel model = new SyncPageModel();
	private Map<String, SyncEntity> syncs = null;
	private String securyLabel = null;
	private LinearLayout syncBar;

	/**
	 * Receives both sync downloads and location results, because the address listener gives this
	 * same handler to its MKLocationReceiver.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				model = (SyncPageModel) msg.obj;
				if (model.isSuccess()) {
					system.syncModel = model;

					system.syncModel.changeSyncState(model);
					syncs = system.syncModel.getSyncs();
					isSync2sina = false;
					isSync2qq = false;
					isSync2renren = false;
					isSync2kx01 = false;
					// Keys "1" to "4" map to the four boxes in order. Only bound entries set a
					// flag.
					for (Map.Entry<String, SyncEntity> entry : syncs.entrySet()) {
						SyncEntity syncEntity = entry.getValue();
						if (syncEntity.isIsbind()) {
							if (entry.getKey().equals("1")) {
								isSync2sina = true;
								PXSystem.user.setSina(isSync2sina);
							} else if (entry.getKey().equals("2")) {
								isSync2qq = true;
								PXSystem.user.setQq(isSync2qq);
							} else if (entry.getKey().equals("3")) {
								isSync2renren = true;
								PXSystem.user.setRenren(isSync2renren);
							} else if (entry.getKey().equals("4")) {
								isSync2kx01 = true;
								PXSystem.user.setKx01(isSync2kx01);
							}
						}
					}

					// Written after the loop so any service missing from the map or not bound ends
					// up false. The user is then saved.
					PXSystem.user.setSina(isSync2sina);
					PXSystem.user.setQq(isSync2qq);
					PXSystem.user.setRenren(isSync2renren);
					PXSystem.user.setKx01(isSync2kx01);
					PXSystem.user.saveUser(activity);

					initSync();
				} else {
					// On failure, only a login failure prompts the user to log in again. Other
					// failures change nothing.
					if (model.isFailueLogin()) {
						PXUtil.askReLogin(model.getMessage(),
								activity);
					}
				}
				break;
			case 1000111:
				// Stores the new location for the whole app and redraws the address text using the
				// box's current state.
				PXLocation s = (PXLocation) msg.obj;
				system.location = s;
				setAddressState(shared_address.isChecked());
				break;
			}
		}

	};

	private OnAddressClickListener addressClickListener = new OnAddressClickListener();

	/**
	 * A CheckBox toggles before its click listener runs, so isChecked here is the new state.
	 * Checking with a known location restarts location lookup, sends results to handler and saves
	 * true. Unchecking asks for confirmation. Checking with no location opens noLocationDialog.
	 */
	class OnAddressClickListener implements View.OnClickListener {

		private AlertDialog.Builder cancelAsk;
		private String cancelAddress = "取消添加位置信息？";

		public OnAddressClickListener() {

		}

		/**
		 * Built once and reused. OK hides the address, saves false and stops location lookup.
		 * Cancel re-checks the box and shows the address again.
		 */
		private void createCancelAsk() {
			cancelAsk = new AlertDialog.Builder(activity);
			cancelAsk.setTitle(R.string.system_dialog_title);
			cancelAsk.setMessage(cancelAddress);
			cancelAsk.setPositiveButton(R.string.ok_label,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							address.setVisibility(View.GONE);

							Bundle data = new Bundle();
							data.putString("currentPositionLv",
									String.valueOf(false));
							PXUtil.writeShared(shared.edit(), data);

							if (system.mLocationMethod != null) {
								system.mLocationMethod.stop();
							}
						}
					});
			cancelAsk.setNegativeButton(R.string.cancel_label,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							shared_address.setChecked(true);
							address.setVisibility(View.VISIBLE);
						}
					});
			cancelAsk.create();
		}

		@Override
		public void onClick(View v) {
			if (system.location != null) {
				if (shared_address.isChecked()) {
					address.setVisibility(View.VISIBLE);
					address.setText("正在获取您的位置信息中，请稍候...");
					// Any running lookup is stopped first, so only one LocationMethod reports to
					// handler at a time.
					if (system.mLocationMethod != null) {
						system.mLocationMethod.stop();
					}
					MKLocationReceiver mLocationReceiver = new MKLocationReceiver(
							system);
					mLocationReceiver.setHandler(handler);

					system.mLocationMethod = new LocationMethod(system,
							mLocationReceiver);
					system.mLocationMethod.start();

					Bundle data = new Bundle();
					data.putString("currentPositionLv",
							String.valueOf(shared_address.isChecked()));
					PXUtil.writeShared(shared.edit(), data);
				} else {
					if (cancelAsk == null) {
						createCancelAsk();
					}
					cancelAsk.show();
				}
			} else {
				if (shared_address.isChecked()) {
					noLocationDialog();
				}
			}
		}
	}
}
