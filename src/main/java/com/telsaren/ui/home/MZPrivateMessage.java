/*
 * Shows the signed-in user's private messages in a paged list with a header row for writing a new
 * message, and works as a child screen of MZEventTab. download sends a request through a
 * DownloadTask into the shared model, and the handler then calls refleshEvents to push the
 * messages into the adapter and lower the unread counters held on PXSystem. A tap opens the detail
 * screen. A long press saves the position in longSelected and opens a context menu whose detail,
 * reply and delete actions read that saved position. onPause, onStop and onResume work together so
 * that returning from a screen this one just launched does not reload the list.
 */
package com.telsaren.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.adapters.PriMessageAdapter;
import com.telsaren.entity.message.PriMessage;
import com.telsaren.entity.message.PriMessagePageModel;
import com.telsaren.logic.DeletePriMsgTask;
import com.telsaren.logic.DownloadTask;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.ui.PriMsgDetaiList;
import com.telsaren.ui.PublishPriMsg;
import com.telsaren.ui.tab.MZEventTab;
import com.telsaren.view.SetListViewFootView;

/**
 * 私信记录
 * 
 */
public class MZPrivateMessage extends MZActivity implements View.OnClickListener,
AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	
	private ListView list;
	private SetListViewFootView footView;
	private PriMessageAdapter adapter;
	private PriMessagePageModel model;
	private PXSystem system;
	private View addPriMsg;
	/**
	 * Number of list headers, read after the new-message header is added; list positions minus
	 * this value give indexes into the message list.
	 */
	int headViewCount;
	/**
	 * Set by onStop when the stop follows a pause closely, and cleared by every refresh; while
	 * true, onResume skips its reload.
	 */
	private boolean isAction;
	//onPause 的时间，onStop 紧随其后时视为跳转操作，返回时不自动刷新
	private long start;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pri_message_event);
		findView();
		init();
	}

	public void findView(){
		list = (ListView) findViewById(R.id.list);
		initAddPriMsgView();
		footView = new SetListViewFootView(this, list);
		footView.setFoot();
		footView.setOnClickListener(this);
		footView.setVisibility(View.GONE);
		registerForContextMenu(list);
		
		adapter = new PriMessageAdapter(this);
		adapter.setList(list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		// This must run after initAddPriMsgView has added the header, or the count would be 0 and
		// every index would be off by one.
		headViewCount = list.getHeaderViewsCount();
	}
	
	private void initAddPriMsgView(){
		addPriMsg = LayoutInflater.from(this).inflate(R.layout.new_pri_msg, null);
		addPriMsg.setOnClickListener(this);
		list.addHeaderView(addPriMsg,null,true);
	}
	
	private void init(){
		system = (PXSystem) getApplication();
	}
	
	/**
	 * A refresh resets the paging state and triggers an unread-count download; a page load reuses
	 * the current model, so the task adds the next page to the messages already held.
	 */
	private void download(int page,boolean isReflesh){
		if(isReflesh){
			isAction = false;
			startReflesh();
			model = new PriMessagePageModel();
			PXUtil.downloadNoreadCount(system, 2);
		}
		
		DownloadTask<PriMessagePageModel> task = 
			new DownloadTask<PriMessagePageModel>(handler);
		task.setModel(model);
		task.setUrl("http://api.example:80/m/message/me/view");
		
		HttpParams params = new HttpParams();
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		params.addParam("pv.maxResults",20);
		params.addParam("pv.currentPage", page);
		// The time value comes from the model after an earlier response and is sent only when
		// present; a fresh model on refresh has none.
		if(model.getTime() != null){
			params.addParam("time", model.getTime());
		}
		task.execute(params);
	}
	
	public void refleshEvents(){
		if(model != null && model.isSuccess()){
			refleshNoReadCount();
			adapter.setMessages(model.getMessages());
			// The footer offers more only while fewer messages are loaded than the server total,
			// e.g. 20 of 45 shows it and 45 of 45 hides it.
			if(model.getMessages().size() < model.getTotalRecords()){
				footView.setVisibility(View.VISIBLE);
			}else{
				footView.setVisibility(View.GONE);
			}
			if(model.getCurrentPage() == 0){
				list.setSelectionFromTop(0, 0);
			}
		}
	}
	
	/**
	 * 刷新未读计数
	 */
	void refleshNoReadCount(){
		// Each completed load counts as one page of 20 read messages, e.g. 25 unread becomes 5,
		// and 12 becomes -8 and is clamped to 0.
		system.unreadMessageCount = system.unreadMessageCount - 20;
		if(system.unreadMessageCount < 0){
			system.unreadMessageCount = 0;
		}
		system.noReadCount = system.unreadEventCount + system.unreadMessageCount;
		// The parent activity must be an MZEventTab, or this cast fails; the tab then redraws its
		// badge from noReadCount.
		MZEventTab parent = (MZEventTab) (getParent());
		parent.setEventCountState();
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 0 ends any loading indicators and redraws the list. what 1 reloads from page 0,
			// and the delete task is given this same handler.
			switch(msg.what){
			case 0:
				stopReflesh();
				footView.stopLoading();
				refleshEvents();
				break;
			case 1:
				download(0, true);
				break;
			}
		}
	};
	
	@Override
	public void reflesh() {
		super.reflesh();
		download(0, true);
	}
	
	public void onParentTabItemClick() {
		super.onParentTabItemClick();
		list.setSelectionFromTop(0, 0);
	};

	@Override
	public void onClick(View v) {
		if(v == addPriMsg){
			writeNewPriMsg();
		}else if(footView.isContainView(v)){
			footView.startLoading();
			// The footer loads the page after the model's current one and keeps the rows already
			// shown.
			download(model.nextPage(),false);
		}
	}
	
	private void writeNewPriMsg(){
		Intent intent = new Intent(this, PublishPriMsg.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long itemId) {
		//跳到详细资料
		goToDetail(position);
	}
	
	private void goToDetail(int position){
		// Position 0 is the new-message header. Position 3 maps to message index 3 - 1 = 2, and an
		// index outside the loaded messages is silently ignored.
		if(position>= 1){
			try{
				Intent intent = new Intent(this, PriMsgDetaiList.class);
				intent.putExtra("messageId", 
						model.getMessages().get(position - headViewCount).getId());
				intent.putExtra("user", 
						model.getMessages().get(position - headViewCount).getUser());
				startActivity(intent);
			} catch(IndexOutOfBoundsException e){
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids 111, 112 and 113 match the items added in onCreateContextMenu, and each action
		// works on the row saved in longSelected.
		if(item.getItemId() == 111){
			//查看详细资料
			goToDetail(longSelected);
		}else if(item.getItemId() == 113){
			//回信
			goToReply();
		}else if(item.getItemId() == 112){
			//删除私信
			deleteAskDialog();
		} 
		return super.onContextItemSelected(item);
	}
	
	private void deleteMsg(){
		DeletePriMsgTask task = new DeletePriMsgTask(this);
		task.setHandler(handler);
		HttpParams params = new HttpParams();
		// Uses the same header offset as goToDetail, so it needs a long press on a message row
		// beforehand.
		params.addParam("messageId", model.getMessages().get(longSelected - headViewCount).getId());
		params.addParam("userId", getUser_2().getUserId());
		params.addParam("upwd", PXSystem.user.getAuthorizedCode());
		task.execute(params);
	}
	
	private void goToReply(){
		PriMessage pmsg = model.getMessages().get(longSelected - headViewCount);
		Intent intent = new Intent(this, PublishPriMsg.class);
		intent.putExtra("noRecevierBar", true);
		intent.putExtra("user", pmsg.getUser());
		intent.putExtra("messageId", pmsg.getId());
		startActivityForResult(intent, 1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
		menu.add(0, 111, 0, R.string.pri_msg_detail);
		menu.add(0, 112, 0, R.string.pri_msg_delete);
		menu.add(0, 113, 0, R.string.pri_msg_reply);
	}

	int longSelected;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long itemId) {
		// A long press on the header is consumed without opening the menu, so longSelected only
		// ever holds message-row positions.
		if(position < headViewCount){
			return true;
		}
		longSelected = position;
		list.showContextMenu();
		return true;
	}
	
	private AlertDialog.Builder deleteDialog;
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {				
		public void onClick(DialogInterface dialog, int which) {
			deleteMsg();
		}
	};
	
	private void initAskDialog(){
		// The dialog is built against the activity two levels up in the parent chain.
		deleteDialog = new AlertDialog.Builder(getParent().getParent());
		deleteDialog.setTitle(R.string.system_dialog_title);
		deleteDialog.setMessage(R.string.ask_delete_msg);
		deleteDialog.setPositiveButton(R.string.ok_label, dialogListener);
		deleteDialog.setNegativeButton(R.string.cancel_label, null);
		deleteDialog.create();
	}
	
	/**
	 * 删除对话
	 */
	private void deleteAskDialog(){
		// The builder is built once and reused; each show() displays a new dialog from it.
		if(deleteDialog == null){
			initAskDialog();
		}
		deleteDialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		start = System.currentTimeMillis();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A stop within 1200 ms of the pause, e.g. 300 ms, marks the pause as a jump to another
		// screen.
		if(System.currentTimeMillis() - start < 1200){
			isAction = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		start = 0;
		// Reloads only when no jump is pending and the app has flagged new messages or holds a
		// positive unread count; the flag is cleared first so the reload happens once.
		if((! isAction)
				&&(system.unreadMessage || system.unreadMessageCount > 0)){
			//刷新
			system.unreadMessage = false;
			download(0, true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.clear();
		adapter = null;
		model = null;
		deleteDialog = null;
	}
	
}
