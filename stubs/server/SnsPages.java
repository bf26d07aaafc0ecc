/*
 * A stand-in for the outside SNS sign-in and bind pages (sina, qq, renren, kaixin001; not app code):
 * the pages behind loginurl / bindurl of /sync/state/view, opened by the app's WebBrowser. No real
 * OAuth: the page asks for the SNS account and password, records the login (uuid → user) or the
 * binding, and closes the browser through window.javascriptCallback.close() (ui/WebBrowser).
 */
package server;

import java.util.Map;

import server.Store.User;
import server.StubServer.Req;
import server.StubServer.Route;

final class SnsPages {
	private SnsPages() {
	}

	static void routes(Store s, Map<String, Route> m) {
		m.put("/sync/web/login", r -> page(s, r, "/sync/web/login", "uuid"));
		m.put("/sync/web/bind", r -> page(s, r, "/sync/web/bind", "t", "userId"));
	}

	private static String page(Store s, Req r, String path, String... keep) {
		int id = r.i("syncId", 0);
		if (id < 1 || id > AccountApi.SNS.length)
			return html("没有这个网站", "");
		String sns = AccountApi.SNS[id - 1], account = r.p("account"), pw = r.p("password");
		if (account == null || account.trim().isEmpty() || pw == null || pw.isEmpty())
			return form(r, path, sns, "", keep);
		account = account.trim();
		if (path.endsWith("login")) {
			User u = s.snsUser(String.valueOf(id), account, pw);
			if (u == null)
				return form(r, path, sns, "账号或密码错误", keep);
			s.pendingLogins.put(r.req("uuid", "缺少uuid"), u.id);
			return html(sns + "登录成功", "<script>window.javascriptCallback.close();</script>");
		}
		String token = r.p("t") == null ? null : s.sessions.get(r.p("t"));
		User u = token != null ? s.users.get(token) : r.user("userId");
		if (u == null)
			return html("请先登录", "");
		if (s.boundElsewhere(u, String.valueOf(id), account) != null)
			return form(r, path, sns, "该账号已绑定其他用户", keep);
		s.bind(u, String.valueOf(id), account, pw);
		return html(sns + "绑定成功", "<script>window.javascriptCallback.close();</script>");
	}

	private static String form(Req r, String path, String sns, String error, String... keep) {
		StringBuilder b = new StringBuilder("<p>" + error + "</p><form method=\"post\" action=\"" + path + "\">");
		b.append(hidden("syncId", r.p("syncId")));
		for (String k : keep)
			b.append(hidden(k, r.p(k)));
		b.append("<p>" + sns + "账号 <input name=\"account\"></p><p>密码 <input name=\"password\" type=\"password\"></p>");
		return html(sns, b.append("<p><input type=\"submit\" value=\"确定\"></p></form>").toString());
	}

	private static String hidden(String k, String v) {
		return v == null ? "" : "<input type=\"hidden\" name=\"" + k + "\" value=\"" + esc(v) + "\">";
	}

	private static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + body + "</body></html>";
	}
}
