/*
 * Part of the replacement of the app's own server (a test stand-in, not app code): accounts,
 * sessions, profile, start-up info and unread counts, feedback, SNS bindings.
 */
package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Store.User;
import server.StubServer.Fail;
import server.StubServer.Req;
import server.StubServer.Route;

class AccountApi extends Api {
	static final String[] SNS = {"新浪微博", "腾讯微博", "人人网", "开心网"};
	private static final String[] EA = {"countryName", "administrativeAreaName", "localityName", "subLocalityName", "thoroughfareName", "feature"};

	AccountApi(Store s) {
		super(s);
	}

	@Override
	void routes(Map<String, Route> m) {
		m.put("/m/user/email/login/do", r -> {
			String email = r.req("email", "请输入账号").trim(), pw = r.req("password", "请输入密码");
			User u = r.p("snsId") != null ? s.snsUser(r.p("snsId"), email, pw) : s.byEmail(email);
			if (u == null || r.p("snsId") == null && (u.password == null || !u.password.equals(pw)))
				throw new Fail(401, "账号或密码错误");
			return login(u, "登录成功");
		});
		m.put("/m/user/login/uuid", r -> {
			String id = s.pendingLogins.remove(r.req("uuid", "缺少uuid"));
			if (id == null)
				throw new Fail(404, "登录未完成，请重试");
			return login(s.users.get(id), "登录成功");
		});
		m.put("/m/user/simple/register/do", r -> {
			String email = r.req("email", "请输入邮箱").trim(), name = r.req("name", "请输入昵称").trim(), pw = r.req("password", "请输入密码");
			if (s.byEmail(email) != null)
				throw new Fail(409, "该邮箱已被注册");
			if (s.byName(name) != null)
				throw new Fail(409, "该昵称已被使用");
			byte[] head = r.files.get("image");
			if (head != null)
				size(head);
			User u = s.addUser(email, name, pw);
			if (head != null)
				u.head = saveHead(u, head);
			return login(u, "注册成功");
		});
		m.put("/m/user/retrieve/pw", r -> {
			String email = r.req("email", "请输入邮箱").trim();
			if (s.byEmail(email) == null)
				throw new Fail(404, "该邮箱尚未注册");
			record("retrievePw", r);
			return ok("密码重置邮件已发送至 " + email);
		});
		m.put("/m/user/cpw/do", r -> {
			User me = r.need();
			if (me.password == null || !md5(me.password).equalsIgnoreCase(String.valueOf(r.p("oldPwd"))))
				throw new Fail(403, "原密码错误");
			me.password = r.req("newPwd", "请输入新密码");
			s.sessions.values().removeIf(id -> id.equals(me.id));
			return ok("修改成功").put("authorizedCode", s.token(me));
		});
		m.put("/m/user/change/head/do", r -> {
			User me = r.need();
			byte[] head = r.files.get("image");
			if (head == null)
				throw new Fail(400, "请选择头像");
			size(head);
			me.head = saveHead(me, head);
			return ok("头像修改成功").put("url", me.head);
		});
		m.put("/m/user/my/info/c/update/do", this::updateInfo);
		m.put("/m/user/detail", this::detail);
		m.put("/m/user/info/view", this::detail);
		m.put("/m/some/info/login/view", this::initInfo);
		m.put("/m/user/init/my/info", this::initInfo);
		m.put("/m/user/event/aggregate/no/read/count/view", r -> {
			User me = r.need();
			int events = unreadEvents(me, r), talks = unreadTalks(me);
			return ok("").put("noReadCount", events + talks)
					.put("count", new JSONObject().put("unreadEventCount", events).put("unreadMessageCount", talks));
		});
		m.put("/m/user/visit/using", r -> {
			record("visit", r);
			return ok("");
		});
		m.put("/m/google/point/correct", r -> ok("").put("latitude", r.d("latitude", 0)).put("longitude", r.d("longitude", 0)));
		m.put("/m/feedback/add/do", r -> {
			r.req("content", "请输入反馈内容");
			record("feedback", r);
			return ok("感谢您的反馈");
		});
		m.put("/m/user/all/privacy/set", r -> {
			User me = r.need();
			int lv = r.i("lv", 0);
			if (r.i("typeId", 0) != 1 || lv != 1 && lv != -1)
				throw new Fail(400, "无效的设置");
			me.positionLv = lv;
			return ok("设置成功");
		});
		m.put("/m/user/privacy/view", r -> ok("").put("privacy", privacy(r.need())));
		m.put("/m/sns/default/follow/do", r -> {
			User me = r.need();
			me.followType = r.i("followType", 0);
			me.followAnswered = true;
			return ok("");
		});
		m.put("/sync/state/view", r -> {
			User me = r.need();
			String t = r.p("upwd");
			JSONArray a = new JSONArray();
			for (int i = 1; i <= SNS.length; i++)
				a.put(new JSONObject().put("syncId", String.valueOf(i)).put("name", SNS[i - 1]).put("needBorwer", i != 4)
						.put("bindurl", "/sync/web/bind?syncId=" + i + "&t=" + t + "&userId=")
						.put("loginurl", "/sync/web/login?syncId=" + i + "&uuid=")
						.put("isbind", bound(me, String.valueOf(i)) != null).put("logoPath", String.valueOf(i - 1)));
			return ok("").put("sync", a);
		});
		m.put("/sync/bind", r -> {
			User me = r.need();
			String id = r.req("syncId", "缺少syncId"), account = r.req("account", "请输入账号").trim(), pw = r.req("password", "请输入密码");
			if (Integer.parseInt(id) < 1 || Integer.parseInt(id) > SNS.length)
				throw new Fail(400, "不支持的同步网站");
			if (s.boundElsewhere(me, id, account) != null)
				throw new Fail(409, "该账号已绑定其他用户");
			s.bind(me, id, account, pw);
			return ok("绑定成功").put("syncSNS", syncFlags(me));
		});
		m.put("/sync/unbind", r -> {
			User me = r.need();
			if (!s.bindings.remove(bound(me, r.req("syncId", "缺少syncId"))))
				throw new Fail(404, "尚未绑定");
			return ok("解除绑定成功");
		});
	}

