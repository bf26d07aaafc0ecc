/*
 * Collects an account name and password for a third-party sync binding, checks that neither field
 * is empty, and sends both with the current user's id and authorization code through
 * SubmitSyncBindTask. The task reports back through the handler as message 0 carrying a result
 * map. On code 200 the activity returns RESULT_OK with the position and syncId it was launched
 * with, plus four boolean flags, and then finishes. The intent extras "title", "position" and
 * "syncId" are read in onCreate, before any submit can send syncId.
 */
package com.telsaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.SubmitSyncBindTask;
import com.telsaren.logic.http.HttpParams;

import java.util.HashMap;

public class SNSBind extends MZActivity implements OnClickListener {

	private EditText account;
	private EditText password;
	private Button submit;

	/**
	 * Format template whose %s is filled with the "title" intent extra to build the account
	 * field's hint.
	 */
	private String nameLabel = "使用%s账号登录";

	/**
	 * Set to -1 when the launching intent has no "position"; it is passed back unchanged so the
	 * caller can match the result to its row.
	 */
	private int position;
	private String syncId;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity; handleMessage runs there, which lets it show toasts and finish the
	 * activity.
	 */
	private Handler handler = new Handler() {

		// A missing flag (null) becomes false; a present value must be a Boolean, or the cast
		// throws ClassCastException.
		private boolean getBooleanExtra(Object object) {
			return object == null ? false : (Boolean) object;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// msg.obj is expected to map "code" to an Integer, "message" to an optional
				// String, and "1" to "4" to optional Booleans; a null map ends handling without
				// any feedback.
				HashMap<String, Object> resultMap = (HashMap<String, Object>) msg.obj;
				if (resultMap != null) {
					int code = (Integer) resultMap.get("code");
					String message = (String) resultMap.get("message");
					if (code == 200) {
						Intent result = new Intent();
						result.putExtra("position", position);
						result.putExtra("syncId", syncId);
						// The flags keep the same keys, so the caller reads them back with
						// getBooleanExtra("1") through getBooleanExtra("4").
						result.putExtra("1", getBooleanExtra(resultMap.get("1")));
						result.putExtra("2", getBooleanExtra(resultMap.get("2")));
						result.putExtra("3", getBooleanExtra(resultMap.get("3")));
						result.putExtra("4", getBooleanExtra(resultMap.get("4")));
						// setResult must come before finish for the data to reach the launcher's
						// onActivityResult.
						setResult(RESULT_OK, result);
						finish();
						Toast.makeText(getApplicationContext(), "成功绑定", Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getApplicationContext(), "同步绑定失败",
								Toast.LENGTH_SHORT).show();

					// A non-empty server message is shown in addition to the success or failure
					// toast, so two toasts can queue up.
					if (message != null && !message.equals(""))
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_bind);
		setRefleshAble(false);
		addBackBtn();
		setTitle(getIntent().getStringExtra("title"));

		findView();
		init();
	}

	private void findView() {
		account = (EditText) findViewById(R.id.account);
		account.setHint(String.format(nameLabel, getIntent().getStringExtra(
				"title")));
		password = (EditText) findViewById(R.id.password);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}

	private void init() {
		position = getIntent().getIntExtra("position", -1);
		syncId = getIntent().getStringExtra("syncId");
	}

	@Override
	public void onClick(View v) {
		if (v == submit) {
			// Only a zero length is rejected; a value made only of spaces passes this check.
			if (account.getText().length() <= 0)
				Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
			else if (password.getText().length() <= 0)
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			else
				submit();
		}
	}

	private void submit() {
		HttpParams params = new HttpParams();
		// The user id comes from getUser_2 while the authorization code comes from the static
		// PXSystem.user, so both must be set before submitting.
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("syncId", syncId);
		params.addParam("account", account.getText().toString());
		params.addParam("password", password.getText().toString());
		// The task gets this activity's handler, and its result comes back as message 0 handled
		// above.
		SubmitSyncBindTask task = new SubmitSyncBindTask(this, handler);
		task.execute(params);
	}

}
