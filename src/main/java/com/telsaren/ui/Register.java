/*
 * Collects an email, a nickname, a password and an optional cropped head photo, validates them and
 * submits a registration. Tapping the photo or the setHead text opens a context menu that picks
 * the camera (request 3) or the album (request 5); both results go to the crop screen (request 4),
 * whose returned path becomes headCameraPath and the preview. Submitting runs RegisterTask with
 * the form and that path. On success, the handler makes the returned User current, starts
 * InitTaskService, saves the email to shared preferences and opens the next screen. Back asks for
 * confirmation before it leaves for a login screen.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.InitTaskService;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.userz.User;
import com.telsaren.logic.PXDataFormat;
import com.telsaren.logic.RegisterTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.camera.MZCameraCapture;
import com.telsaren.ui.camera.crop.ImageCropHead;
import com.telsaren.view.SystemWarn;

import java.io.File;

public class Register extends MZActivity implements
View.OnClickListener{

	private EditText email,nickName,password;
	private Button register_btn;
	private ImageView photoBtn;
	private TextView setHead;
	/**
	 * headCameraPath is the cropped head image from request 4; it stays null until a crop returns
	 * and is then handed to the task.
	 */
	private String name,headCameraPath;
	private ProgressDialog progressDialog;
	private PXDataFormat format;
	
	private Bitmap headBm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitle(R.string.registerTitle);
		setRefleshAble(false);
		addBackBtn();
		findView();
	}
	

	private void findView(){
		format = new PXDataFormat();
		photoBtn = (ImageView)findViewById(R.id.photo_btn);
		registerForContextMenu(photoBtn);
		photoBtn.setOnClickListener(this);
		setHead=(TextView)findViewById(R.id.setHead);
		registerForContextMenu(setHead);
		setHead.setOnClickListener(this);
		register_btn = (Button)findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		email = (EditText)findViewById(R.id.email);
		nickName = (EditText)findViewById(R.id.account);
		password = (EditText)findViewById(R.id.password);
	}
	

	@Override
	public void onClick(View v) {
		// Both head views open the same context menu. The register button checks the fields in
		// order and stops at the first failure, focusing that field.
		if(v==photoBtn||v==setHead){
          toTaskHead(v);
		}else if(v==register_btn){
			// Email and nickname are checked after trimming but sent untrimmed by startService;
			// the password is checked and sent exactly as typed.
			if(!format.isEmail(email.getText().toString().trim())){
				SystemWarn.toastWarn(this,R.string.email_format_error);
				email.requestFocus();
			}else if(format.isIllegal(nickName.getText().toString().trim())){
				SystemWarn.toastWarn(this,R.string.nick_invalid);
				nickName.requestFocus();
			}else if(!format.isAccount(nickName.getText().toString().trim())){
				SystemWarn.toastWarn(this,R.string.nick_error);
				nickName.requestFocus();
			}else if(!format.isPassword(password.getText().toString())){
				SystemWarn.toastWarn(this,R.string.password_length_error);
				password.requestFocus();
			}else{
				startService();
			}
		}
	}
	
	private void startService(){
		// The progress dialog is shown before the task starts, and the handler dismisses it
		// through stopReflesh.
		startReflesh();
		RegisterTask task = new RegisterTask(handler);
		HttpParams params = new HttpParams();
		params.addParam("email", email.getText().toString());
		params.addParam("name", nickName.getText().toString());
		params.addParam("password", password.getText().toString());
		// comeFrom is sent as the integer 1.
		params.addParam("comeFrom", Integer.valueOf(1));
		// The task gets a file name only when a head photo was cropped.
		if(headCameraPath!=null)
			task.setName(headCameraPath);
		task.execute(params);
	}
	
	/**
	 * Replaces the head preview with the image file called name under "/Upload", recycling the
	 * previous bitmap first; it does nothing while name is null.
	 */
	public void setPhoto(){
		if(name!=null){
			photoBtn.setImageResource(R.drawable.head);
			clearBm();
			File path=PXUtil.getFileByPath("/Upload",name);
			headBm=BitmapFactory.decodeFile(path.getAbsolutePath());
			photoBtn=(ImageView)findViewById(R.id.photo_btn);
			photoBtn.setImageBitmap(headBm);	
			photoBtn.invalidate();
		}
	}
	
	private void clearBm(){
		// Recycles the previous head bitmap before a new one is decoded, so only one decoded head
		// is held at a time; a null or already recycled bitmap is skipped.
		if(headBm!=null&&!headBm.isRecycled()){
			headBm.recycle();
			headBm=null;
		}
	}

	@Override
	public void onBackEvent() {
		// Back never leaves directly; it always goes through closeAsk's confirmation.
		closeAsk();
	}
	
	/**
	 * Runs only after the user confirms leaving. The base back action runs, then LoginFilter opens
	 * with the same "filter" extra if one was passed in, and Login opens otherwise.
	 */
	private void finishRegister(){
		super.onBackEvent();
		Intent intent = (Intent)getIntent().getParcelableExtra("filter");
		if(intent!=null){
			Intent filter = new Intent(this,LoginFilter.class);
			filter.putExtra("filter", (Parcelable)getIntent().getParcelableExtra("filter"));
			startActivity(filter);
		}else{
			Intent intent1 = new Intent(this,Login.class);
			startActivity(intent1);
		}
	}
	
	private void toTaskHead( View v) {
		openContextMenu(v);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearBm();
	}
	
	private void closeAsk(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.system_dialog_title);
		builder.setMessage(R.string.register_exit_ask);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finishRegister();
			}
		});
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results are ignored; data is read only after RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request 3 is the camera result, and its "path" extra is forwarded to the crop
			// screen.
			case 3:
				Intent intent = new Intent(this,ImageCropHead.class);
				intent.putExtra("path", data.getStringExtra("path"));
				startActivityForResult(intent, 4);
				break;
			// Request 4 is the crop result: its path is kept for upload and decoded as the new
			// preview.
			case 4:
				headCameraPath = data.getStringExtra("path");
				clearBm();
				headBm=BitmapFactory.decodeFile(headCameraPath);
				photoBtn.setImageBitmap(headBm);
				break;
			// Request 5 is the album pick: the content Uri is turned into a file path first, so
			// both sources reach the crop screen the same way.
			case 5:
				Uri originalUri = data.getData();
				Intent intent1 = new Intent(this,ImageCropHead.class);
				intent1.putExtra("path", PXUtil.getPathByUri(originalUri, this));
				startActivityForResult(intent1, 4);
				break;
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.setHeadTitle);
		getMenuInflater().inflate(R.menu.head_capture, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chosen item decides the source: camera results come back with request code 3 and
		// album picks with 5. The base class result is returned for every item.
		if (item.getItemId() == R.id.camera) {
			Intent intent = new Intent(this,MZCameraCapture.class);
			intent.putExtra("comeFrom", 1);
			startActivityForResult(intent,3);
		}else if(item.getItemId() == R.id.albumn){
			Intent getImage =new Intent(Intent.ACTION_GET_CONTENT);
			getImage.addCategory(Intent.CATEGORY_OPENABLE);
			getImage.setType("image/*");
			startActivityForResult(getImage, 5);
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Runs on the UI thread after RegisterTask finishes and closes the dialog whatever the
	 * outcome. A failure shows the server message when there is one, and a network error
	 * otherwise.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			stopReflesh();
			User user = (User)msg.obj;
			if(user.isSuccess()){
				updateUser(user);
			}else if(user.getMessage()!=null){
				SystemWarn.toastWarn(Register.this, user.getMessage());
			}else{
				SystemWarn.toastWarn(Register.this, R.string.network_error);
			}
		}
	};
	
	/**
	 * Makes the registered user current in PXSystem.user, starts InitTaskService, saves the user,
	 * and deletes the cached picture called name when that is set. The next screen is the "filter"
	 * intent passed in, or RecommentRegistersList when none was; this activity then finishes.
	 */
	private void updateUser(User user){
		PXSystem.user=user;
		systemInit();
		user.saveUser(this);
		if(name!=null){
			PXUtil.deletePicutreFromCache(name);
		}
		
		//将用户cookie保存在手机的share中.
		saveCookie(user);
		if(user.isSuccess()){
			SystemWarn.toastWarn(this, R.string.register_suc);
		}else{
			SystemWarn.toastWarn(this, R.string.submit_error);
		}
		Intent intent = (Intent)getIntent().getParcelableExtra("filter");
		if(intent==null){
			intent = new Intent(this,RecommentRegistersList.class);
		}
		startActivity(intent);
		finish();
	}
	
	private void saveCookie(User user) {
		// Only the typed email is written, under the key "email", to the preferences file named by
		// the share_user_email string.
		String file= Register.this.getResources().getString(R.string.share_user_email);
		Bundle data = new Bundle();
		data.putString("email", email.getText().toString());
		PXUtil.writeShared(this.getSharedPreferences(file, 0).edit(), data);
	}
	
	private void systemInit() {
		Intent intent = new Intent(this,InitTaskService.class);
		intent.putExtra("onlyGetCount", false);
		startService(intent);
	}
	
	@Override
	public void startReflesh() {
		super.startReflesh();
		// A new dialog is created on each call; stopReflesh dismisses it and nulls it, so the next
		// call starts fresh.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.register_loading));
		progressDialog.show();
	}
	
	@Override
	public void stopReflesh() {
		super.stopReflesh();
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
}