	JSONObject login(User u, String message) throws JSONException {
		return ok(message).put("userId", u.id).put("authorizedCode", s.token(u)).put("account", u.account)
				.put("name", u.name).put("head", u.head).put("syncSNS", syncFlags(u));
	}

	String saveHead(User u, byte[] b) {
		String path = "/img/" + s.stamp + "/u/" + u.id + "/" + s.next() + ".jpg";
		s.files.put(path, b);
		return path;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	JSONObject privacy(User u) throws JSONException {
		return new JSONObject().put("positionLv", u.positionLv).put("repostLv", u.repostLv);
	}

	JSONObject updateInfo(Req r) throws Exception {
		User me = r.need();
		String name = r.p("name");
		if (name != null) {
			name = name.trim();
			if (name.isEmpty())
				throw new Fail(400, "昵称不能为空");
			if (s.byName(name) != null && s.byName(name) != me)
				throw new Fail(409, "该昵称已被使用");
			me.name = name;
		}
		if (r.p("gender") != null)
			me.gender = Integer.signum(r.i("gender", 0));
		if (r.p("birthday") != null)
			me.birthday = r.p("birthday").matches("\\d{4}-\\d{2}-\\d{2}") ? r.p("birthday") : null;
		if (r.p("mobileNo") != null)
			me.mobileNo = r.p("mobileNo");
		me.mobileNoOpenLv = openLv(r.i("mobileNoOpenLv", me.mobileNoOpenLv));
		me.emailOpenLv = openLv(r.i("emailOpenLv", me.emailOpenLv));
		if (r.p("qq") != null)
			me.qq = r.p("qq");
		if (r.p("msn") != null)
			me.msn = r.p("msn");
		if (r.p("blog") != null)
			me.blog = r.p("blog");
		String d = r.p("myDescribe");
		if (d != null && !d.equals(me.myDescribe == null ? "" : me.myDescribe)) {
			me.myDescribe = d;
			s.event(31, me, null, true).content = d;
		}
		return ok("修改成功");
	}

	static int openLv(int lv) {
		return lv == 1 || lv == 10 ? lv : 0;
	}

	/** Level 0: everyone; 1: the users who follow the owner; 10: the owner only. */
	boolean open(int lv, User u, User v) {
		return u == v || lv == 0 || lv == 1 && s.follows(v, u);
	}

	JSONObject detail(Req r) throws Exception {
		User v = r.viewer("myId"), u = target(r, "userId");
		JSONObject j = new JSONObject().put("gender", u.gender).put("birthday", u.birthday)
				.put("mobileNoOpenLv", u.mobileNoOpenLv).put("emailOpenLv", u.emailOpenLv).put("myDescribe", u.myDescribe)
				.put("name", u.name).put("qq", u.qq).put("msn", u.msn).put("blog", u.blog).put("simgpath", u.head);
		if (u == v)
			j.put("account", u.account);
		if (open(u.mobileNoOpenLv, u, v))
			j.put("mobileNo", u.mobileNo);
		if (open(u.emailOpenLv, u, v))
			j.put("email", u.email);
		return ok("").put("user", j);
	}

	/** Records the device and its position, then answers the user's settings and unread counts. */
	JSONObject initInfo(Req r) throws Exception {
		User me = r.need();
		double lat = r.d("p.latitude", 361), lon = r.d("p.longitude", 361);
		if (lat < 361 && lon < 361) {
			me.lat = lat;
			me.lon = lon;
			me.address.clear();
			for (String k : EA)
				if (r.p("ea." + k) != null)
					me.address.put(k, r.p("ea." + k));
		}
		for (String k : new String[] {"mobileType", "osId", "osVer", "number", "simPhoneId", "ver", "brand", "type"})
			if (r.p(k) != null)
				me.device.put(k, r.p(k));
		return ok("").put("privacy", privacy(me)).put("syncSNS", syncFlags(me))
				.put("count", new JSONObject().put("unreadEventCount", unreadEvents(me, r)).put("unreadMessageCount", unreadTalks(me)))
				.put("versionInfo", new JSONObject().put("versionCode", s.versionCode).put("content", s.versionContent).put("downloadURL", s.downloadURL))
				.put("followDialog", new JSONObject().put("show", bound(me, "1") != null && !me.followAnswered));
	}
}
