/*
 * Part of the replacement of the app's own server (a test stand-in, not app code): user lists,
 * follows, blacklist, private messages and the event feeds.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Store.Event;
import server.Store.Photo;
import server.Store.Reply;
import server.Store.Talk;
import server.Store.User;
import server.StubServer.Fail;
import server.StubServer.Req;
import server.StubServer.Route;

class SocialApi extends Api {
	/** A user seen within this time (ms) is online. */
	static final long ONLINE_MS = 10 * 60 * 1000;

	SocialApi(Store s) {
		super(s);
	}

	@Override
	void routes(Map<String, Route> m) {
		m.put("/m/user/search/view", r -> {
			String kw = r.p("kw") == null ? "" : r.p("kw").trim().toLowerCase();
			List<User> l = new ArrayList<User>();
			for (User u : s.users.values())
				if (!kw.isEmpty() && u.name.toLowerCase().contains(kw))
					l.add(u);
			l.sort((a, b) -> match(a, kw) != match(b, kw) ? match(a, kw) - match(b, kw)
					: s.count(s.follows, b.id, false) - s.count(s.follows, a.id, false));
			return userPage(r, l, r.viewer("userId"));
		});
		m.put("/m/user/follow/user/view", r -> userPage(r, s.ends(s.follows, target(r, "targetId").id, true), r.viewer("myId")));
		m.put("/m/user/fans/n/view", r -> userPage(r, s.ends(s.follows, target(r, "targetId").id, false), r.viewer("myId")));
		m.put("/m/photo/support/user/view", r -> userPage(r, s.ends(s.supports, photo(r).id, false), r.viewer("userId")));
		m.put("/m/user/search/my/followers/view", r -> fansPage(r, s.ends(s.follows, r.need().id, true)));
		m.put("/m/user/search/my/fans/view", r -> fansPage(r, s.ends(s.follows, r.need().id, false)));
		m.put("/m/user/mention/view", r -> {
			List<User> l = s.ends(s.mentions, r.need().id, true);
			return fansPage(r, l.subList(0, Math.min(20, l.size())));
		});
		m.put("/m/user/recommend", r -> {
			User v = r.viewer("userId");
			List<User> l = new ArrayList<User>();
			for (User u : s.users.values())
				if (u != v && !s.follows(v, u) && !s.eitherBlack(v, u) && photoCount(u) > 0)
					l.add(u);
			l.sort((a, b) -> s.count(s.follows, b.id, false) != s.count(s.follows, a.id, false)
					? s.count(s.follows, b.id, false) - s.count(s.follows, a.id, false) : photoCount(b) - photoCount(a));
			JSONArray a = new JSONArray();
			for (User u : l.subList(0, Math.min(20, l.size()))) {
				List<Photo> ps = newest(s.photosOf(u.id));
				JSONArray photos = new JSONArray();
				for (int i = 0; i < 8; i++)
					photos.put(new JSONObject().put("path", ps.get(i % ps.size()).small));
				a.put(sUser(u, v).put("photos", photos));
			}
			return ok("").put("users", a);
		});
		m.put("/m/doyen/user/view", r -> {
			User v = r.viewer("userId");
			List<User> all = new ArrayList<User>(s.users.values());
			JSONObject out = ok("").put("new", top(all, u -> (int) u.seq, v)).put("photo", top(all, u -> photoCount(u), v))
					.put("comment", top(all, u -> s.commentsBy(u.id), v)).put("follow", top(all, u -> s.count(s.follows, u.id, true), v))
					.put("fans", top(all, u -> s.count(s.follows, u.id, false), v));
			all.sort((a, b) -> s.count(s.follows, b.id, false) != s.count(s.follows, a.id, false)
					? s.count(s.follows, b.id, false) - s.count(s.follows, a.id, false) : photoCount(b) - photoCount(a));
			return all.isEmpty() ? out : out.put("top", userInfo(all.get(0)));
		});
		m.put("/m/user/point/online/view", this::near);
		m.put("/m/user/point/online/simple/view", this::near);
		m.put("/m/user/cite/add/do", r -> {
			follow(r.need(), target(r, "targetId"));
			return ok("关注成功");
		});
		m.put("/m/user/cite/cancel/do", r -> {
			s.removeRel(s.follows, r.need().id, target(r, "targetId").id);
			return ok("已取消关注");
		});
		m.put("/m/user/cite/mult/add/do", r -> {
			User me = r.need();
			for (String id : r.all("targetIds"))
				if (s.users.containsKey(id))
					try {
						follow(me, s.users.get(id));
					} catch (Fail f) {
					}
			return ok("关注成功");
		});
		m.put("/m/blacklist/me/view", r -> {
			User me = r.need();
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Store.Rel x : page(r, s.of(s.blacklist, me.id, true), x -> x.seq, 20, out))
				a.put(new JSONObject().put("user", diaryInfo(s.users.get(x.to), me)).put("remark", x.remark));
			return out.put("blacklists", a);
		});
		m.put("/m/blacklist/add/do", r -> {
			User me = r.need(), t = target(r, "targetId");
			if (t == me)
				throw new Fail(400, "不能把自己加入黑名单");
			s.addRel(s.blacklist, me.id, t.id);
			s.removeRel(s.follows, me.id, t.id);
			s.removeRel(s.follows, t.id, me.id);
			return ok("已加入黑名单");
		});
		m.put("/m/blacklist/cancel/do", r -> {
			s.removeRel(s.blacklist, r.need().id, target(r, "targetId").id);
			return ok("已移出黑名单");
		});
		m.put("/m/message/me/view", r -> {
			User me = r.need();
			List<Talk> l = new ArrayList<Talk>();
			for (Talk t : s.talks.values())
				if ((me.id.equals(t.a) || me.id.equals(t.b)) && !t.deletedFor.contains(me.id))
					l.add(t);
			l.sort((a, b) -> Long.compare(last(b).seq, last(a).seq));
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Talk t : page(r, l, t -> last(t).seq, 20, out)) {
				a.put(new JSONObject().put("id", t.id).put("user", sUser(s.users.get(me.id.equals(t.a) ? t.b : t.a), me))
						.put("content", last(t).content).put("last", time(last(t).create)).put("read", !unread(t, me)));
				t.readSeq.put(me.id, last(t).seq);
			}
			return out.put("messages", a);
		});
		m.put("/m/message/detail", r -> {
			User me = r.need();
			Talk t = talk(r, me);
			List<Reply> l = new ArrayList<Reply>(t.replies);
			l.sort((a, b) -> Long.compare(b.seq, a.seq));
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Reply x : page(r, l, x -> x.seq, 20, out))
				a.put(reply(x, me));
			t.readSeq.put(me.id, last(t).seq);
			return out.put("replies", a);
		});
		m.put("/m/message/add/do", r -> {
			User me = r.need();
			Talk t = s.talks.get(r.p("messageId"));
			if (t != null && !me.id.equals(t.a) && !me.id.equals(t.b))
				t = null;
			User to = r.p("toUserId") != null ? target(r, "toUserId") : t == null ? null : s.users.get(me.id.equals(t.a) ? t.b : t.a);
			if (to == null)
				throw new Fail(400, "请选择收信人");
			if (to == me)
				throw new Fail(400, "不能给自己发私信");
			if (s.blacked(to, me))
				throw new Fail(403, "对方已将你加入黑名单，不能发私信");
			String content = r.req("content", "私信内容不能为空");
			if (t == null || !to.id.equals(t.a) && !to.id.equals(t.b))
				t = between(me, to);
			Reply x = new Reply();
			x.seq = s.next();
			x.id = "r" + x.seq;
			x.userId = me.id;
			x.content = content;
			x.create = System.currentTimeMillis();
			t.replies.add(x);
			t.deletedFor.clear();
			t.readSeq.put(me.id, x.seq);
			return new JSONObject().put("code", 200).put("message", new JSONObject().put("lastReply", reply(x, me)));
		});
		m.put("/m/message/delete/do", r -> {
			User me = r.need();
			Talk t = talk(r, me);
			t.deletedFor.add(me.id);
			if (t.deletedFor.contains(t.a) && t.deletedFor.contains(t.b))
				s.talks.remove(t.id);
			return ok("删除成功");
		});
		m.put("/m/user/event/aggregate/view", r -> {
			User me = r.need();
			boolean self = r.i("type", 0) == 1;
			List<Event> l = self ? selfEvents(me, r.b("withoutMentions"), r.b("isNotNewFansEvent")) : new ArrayList<Event>();
			if (!self) {
				for (Event e : s.events)
					if (e.feed && s.follows(me, s.users.get(e.actor)) && !(e.type == 31 && r.b("withoutUserChangeDescribe"))
							&& event(e, me) != null)
						l.add(e);
				l.sort((a, b) -> Long.compare(b.seq, a.seq));
			}
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Event e : page(r, l, e -> e.seq, 20, out)) {
				a.put(event(e, me));
				if (self)
					e.read = true;
			}
			return out.put("events", a);
		});
	}

	/** 0 the name is the search text, 1 it starts with it, 2 it contains it. */
	static int match(User u, String kw) {
		String n = u.name.toLowerCase();
		return n.equals(kw) ? 0 : n.startsWith(kw) ? 1 : 2;
	}

	JSONObject userPage(Req r, List<User> users, User v) throws JSONException {
		JSONObject out = ok("");
		JSONArray a = new JSONArray();
		for (User u : page(r, users, null, 20, out))
			a.put(diaryInfo(u, v));
		return out.put("users", a);
	}

	/** FansUser lists, filtered by the optional name text kw. */
	JSONObject fansPage(Req r, List<User> users) throws JSONException {
		String kw = r.p("kw") == null ? "" : r.p("kw").trim().toLowerCase();
		users.removeIf(u -> !u.name.toLowerCase().contains(kw));
		JSONObject out = ok("");
		JSONArray a = new JSONArray();
		for (User u : page(r, users, null, 20, out))
			a.put(fansUser(u));
		return out.put("users", a);
	}

	/** At most 8 users with the highest score above 0 (Daren rows hold 8). */
	JSONArray top(List<User> all, ToIntFunction<User> score, User v) throws JSONException {
		List<User> l = new ArrayList<User>(all);
		l.removeIf(u -> score.applyAsInt(u) <= 0);
		l.sort((a, b) -> score.applyAsInt(b) - score.applyAsInt(a));
		JSONArray a = new JSONArray();
		for (User u : l.subList(0, Math.min(8, l.size())))
			a.put(sUser(u, v));
		return a;
	}

	/** Users who share their position, nearest to the given point first (most recently seen first when it is unknown). */
	JSONObject near(Req r) throws JSONException {
		User v = r.viewer("userId");
		double lat = r.d("p.latitude", 361), lon = r.d("p.longitude", 361);
		boolean known = lat < 361 && lon < 361;
		long now = System.currentTimeMillis();
		List<User> l = new ArrayList<User>();
		for (User u : s.users.values())
			if (u.lat != null && u.positionLv != -1 && (!r.b("onlyOnline") || now - u.lastSeen <= ONLINE_MS))
				l.add(u);
		l.sort((a, b) -> known ? Double.compare(PhotoApi.km(lat, lon, a.lat, a.lon), PhotoApi.km(lat, lon, b.lat, b.lon))
				: Long.compare(b.lastSeen, a.lastSeen));
		JSONObject out = ok("");
		JSONArray a = new JSONArray();
		for (User u : page(r, l, null, 20, out))
			a.put(sUser(u, v).put("online", now - u.lastSeen <= ONLINE_MS).put("myDescribe", u.myDescribe)
					.put("point", new JSONObject().put("latitude", u.lat).put("longitude", u.lon)));
		return out.put("users", a);
	}

	/**
	 * Follows t (once) and tells t: event type 1 (renewed on a second follow), also shown to the follower's own followers.
	 * While t has not read the notice of an earlier new fan, the new fans are told together in one type 15.
	 */
	void follow(User me, User t) {
		if (t == me)
			throw new Fail(400, "不能关注自己");
		if (s.blacked(t, me))
			throw new Fail(403, "对方已将你加入黑名单，不能关注");
		if (s.follows(me, t))
			return;
		s.addRel(s.follows, me.id, t.id);
		Event e = null, fans = null;
		for (Event x : s.events)
			if (x.type == 1 && x.actor.equals(me.id) && x.target.equals(t.id))
				e = x;
			else if ((x.type == 1 || x.type == 15) && t.id.equals(x.recipient) && !x.read)
				fans = x;
		if (e == null)
			(e = s.event(1, me, t, true)).target = t.id;
		e.seq = s.next();
		e.create = System.currentTimeMillis();
		e.read = false;
		e.recipient = t.id;
		if (fans == null)
			return;
		if (fans.type == 1) {
			Event one = fans;
			one.recipient = null;
			(fans = s.event(15, me, t, false)).userIds.add(one.actor);
		}
		fans.userIds.remove(me.id);
		fans.userIds.add(me.id);
		fans.actor = me.id;
		fans.seq = s.next();
		fans.create = System.currentTimeMillis();
		e.recipient = null;
	}

	Reply last(Talk t) {
		return t.replies.get(t.replies.size() - 1);
	}

	JSONObject reply(Reply x, User v) throws JSONException {
		return new JSONObject().put("id", x.id).put("user", sUser(s.users.get(x.userId), v)).put("content", x.content)
				.put("create", time(x.create));
	}

	/** The conversation messageId, which the user must be part of. */
	Talk talk(Req r, User me) {
		Talk t = s.talks.get(r.req("messageId", "缺少messageId"));
		if (t == null || !me.id.equals(t.a) && !me.id.equals(t.b))
			throw new Fail(404, "私信不存在");
		return t;
	}

	Talk between(User a, User b) {
		for (Talk t : s.talks.values())
			if (t.a.equals(a.id) && t.b.equals(b.id) || t.a.equals(b.id) && t.b.equals(a.id))
				return t;
		Talk t = new Talk();
		t.id = "m" + s.next();
		t.a = a.id;
		t.b = b.id;
		s.talks.put(t.id, t);
		return t;
	}
}
