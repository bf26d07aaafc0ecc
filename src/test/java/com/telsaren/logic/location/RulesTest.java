package com.telsaren.logic.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telsaren.AppTestBase;
import com.telsaren.logic.http.HttpConnectHelper;
import com.telsaren.logic.http.HttpParams;
import com.telsaren.logic.utils.PXUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The rules that the classes written for the first commit carry and the jobs rest on, where no job's test
 * reaches them.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void httpHelperGivesNullWhenNoServerAnswers() {
		assertNull(HttpConnectHelper.doPost("http://localhost:1/m/user/email/login/do", new HttpParams()));
	}

	@Test
	public void listTimeSaysHowLongAgo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		assertEquals("刚刚", PXUtil.createListTime(format.format(new Date(now - 10 * 1000))));
		assertEquals("5分钟前", PXUtil.createListTime(format.format(new Date(now - 5 * 60 * 1000 - 1000))));
		assertEquals("3小时前", PXUtil.createListTime(format.format(new Date(now - 3 * 3600 * 1000 - 1000))));
		assertEquals("2011-10-10", PXUtil.createListTime("2011-10-10 12:30:00"));
		assertEquals("昨天", PXUtil.createListTime("昨天"));
	}
}
