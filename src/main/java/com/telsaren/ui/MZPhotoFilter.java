/*
 * Collects search filters for a user's photo list: a keyword, a start and end date, and a sort
 * order. Tapping a date field opens a date picker, and timeId records which field was tapped so
 * the shared onDateSet callback knows which date to update. Submit sends the chosen values and the
 * "userId" extra to PXUserBigPhotoList and closes this screen. Filters never chosen are sent as
 * null. Back opens the list with only the user id.
 */
package com.telsaren.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.bigphoto.ui.PXUserBigPhotoList;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MZPhotoFilter extends MZActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	
	private Button submit;

	private String userId;
	private EditText keyword;
	private TextView start;
	/**
	 * Formatted start date sent on submit; null until a date is picked.
	 */
	private String rStart;

	private TextView end;
	private String rEnd;
	
	private TextView orderType;
	/**
	 * "0" or "10" once an order is chosen, else null.
	 */
	private String rOrderType;

	private Dialog orderTypeDialog;
	private String rKeyword;
	/**
	 * Each date is created on its field's first tap, starting at today, and keeps the last picked
	 * date so the picker reopens there.
	 */
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * Id of the last clicked view; onDateSet acts only when it is the start or end field.
	 */
	private int timeId;
	private DatePickerDialog pickDialog;
	private SimpleDateFormat format=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mz_photo_filter);
		setTitle(R.string.photoFilter);
		addBackBtn();
		findView();
		init();
	}
	
	private void init() {
		userId = getIntent().getStringExtra("userId");
		// Pattern yyyy-MM-dd; Calendar month 0 with day 5 formats as "-01-05" after the year.
		format = new SimpleDateFormat("yyyy-MM-dd");
	}
	private void findView() {
		keyword = (EditText) findViewById(R.id.keyword);
		start = (TextView) findViewById(R.id.start);
		start.setOnClickListener(this);
		end = (TextView) findViewById(R.id.end);
		end.setOnClickListener(this);
		orderType=(TextView) findViewById(R.id.orderType);
		orderType.setOnClickListener(this);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Recorded for every click, including submit and order, before the switch handles the
		// click.
		timeId=v.getId();
		switch (v.getId()) {
		case R.id.start:
			if(startDate==null){
				startDate=Calendar.getInstance();
			}
			// Calendar months count from 0, as DatePickerDialog expects, so the values pass
			// straight through.
			openDateDialog(startDate.get(Calendar.YEAR),startDate.get(Calendar.MONTH),startDate.get(Calendar.DAY_OF_MONTH));
			break;
		case R.id.end:
			if(endDate==null){
				endDate=Calendar.getInstance();
			}
			openDateDialog(endDate.get(Calendar.YEAR),endDate.get(Calendar.MONTH),endDate.get(Calendar.DAY_OF_MONTH));
			break;
		case R.id.orderType:
			openOrderTypeDialog();
			break;
		case R.id.submit:
			submit();
			break;
		}
	}
	private void submit() {
		rKeyword = keyword.getText().toString();
		Intent intent = new Intent(this, PXUserBigPhotoList.class);
		intent.putExtra("userId", userId);
		intent.putExtra("keyword", rKeyword);
		intent.putExtra("start",rStart);
		intent.putExtra("end",rEnd);
		intent.putExtra("orderType",rOrderType);
		startActivity(intent);
		// Finishing keeps the filter form off the back stack once the list opens.
		finish();
	}
	
	private void openDateDialog(int year,int month,int day) {
		pickDialog = new DatePickerDialog(this, this, year, month, day);
		pickDialog.show();
	}
	
	private void openOrderTypeDialog() {
		// Built once and reused, so later opens show the same dialog.
		if(orderTypeDialog==null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.filter_orderType_label);
			final String[] items={"时间倒序","时间正序"};
			DialogInterface.OnClickListener btnListener=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 maps to "0" and item 1 to "10".
					rOrderType = (which==0)?"0":"10";
					orderType.setText(items[which]);
					orderTypeDialog.dismiss();
				}
			};
			// Item 0 appears checked at first, but rOrderType stays null until the user taps an
			// item.
			builder.setSingleChoiceItems(items, 0, btnListener);
			orderTypeDialog=builder.create();
		}
		orderTypeDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// startDate is never null here because the tap that opened the picker created it.
		if (timeId == R.id.start){
			startDate.set(Calendar.YEAR, year);
			startDate.set(Calendar.MONTH, monthOfYear);
			startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			rStart = format.format(startDate.getTime());
			start.setText(rStart);
		}
		else if (timeId == R.id.end){
			endDate.set(Calendar.YEAR, year);
			endDate.set(Calendar.MONTH, monthOfYear);
			endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			rEnd = format.format(endDate.getTime());
			end.setText(rEnd);
		}
	}

	
	@Override
	protected void onBackEvent() {
		// The new list gets only the user id, without any filters chosen here.
		Intent intent = new Intent(this, PXUserBigPhotoList.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		finish();
	}

}
