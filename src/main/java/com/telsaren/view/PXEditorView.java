/*
 * A compound text editor that inflates the smile_editor layout and configures an EditText, a
 * character counter, a smiley button, an @ button and a sync checkbox from the Editor styled
 * attributes. The smiley button toggles between the soft keyboard and a smiley panel inflated from
 * a ViewStub. The panel holds a grid of text or image smileys loaded from JSON asset files, with a
 * radio group to switch between them. Tapping a smiley inserts it at the cursor, within the length
 * limit. A TextWatcher keeps the counter in step with the text, and the @ button notifies the
 * owner through a Handler.
 */
package com.telsaren.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.view.entity.ViewParams;
import com.telsaren.entity.Smile;
import com.telsaren.entity.adapters.SmileImgListAdapter;
import com.telsaren.entity.adapters.SmileListAdapter;
import com.telsaren.logic.utils.PXUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PXEditorView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
	
	private ViewStub smileStub;
	private GridView smileGrid;
	private RadioGroup smileRadioGroup;
	private InputMethodManager inputManager;
	private SmileImgListAdapter imgAdapter;
	private SmileListAdapter txtAdapter;
	private ImageView smileBtn;
	private EditText editor;
	private View atBtn;
	private Button smileCancel;
	private View parentView;
	/**
	 * Flags read from styled attributes in initParams, except isSmileUpper, which tracks whether
	 * the panel is showing, and needSync, set by setNeedSync.
	 */
	private boolean isSmileUpper, needCountor,needSync, needSmile,noFromSelf,isSmallLogo,isSmallText,couldAT;
	/**
	 * maxCount 0 means no length limit; nowCount is the current text length shown by the counter.
	 */
	private int maxCount, nowCount,	lines;
	private ArrayList<Smile> smiles;
	private ArrayList<Smile> imgSmiles;
	private Handler eventHandler;
	private final String counterLabel = "%d/%d";
	private CheckBox isSync;
	private String hint;
	private TextView counter;
	/**
	 * Upper limit used by isATCountEnable; the count equal to it is still allowed.
	 */
	public int maxATCount = 10;
	public PXEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initParams must run first, because init reads the flags it sets.
		initParams(context, attrs);
		init();
	}
	
	private void initParams(Context context, AttributeSet attrs){
		TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.Editor);
		// Attributes are read by index into the Editor styleable; defaults are false or 0, except
		// that needSmile defaults to true.
		needCountor = typed.getBoolean(0, false);
		needSmile = typed.getBoolean(2,true);
		lines = typed.getInt(6, 0);
		maxCount = typed.getInt(1, 0);
		hint = typed.getString(8);
		noFromSelf = typed.getBoolean(9, false);
		isSmallLogo = typed.getBoolean(10, false);
		isSmallText = typed.getBoolean(7, false);
		couldAT = typed.getBoolean(11, false);
		typed.recycle();
	}

	private void init(){
		parentView = LayoutInflater.from(getContext()).inflate(R.layout.smile_editor, null);
		addView(parentView, ViewParams.getContentParams());
		
		editor = (EditText) parentView.findViewById(R.id.editor);
		if(isSmallText){
			editor.setTextSize(14);
		}
		if(hint != null){
			editor.setHint(hint);
		}
		if(lines > 0){
			editor.setLines(lines);
		}
		// The length filter caps typed and set text at maxCount characters.
		if(maxCount > 0){
			InputFilter[] filters = { new InputFilter.LengthFilter(maxCount) };
			editor.setFilters(filters);
		}
		editor.addTextChangedListener(watcher);
		editor.setOnClickListener(this);
		
		smileBtn = (ImageView) parentView.findViewById(R.id.smileBtn);
		if(needSmile){
			smileBtn.setVisibility(View.VISIBLE);
			if(isSmallLogo) smileBtn.setImageResource(R.drawable.editor_smile_s);
			smileBtn.setOnClickListener(this);
		}else{
			smileBtn.setVisibility(View.GONE);
		}
		
		atBtn = parentView.findViewById(R.id.atBtn);
		if(couldAT){
			atBtn.setOnClickListener(this);
			atBtn.setVisibility(View.VISIBLE);
		}else{
			atBtn.setVisibility(View.GONE);
		}
		
		counter = (TextView) parentView.findViewById(R.id.textCounter);
		// The counter shows only with both the flag and a positive limit, and its text is filled
		// at once so it reads "0/max" before any typing.
		if(needCountor && maxCount > 0){
			counter.setVisibility(View.VISIBLE);
			changeCounter();
		}else{
			counter.setVisibility(View.GONE);
		}
		
		isSync = (CheckBox) parentView.findViewById(R.id.isEditorSync);
		// With noFromSelf set, the stub is not taken from this layout and has to come from
		// setSmileStub.
		if(!noFromSelf){
			smileStub = (ViewStub) parentView.findViewById(R.id.smileContaier);
		}
		
		inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private TextWatcher watcher = new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Updates on every change even when the counter is hidden, so it is correct if shown
			// later.
			nowCount = s.length();
			changeCounter();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private void changeCounter() {
		// Renders as current/max, e.g. 12 characters with a 140 limit gives "12/140".
		counter.setText(String.format(counterLabel, nowCount, maxCount));
	}
	
	private void createSmiles() {
		try {
			// The list is reused and cleared so a second load does not duplicate entries; each
			// array element is a JSON string parsed by Smile.setJson.
			if(smiles == null){
				smiles = new ArrayList<Smile>();
			}else{
				smiles.clear();
			}
			String smilesStr = readFromAsset("properties/txt_smiles");
			JSONArray smilesArray = new JSONArray(smilesStr);
			for (int i = 0; i < smilesArray.length(); i++) {
				Smile smile = new Smile();
				smile.setJson(smilesArray.getString(i));
				smiles.add(smile);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setSmileGrid(){
		// While the panel is open the button shows a keyboard icon, since the next tap brings the
		// keyboard back.
		if(isSmallLogo){
			smileBtn.setImageResource(R.drawable.keyboard_logo_s);
		}else{
			smileBtn.setImageResource(R.drawable.keyboard_logo);
		}
		// The stub is inflated only once; smileGrid being non-null marks that it already has been.
		if (smileGrid == null && smileStub != null) {
			View view = smileStub.inflate();
			smileGrid = (GridView) view.findViewById(R.id.smilesList);
			smileCancel = (Button) view.findViewById(R.id.smileCancel);
			smileCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Editable editable = PXEditorView.this.editor.getText();
					// Deletes the last character of the whole text, not the one before the cursor,
					// e.g. "abc" becomes "ab".
					int length = PXEditorView.this.editor.getText().length();
					if (length > 0) {
						editable.delete(length - 1, length);
					}
				}
			});
			smileRadioGroup = (RadioGroup) view.findViewById(R.id.smileRadioGroup);
			smileRadioGroup.setOnCheckedChangeListener(this);
			setSmileAdapter();
			smileGrid.setOnItemClickListener(this);
		}
	}
	
	private void setSmileAdapter(){
		// Each adapter is built once; the image smiley list is read from its asset only on that
		// first build.
		if (txtAdapter == null) {
			txtAdapter = new SmileListAdapter(getContext());
			txtAdapter.setSmiles(smiles);
		}
		if (imgAdapter == null) {
			imgAdapter = new SmileImgListAdapter(getContext());
			if(imgSmiles == null){
				imgSmiles = new ArrayList<Smile>();
			}else{
				imgSmiles.clear();
			}
			try {
				String smilesStr = readFromAsset("properties/img_smiles");
				JSONArray smilesArray = new JSONArray(smilesStr);
				for (int i = 0; i < smilesArray.length(); i++) {
					Smile smile = new Smile();
					smile.setJson(smilesArray.getString(i));
					imgSmiles.add(smile);
				}
			} catch (JSONException e) {}
			imgAdapter.setSmiles(imgSmiles);
		}
		// The grid shows the list picked by the radio group; this runs again on every tab change.
		if(smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile){
			smileGrid.setAdapter(imgAdapter);
		}else{
			smileGrid.setAdapter(txtAdapter);
		}
	}
	
	private String readFromAsset(String properties) {
		String s = null;
		try {
			AssetManager am = getContext().getAssets();
			InputStream is = am.open(properties);
			// available() is used as the whole asset length and read in one call, then decoded as
			// UTF-8; on an IOException the result is null.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			s = new String(buffer, "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	@Override
	public void onClick(View v) {
		if (v == smileBtn) {
			// The keyboard is hidden before the panel is shown so the two do not overlap; text
			// smileys load on the first opening.
			if (!isSmileUpper) {
				hideSoftKey();
				if(smiles == null){
					createSmiles();	
				}
				setSmileGrid();
				isSmileUpper = true;
				// After inflation, the stub's visibility call is forwarded to the inflated panel.
				smileStub.setVisibility(View.VISIBLE);
			} else {
				hideSmileBar();
				showSoftKey();
			}
		} else if(v == editor){
			// A tap in the text closes the panel so the keyboard can take its place.
			hideSmileBar();
		} else if(v == atBtn){
			if(eventHandler != null){
				// Message 0 tells the owner to start picking a name to mention.
				eventHandler.sendEmptyMessage(0);
			}
		}
	}
	
	public void showSoftKey(){
		// toggleSoftInput flips the keyboard's state, so this shows it when it is hidden.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hideSoftKey(){
		inputManager.hideSoftInputFromWindow(editor.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hideSmileBar() {
		if(isSmallLogo){
			smileBtn.setImageResource(R.drawable.editor_smile_s);
		}else{
			smileBtn.setImageResource(R.drawable.editor_smile);
		}
		
		// Before the first inflation there is no panel to hide, so only the icon and the flag
		// change.
		if(smileGrid != null){
			smileStub.setVisibility(View.GONE);
		}
		isSmileUpper = false;
	}
	
	public boolean isSmileUpper(){
		return isSmileUpper;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Smile smile;
		if(smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile){
			smile = (Smile) imgAdapter.getItem(position);
		}else{
			smile = (Smile) txtAdapter.getItem(position);
		}
		
		// With a limit, the smiley must fit in full, e.g. 138 characters plus a 4-character smiley
		// is rejected at a limit of 140.
		if (maxCount == 0 || editor.length() + smile.getContent().length() <= maxCount) {
			// 获取光标的位置
			int startPointer = editor.getSelectionStart();
			SpannableString smileContent;
			if(smileRadioGroup.getCheckedRadioButtonId() == R.id.imgSmile){
				String content = smile.getContent().trim();
				// Image smiley content is a hex code; its value becomes the single character in
				// the text, and a drawable of the same name is drawn over it.
				smileContent = new SpannableString(String.valueOf((char) Integer.parseInt(content, 16)));
				int resID = getResources().getIdentifier(content, "drawable",
						"com.telsaren");
				Drawable drawable = getResources().getDrawable(resID);
				// Bounds are shifted down 5 pixels to line the image up with the text.
				drawable.setBounds(0, 5, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight()+5);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				smileContent.setSpan(span, 0, smileContent.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				smileContent = new SpannableString(smile.getContentSpan());
			}
			//执行插入操作
			editor.setText(editor.getText().insert(startPointer, smileContent));
			// Moves the cursor to just after the inserted smiley.
			editor.setSelection(smileContent.length() + startPointer);
		}
	}
	
	public Editable getText(){
		return editor == null ? null : editor.getText();
	}
	
	public void setText(CharSequence chars){
		if(editor != null){
			editor.setText(chars);
		}
	}

	public void addAT(String atText) {
		if(editor != null){
			Editable text = editor.getText();
			int start = editor.getSelectionStart();
			text.insert(start, atText);
			editor.setText(text);
			// setText runs the length filter, which can cut the text short, so the cursor is
			// clamped, e.g. limit 140, 135 characters, inserting 10 at the end gives min(145, 140)
			// = 140.
			editor.setSelection(Math.min(atText.length()+start, editor.getText().length()));
		}
	}
	
	public void setHint(String label){
		hint = label;
		editor.setHint(hint);
	}
	
	public void setHint(int res){
		hint = getResources().getString(res);
		editor.setHint(hint);
	}
	
	/**
	 * Greys the text and hides the counter, smiley button and sync box.
	 */
	public void setDisable(){
		editor.setEnabled(false);
		editor.setFocusable(false);
		editor.setPressed(false);
		editor.setTextColor(0xff999999);
		if(counter != null){
			counter.setVisibility(View.GONE);
		}
		if(smileBtn != null){
			smileBtn.setVisibility(View.GONE);
		}
		if(isSync != null){
			isSync.setVisibility(View.GONE);
		}
	}
	
	public boolean isNeedSync() {
		return needSync;
	}

	public void setNeedSync(boolean needSync) {
		this.needSync = needSync;
		if(needSync){
			isSync.setVisibility(View.VISIBLE);
		}else{
			isSync.setVisibility(View.GONE);
		}
	}
	
	public boolean isSync(){
		// Returns the checkbox state whether or not the box is visible.
		return isSync.isChecked();
	}

	public void setSmileStub(ViewStub smileStub) {
		this.smileStub = smileStub;
	}
	public void setEventHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}
	public void disableATBtn(){
		atBtn.setVisibility(View.GONE);
	}
	public boolean isATCountEnable() {
		// Compares the count that PXUtil.getATCount gives for the current text against maxATCount.
		return PXUtil.getATCount(editor.getText().toString()) <= maxATCount;
	}
	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		setSmileAdapter();
	}
}
