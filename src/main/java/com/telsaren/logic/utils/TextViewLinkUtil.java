/*
 * Builds spannable text from plain labels and clickable links made by LinkifyUtil, then puts it
 * into a TextView. The expected order is setText, which binds the view and creates or empties the
 * builder, then any addLabel or addSpan calls, then reflesh. close drops the builder, activity and
 * helper, so the add methods and reflesh need setText and a new instance respectively before
 * further use.
 */
package com.telsaren.logic.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class TextViewLinkUtil {
	private SpannableStringBuilder edit;
	private Activity activity;
	private TextView text;
	private LinkifyUtil util;
	
	public TextViewLinkUtil(Activity activity){
		util=new  LinkifyUtil(activity);
		this.activity=activity;
	}
	
	public void setText(TextView text){
		this.text=text;
		if(edit==null){
			edit=new SpannableStringBuilder();
		}
		edit.clear();
	}
	
	/**
	 * converSetSmile runs on the builder before display; the view is made visible even when the
	 * builder is empty, but its text is only replaced when there is content, so earlier text
	 * stays.
	 */
	public void reflesh(){
		PXUtil.converSetSmile(edit, activity.getResources());
		if(text!=null){
			text.setVisibility(View.VISIBLE);
			if(edit!=null&&edit.length()>0){
				try{
				text.setText(edit);
				}catch(StringIndexOutOfBoundsException e){
					
				}
			}
			
			 // The link movement method is what lets the clickable spans receive taps.
			 text.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
	}
	public SpannableStringBuilder getEditText(){
		return edit;
	}
	public void addLabel(String label){
		if(label!=null){
			edit.append(label);
		}
		
	}
	/**
	 * Unlike the String overload, there is no null check here.
	 */
	public void addLabel(CharSequence label){
		edit.append(label);
	}
	
	public void addSpan(final Intent intent,CharSequence label){
		SpannableString authorName= util.addIntentLink(intent, label);
		edit.append(authorName);
	}
	public void addSpan(final Intent intent,CharSequence label,int color){
		SpannableString authorName= util.addIntentLink(intent, label,color);
		edit.append(authorName);
	}
	public void addSpan(final Intent intent,CharSequence label,boolean use){
		// Passes a fixed value in the color position of the four-argument call.
		SpannableString authorName= util.addIntentLink(intent, label,-15182692,use);
		edit.append(authorName);
	}
	public void addSpan(final Intent intent,CharSequence label,int color,boolean use){
		SpannableString authorName= util.addIntentLink(intent, label,color,use);
		edit.append(authorName);
	}
	
	public void addSpan(String source){
		if(source!=null){
			edit.append(util.setLinkLabel(source));
		}
		
	}
	
	public Activity getActivity(){
		return activity;
	}
	
	/**
	 * Afterwards getEditText returns null and util is null, so addSpan calls fail until a new
	 * instance is made.
	 */
	public void close(){
		if(edit!=null){
			edit.clearSpans();
			edit.clear();
			edit=null;
		}
		activity=null;
		util=null;
	}
	
}
