package com.telsaren.logic.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telsaren.ui.PXUserDiary;
import com.telsaren.ui.WebBrowser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 生成可点击的文字链接
 */
public class LinkifyUtil {
	/**
	 * 默认链接颜色
	 */
	private static final int LINK_COLOR = -15182692;
	/**
	 * 网址
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\w\\-.~!*'();:@&=+$,/?%#\\[\\]]+");

	private Activity activity;

	public LinkifyUtil(Activity activity) {
		this.activity = activity;
	}

	public SpannableString addIntentLink(Intent intent, CharSequence label) {
		return addIntentLink(intent, label, LINK_COLOR);
	}

	public SpannableString addIntentLink(Intent intent, CharSequence label, int color) {
		return addIntentLink(intent, label, color, false);
	}

	/**
	 * @param underline 是否显示下划线
	 */
	public SpannableString addIntentLink(Intent intent, CharSequence label, int color, boolean underline) {
		SpannableString span = new SpannableString(label);
		span.setSpan(new IntentSpan(intent, color, underline), 0, span.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * 文字中的@用户名链接到该用户的日记，网址链接到浏览器
	 */
	public SpannableString setLinkLabel(String source) {
		SpannableString span = new SpannableString(source);
		Matcher matcher = PXUtil.AT_PATTERN.matcher(source);
		while (matcher.find()) {
			Intent intent = new Intent(activity, PXUserDiary.class);
			intent.putExtra("byNick", true);
			intent.putExtra("nickName", matcher.group().substring(1));
			span.setSpan(new IntentSpan(intent, LINK_COLOR, false), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		matcher = URL_PATTERN.matcher(source);
		while (matcher.find()) {
			Intent intent = new Intent(activity, WebBrowser.class);
			intent.putExtra("url", matcher.group());
			span.setSpan(new IntentSpan(intent, LINK_COLOR, true), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * 点击时启动intent
	 */
	private class IntentSpan extends ClickableSpan {
		private Intent intent;
		private int color;
		private boolean underline;

		public IntentSpan(Intent intent, int color, boolean underline) {
			this.intent = intent;
			this.color = color;
			this.underline = underline;
		}

		@Override
		public void onClick(View widget) {
			activity.startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(color);
			ds.setUnderlineText(underline);
		}
	}
}
