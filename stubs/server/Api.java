/*
 * Part of the replacement of the app's own server (a test stand-in, not app code): the JSON objects
 * the app's entity classes parse, paging, and the steps several paths share. Every object is
 * computed from the store for one viewer.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Store.Comment;
import server.Store.Event;
import server.Store.Photo;
import server.Store.User;
import server.StubServer.Fail;
import server.StubServer.Req;
import server.StubServer.Route;

abstract class Api {
	/** An @nick ends where the app's nickname rule forbids a character (logic/PXDataFormat). */
	private static final Pattern MENTION = Pattern.compile("@([^.;,。，；#~\\s@]+)");
	final Store s;

	Api(Store s) {
		this.s = s;
	}

	abstract void routes(Map<String, Route> m);

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("code", 200).put("message", message);
	}

	static JSONArray array(List<JSONObject> l) {
		return new JSONArray(l);
	}

	/** Width and height of an uploaded image, read from the image itself. */
	static int[] size(byte[] b) throws IOException {
		BufferedImage i = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
		if (i == null)
			throw new Fail(400, "图片格式错误");
		return new int[] {i.getWidth(), i.getHeight()};
	}

	void record(String kind, Req r) {
		Map<String, String> m = new HashMap<String, String>();
		for (String k : r.params.keySet())
			m.put(k, r.p(k));
		m.put("kind", kind);
		m.put("create", time(System.currentTimeMillis()));
		s.records.add(m);
	}

	Photo photo(Req r) {
		Photo p = r.p("photoId") == null ? null : s.photos.get(r.p("photoId"));
		if (p == null)
			throw new Fail(404, "照片不存在");
		return p;
	}

	User target(Req r, String key) {
		User u = r.user(key);
		if (u == null)
			throw new Fail(404, "用户不存在");
		return u;
	}

	/** The request's time token (a seq of the store), or now. */
	long time(Req r) {
		try {
			return Long.parseLong(r.p("time"));
		} catch (RuntimeException e) {
			return s.now();
		}
	}

	/** Cuts the list at the request's time token (by seq), takes the page, and writes pageView and time. */
	<T> List<T> page(Req r, List<T> items, ToLongFunction<T> seq, int defMax, JSONObject out) throws JSONException {
		long time = time(r);
		List<T> cut = new ArrayList<T>();
		for (T t : items)
			if (seq == null || seq.applyAsLong(t) <= time)
				cut.add(t);
		int max = r.i("pv.maxResults", defMax), cur = Math.max(0, r.i("pv.currentPage", 0)), n = cut.size();
		if (max <= 0)
			max = defMax;
		out.put("pageView", new JSONObject().put("currentPage", cur).put("totalPage", (n + max - 1) / max)
				.put("totalRecords", n).put("maxResults", max));
		out.put("time", String.valueOf(time));
		return cut.subList(Math.min(cur * max, n), Math.min(cur * max + max, n));
	}

	int photoCount(User u) {
		return s.photosOf(u.id).size();
	}

	JSONObject sUser(User u, User v) throws JSONException {
		return new JSONObject().put("id", u.id).put("name", u.name).put("simgpath", u.head)
				.put("account", u == v ? u.account : null).put("isCite", s.follows(v, u)).put("isBlack", s.eitherBlack(v, u));
	}

	JSONObject diaryInfo(User u, User v) throws JSONException {
		return new JSONObject().put("userId", u.id).put("name", u.name).put("simgpath", u.head)
				.put("myDescribe", u.myDescribe).put("photo", photoCount(u))
				.put("fans", s.count(s.follows, u.id, false)).put("follow", s.count(s.follows, u.id, true))
				.put("support", s.count(s.supports, u.id, true)).put("isCite", s.follows(v, u))
				.put("isFans", s.follows(u, v)).put("isBlack", s.blacked(v, u)).put("remark", "");
	}

	JSONObject userInfo(User u) throws JSONException {
		return new JSONObject().put("userId", u.id).put("name", u.name).put("imagePath", u.head)
				.put("photo", photoCount(u)).put("support", s.count(s.supports, u.id, true))
				.put("fans", s.count(s.follows, u.id, false)).put("cite", s.count(s.follows, u.id, true));
	}

	JSONObject fansUser(User u) throws JSONException {
		return new JSONObject().put("id", u.id).put("name", u.name).put("simgpath", u.head).put("myDescribe", u.myDescribe);
	}

	JSONObject simPhoto(Photo p) throws JSONException {
		return new JSONObject().put("id", p.id).put("smpath", p.small);
	}

	JSONObject parentPhoto(Photo p, User v) throws JSONException {
		return new JSONObject().put("id", p.id).put("name", p.name).put("smpath", p.small)
				.put("user", sUser(s.users.get(p.userId), v));
	}

	JSONObject comment(Comment c, User v) throws JSONException {
		JSONObject j = new JSONObject().put("id", c.id).put("content", c.content).put("create", time(c.create))
				.put("user", sUser(s.users.get(c.userId), v));
		if (c.replyUserId != null)
			j.put("replyUser", sUser(s.users.get(c.replyUserId), v));
		return j;
	}

	List<Comment> comments(Photo p) {
		List<Comment> l = s.commentsOf(p.id);
		l.sort((a, b) -> Long.compare(b.seq, a.seq));
		return l;
	}

	/** A repost only when its original may be reposted too. Owner: always; blacklist either way: never; level 1 anyone, 0 users the owner follows, -1 nobody else. */
	boolean canRepost(Photo p, User v) {
		if (p.parentId != null && !canRepost(s.photos.get(p.parentId), v))
			return false;
		User o = s.users.get(p.userId);
		if (o == v)
			return true;
		if (s.eitherBlack(o, v))
			return false;
		return p.repostLv == 1 || p.repostLv == 0 && s.follows(o, v);
	}

	JSONObject photo(Photo p, User v, int commentCount) throws JSONException {
		JSONObject j = new JSONObject().put("photoId", p.id).put("name", p.name == null ? "" : p.name)
				.put("create", time(p.create)).put("user", sUser(s.users.get(p.userId), v))
				.put("bimgpath", p.big).put("srcimgpath", p.src).put("smpath", p.small).put("type", p.type)
				.put("canRepost", canRepost(p, v)).put("myRepostLv", p.repostLv)
				.put("count", new JSONObject().put("support", s.count(s.supports, p.id, false))
						.put("comment", s.commentsOf(p.id).size()).put("click", p.click).put("repost", s.reposts(p.id)))
				.put("tags", new JSONArray(p.tags)).put("isSupport", v != null && s.rel(s.supports, v.id, p.id) != null)
				.put("isGif", p.gif).put("bimgsize", new JSONObject().put("width", p.width).put("height", p.height));
		if (p.parentId != null)
			j.put("parent", parentPhoto(s.photos.get(p.parentId), v));
		if (p.gif)
			j.put("gifDelay", p.delay).put("gifSourcePath", p.gifPath);
		if (p.lat != null) {
			JSONObject a = new JSONObject();
			for (String k : new String[] {"countryName", "administrativeAreaName", "localityName", "subLocalityName", "thoroughfareName", "feature"})
				a.put(k, p.address.containsKey(k) ? p.address.get(k) : "");
			j.put("address", a).put("point", new JSONObject().put("latitude", p.lat).put("longitude", p.lon));
		}
		List<JSONObject> cs = new ArrayList<JSONObject>();
		for (Comment c : comments(p))
			if (cs.size() < commentCount)
				cs.add(comment(c, v));
		return j.put("comments", array(cs));
	}

	/** A page of Photo objects (the PhotoPageModel lists), newest first unless the list is ranked. */
	JSONObject photoPage(Req r, List<Photo> list, User v) throws JSONException {
		JSONObject out = ok("");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Photo p : page(r, list, p -> p.seq, 20, out))
			l.add(photo(p, v, r.i("commentCount", 5)));
		return out.put("photos", array(l));
	}

	static List<Photo> newest(Iterable<Photo> photos) {
		List<Photo> l = new ArrayList<Photo>();
		for (Photo p : photos)
			l.add(p);
		l.sort((a, b) -> Long.compare(b.seq, a.seq));
		return l;
	}

	/** The existing users named by @nick in a text, without the writer and without users who blacklisted the writer. */
	List<User> mentioned(String text, User writer) {
		List<User> l = new ArrayList<User>();
		if (text == null)
			return l;
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			User u = s.byName(m.group(1));
			if (u != null && u != writer && !l.contains(u) && !s.blacked(u, writer))
				l.add(u);
		}
		for (User u : l)
			s.addRel(s.mentions, writer.id, u.id);
		return l;
	}

	/** Stores a comment (or reply) with its notifications: 2 to the owner, 3 to the replied user, 37/38 to the mentioned. */
	Comment addComment(User me, Photo p, String content, User replyTo) {
		Comment c = new Comment();
		c.seq = s.next();
		c.id = "c" + c.seq;
		c.photoId = p.id;
		c.userId = me.id;
		c.replyUserId = replyTo == null ? null : replyTo.id;
		c.content = content;
		c.create = System.currentTimeMillis();
		s.comments.put(c.id, c);
		User owner = s.users.get(p.userId);
		if (replyTo != null) {
			s.event(3, me, replyTo, true).commentId = c.id;
			if (owner != me && owner != replyTo)
				s.event(2, me, owner, false).commentId = c.id;
		} else {
			s.event(2, me, owner, true).commentId = c.id;
		}
		for (User u : mentioned(content, me))
			if (u != owner && u != replyTo)
				s.event(replyTo == null ? 37 : 38, me, u, false).commentId = c.id;
		return c;
	}

	/** An event as the app reads it, or null when what it names is gone. */
	JSONObject event(Event e, User v) throws JSONException {
		JSONObject j = new JSONObject().put("eventId", e.id).put("type", e.type).put("read", e.read)
				.put("create", time(e.create)).put("user", sUser(s.users.get(e.actor), v));
		switch (e.type) {
		case 1:
			if (s.rel(s.follows, e.actor, e.target) == null)
				return null;
			return j.put("follows", new JSONArray().put(sUser(s.users.get(e.target), v)));
		case 15:
			JSONArray fans = new JSONArray();
			for (String id : e.userIds)
				if (s.rel(s.follows, id, e.recipient) != null)
					fans.put(sUser(s.users.get(id), v));
			return fans.length() == 0 ? null : j.put("fans", fans);
		case 20:
		case 22:
			JSONArray known = new JSONArray();
			for (String id : e.userIds)
				known.put(sUser(s.users.get(id), v));
			return j.put("sns", new JSONObject().put("snsId", e.target).put("snsName", AccountApi.SNS[Integer.parseInt(e.target) - 1]))
					.put("snsFollowers", known);
		case 2:
		case 3:
		case 37:
		case 38:
			Comment c = s.comments.get(e.commentId);
			if (c == null)
				return null;
			Photo p = s.photos.get(c.photoId);
			JSONObject x = new JSONObject().put("content", c.content).put("photo", simPhoto(p));
			if (e.type == 2 || e.type == 37)
				return j.put("comment", x.put("photo_owner", sUser(s.users.get(p.userId), v)));
			return j.put("reply", x.put("replyTo", sUser(s.users.get(c.replyUserId), v)));
		case 4:
			JSONArray a = new JSONArray();
			for (String id : e.photoIds)
				if (s.photos.containsKey(id) && s.rel(s.supports, e.actor, id) != null)
					a.put(simPhoto(s.photos.get(id)));
			return a.length() == 0 ? null : j.put("photos", a);
		case 31:
			return j.put("describeRecord", new JSONObject().put("id", e.id).put("content", e.content));
		case 35:
		case 36:
			Photo q = s.photos.get(e.photoId);
			return q == null ? null : j.put("photo", parentPhoto(q, v));
		}
		return null;
	}

	/** The recipient's notifications (newest first) after the feed's filters, each with what it names. */
	List<Event> selfEvents(User me, boolean withoutMentions, boolean withoutFans) throws JSONException {
		List<Event> l = new ArrayList<Event>();
		for (Event e : s.events)
			if (me.id.equals(e.recipient) && !(withoutMentions && e.type >= 35) && !(withoutFans && (e.type == 1 || e.type == 15))
					&& event(e, me) != null)
				l.add(e);
		l.sort((a, b) -> Long.compare(b.seq, a.seq));
		return l;
	}

	int unreadEvents(User me, Req r) throws JSONException {
		int n = 0;
		for (Event e : selfEvents(me, r.b("withoutMentions"), r.b("isNotNewFansEvent")))
			if (!e.read)
				n++;
		return n;
	}

	int unreadTalks(User me) {
		int n = 0;
		for (Store.Talk t : s.talks.values())
			if (unread(t, me))
				n++;
		return n;
	}

	boolean unread(Store.Talk t, User me) {
		if (!me.id.equals(t.a) && !me.id.equals(t.b) || t.deletedFor.contains(me.id))
			return false;
		Long read = t.readSeq.get(me.id);
		for (Store.Reply x : t.replies)
			if (!x.userId.equals(me.id) && (read == null || x.seq > read))
				return true;
		return false;
	}

	JSONObject syncFlags(User u) throws JSONException {
		return new JSONObject().put("sinaBind", bound(u, "1") != null).put("qqBind", bound(u, "2") != null)
				.put("renrenBind", bound(u, "3") != null).put("kaixin001Bind", bound(u, "4") != null);
	}

	Store.Binding bound(User u, String syncId) {
		for (Store.Binding b : s.bindings)
			if (b.userId.equals(u.id) && b.syncId.equals(syncId))
				return b;
		return null;
	}
}
