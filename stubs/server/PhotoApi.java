/*
 * Part of the replacement of the app's own server (a test stand-in, not app code): photo feeds,
 * uploads, photo actions, comments, tags, channels and the diary.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Store.Comment;
import server.Store.Photo;
import server.Store.User;
import server.StubServer.Fail;
import server.StubServer.Req;
import server.StubServer.Route;

class PhotoApi extends Api {
	/** Photos within this distance (km) of a point count as taken there. */
	static final double NEAR_KM = 5;
	private static final String[] EA = {"countryName", "administrativeAreaName", "localityName", "subLocalityName", "thoroughfareName", "feature"};

	PhotoApi(Store s) {
		super(s);
	}

	@Override
	void routes(Map<String, Route> m) {
		m.put("/m/photo/cite/view", r -> {
			User me = r.need();
			return photoPage(r, select(p -> {
				User o = s.users.get(p.userId);
				return o == me || s.follows(me, o) && !s.eitherBlack(me, o);
			}), me);
		});
		m.put("/m/photo/new/view", r -> photoPage(r, select(p -> true), r.viewer("userId")));
		m.put("/m/photo/hot/comment/view", r -> {
			List<Photo> l = select(p -> p.type == 1 && !s.commentsOf(p.id).isEmpty());
			l.sort((a, b) -> s.commentsOf(b.id).size() - s.commentsOf(a.id).size());
			return photoPage(r, l, r.viewer("userId"));
		});
		m.put("/m/photo/gif/view", r -> photoPage(r, select(p -> p.type == 1 && p.gif), r.viewer("userId")));
		m.put("/m/photo/point/view", r -> {
			double lat = r.d("p.latitude", 361), lon = r.d("p.longitude", 361);
			List<Photo> l = select(p -> p.lat != null && lat < 361 && lon < 361 && km(lat, lon, p.lat, p.lon) <= NEAR_KM);
			l.sort((a, b) -> Double.compare(km(lat, lon, a.lat, a.lon), km(lat, lon, b.lat, b.lon)));
			return photoPage(r, l, r.viewer("userId"));
		});
		m.put("/m/photo/tag/view", r -> {
			String tag = r.req("tagName", "缺少标签");
			return photoPage(r, select(p -> p.tags.contains(tag)), r.viewer("userId"));
		});
		m.put("/m/photo/user/with/tag", r -> {
			User o = r.user("targetId") != null ? r.user("targetId") : target(r, "userId");
			String tag = r.req("tagName", "缺少标签");
			return photoPage(r, select(p -> p.userId.equals(o.id) && p.tags.contains(tag)), r.viewer("myId"));
		});
		m.put("/m/photo/user/view", this::userPhotos);
		m.put("/m/photo/hot/view", r -> {
			List<Photo> l = select(p -> p.type == 1);
			l.sort((a, b) -> {
				int d = s.count(s.supports, b.id, false) - s.count(s.supports, a.id, false);
				return d != 0 ? d : s.commentsOf(b.id).size() - s.commentsOf(a.id).size();
			});
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Photo p : page(r, l.subList(0, Math.min(48, l.size())), null, 48, out))
				a.put(simPhoto(p));
			return out.put("photos", a);
		});
		m.put("/m/photo/user/support/view", r -> {
			User u = target(r, "userId");
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Store.Rel x : page(r, s.of(s.supports, u.id, true), x -> x.seq, 48, out))
				a.put(simPhoto(s.photos.get(x.to)));
			return out.put("photos", a);
		});
		m.put("/m/photo/detail", r -> {
			Photo p = photo(r);
			p.click++;
			return ok("").put("photo", photo(p, r.viewer("userId"), r.i("commentCount", 5)));
		});
		m.put("/m/photo/add/c/do", this::upload);
		m.put("/m/photo/delete/do", r -> {
			User me = r.need();
			Photo p = photo(r);
			if (!p.userId.equals(me.id))
				throw new Fail(403, "只能删除自己的照片");
			s.deletePhoto(p);
			return ok("删除成功");
		});
		m.put("/m/photo/repost/c/do", this::repost);
		m.put("/m/photo/set/repost/lv/do", r -> {
			User me = r.need();
			Photo p = photo(r);
			if (!p.userId.equals(me.id))
				throw new Fail(403, "只能设置自己的照片");
			p.repostLv = repostLv(r.i("repostLv", p.repostLv));
			return ok("设置成功");
		});
		m.put("/m/photo/support/do", r -> {
			User me = r.need();
			Photo p = photo(r);
			User o = s.users.get(p.userId);
			if (s.eitherBlack(me, o))
				throw new Fail(403, "黑名单用户之间不能推荐照片");
			if (s.rel(s.supports, me.id, p.id) == null) {
				s.addRel(s.supports, me.id, p.id);
				Store.Event e = null;
				for (Store.Event x : s.events)
					if (x.type == 4 && x.actor.equals(me.id) && x.target.equals(o.id))
						e = x;
				if (e == null)
					(e = s.event(4, me, o, true)).target = o.id;
				e.photoIds.add(p.id);
				e.seq = s.next();
				e.create = System.currentTimeMillis();
				e.read = false;
			}
			return ok("");
		});
		m.put("/m/photo/unsupport/do", r -> {
			User me = r.need();
			s.removeRel(s.supports, me.id, photo(r).id);
			return ok("");
		});
		m.put("/m/report/photo/add/do", r -> {
			r.need();
			photo(r);
			record("report", r);
			return ok("举报成功");
		});
		m.put("/m/photo/comment/view", r -> {
			User v = r.viewer("userId");
			JSONObject out = ok("");
			JSONArray a = new JSONArray();
			for (Comment c : page(r, comments(photo(r)), null, 20, out))
				a.put(comment(c, v));
			return out.put("comments", a);
		});
		m.put("/m/photo/comment/add/do", r -> {
			User me = r.need();
			Photo p = photo(r);
			String content = r.req("content", "评论内容不能为空").trim();
			if (s.blacked(s.users.get(p.userId), me))
				throw new Fail(403, "对方已将你加入黑名单，不能评论");
			User to = r.p("replyUserId") == null ? null : target(r, "replyUserId");
			addComment(me, p, content, to);
			return ok("评论成功");
		});
		m.put("/m/photo/comment/delete/do", r -> {
			User me = r.need();
			Comment c = s.comments.get(r.req("commentId", "缺少commentId"));
			if (c == null)
				throw new Fail(404, "评论不存在");
			if (!c.userId.equals(me.id) && !s.photos.get(c.photoId).userId.equals(me.id))
				throw new Fail(403, "不能删除别人的评论");
			s.comments.remove(c.id);
			return ok("删除成功");
		});
		m.put("/m/photo/tag/hot", r -> tagPage(r, select(p -> true)));
		m.put("/m/user/tag/view", r -> {
			User u = target(r, "userId");
			return tagPage(r, select(p -> p.userId.equals(u.id)));
		});
		m.put("/m/photo/tag/useful", r -> {
			User me = r.viewer("userId");
			LinkedHashSet<String> l = new LinkedHashSet<String>();
			for (Photo p : select(p -> me != null && p.userId.equals(me.id)))
				l.addAll(p.tags);
			l.addAll(tags(select(p -> true)).keySet());
			List<String> marks = new ArrayList<String>(l);
			return ok("").put("marks", new JSONArray(marks.subList(0, Math.min(marks.size(), r.i("count", 50)))));
		});
		m.put("/m/channel/index", r -> {
			User v = r.viewer("userId");
			JSONArray a = new JSONArray();
			for (String id : s.channels.keySet()) {
				List<Photo> l = select(p -> id.equals(p.channelId));
				JSONArray hot = new JSONArray(), users = new JSONArray();
				for (Photo p : l.subList(0, Math.min(4, l.size())))
					hot.put(simPhoto(p));
				Map<User, Integer> top = contributors(l);
				for (User u : top.keySet())
					if (users.length() < 4)
						users.put(sUser(u, v));
				a.put(new JSONObject().put("id", id).put("name", s.channels.get(id)).put("hotPhotos", hot)
						.put("hotUserTitle", top.size() + "位用户分享了" + l.size() + "张照片").put("hotUsers", users));
			}
			return ok("").put("channels", a);
		});
		m.put("/m/channel/all/view", r -> {
			JSONArray a = new JSONArray();
			for (String id : s.channels.keySet())
				a.put(new JSONObject().put("id", id).put("name", s.channels.get(id)));
			return ok("").put("channels", a);
		});
		m.put("/m/channel/photo/view", this::channelPhotos);
		m.put("/m/channel/photo/simple/view", this::channelPhotos);
		m.put("/m/photo/diary/user/view", r -> diary(r, r.user("userId")));
		m.put("/m/photo/diary/user/name/search", r -> diary(r, r.p("un") != null ? s.byName(r.p("un")) : r.user("userId")));
		m.put("/m/photo/diary/content/c/update/do", r -> {
			User me = r.need();
			String id = r.req("diaryId", "缺少diaryId"), content = r.p("content");
			if (!id.matches("d-" + me.id + "-\\d{4}-\\d{2}-\\d{2}"))
				throw new Fail(403, "只能编辑自己的日记");
			if (content == null || content.trim().isEmpty())
				s.diaryTexts.remove(id);
			else
				s.diaryTexts.put(id, content);
			return ok("保存成功");
		});
	}

	/** The photos that pass the test, newest first. */
	List<Photo> select(Predicate<Photo> test) {
		List<Photo> l = newest(s.photos.values());
		l.removeIf(test.negate());
		return l;
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	static int repostLv(int lv) {
		return lv == 0 || lv == -1 ? lv : 1;
	}

	JSONObject userPhotos(Req r) throws Exception {
		User o = r.user("targetId") != null ? r.user("targetId") : target(r, "userId");
		String kw = r.p("keyword"), tag = r.p("tagName"), start = r.p("start"), end = r.p("end");
		List<Photo> l = select(p -> p.userId.equals(o.id) && (kw == null || p.name != null && p.name.contains(kw))
				&& (tag == null || p.tags.contains(tag)) && (start == null || day(p.create).compareTo(start) >= 0)
				&& (end == null || day(p.create).compareTo(end) <= 0));
		if ("10".equals(r.p("orderType")))
			Collections.reverse(l);
		return photoPage(r, l, r.viewer("myId"));
	}

	JSONObject upload(Req r) throws Exception {
		User me = r.need();
		String uuid = r.p("uuid");
		for (Photo p : s.photos.values())
			if (uuid != null && uuid.equals(p.uuid) && p.userId.equals(me.id))
				return ok("上传成功");
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; r.files.containsKey("il.image" + i); i++)
			frames.add(r.files.get("il.image" + i));
		boolean gif = !frames.isEmpty();
		if (!gif && r.files.get("image") != null)
			frames.add(r.files.get("image"));
		if (frames.isEmpty())
			throw new Fail(400, "请选择照片");
		int[] wh = size(frames.get(0));
		Photo p = new Photo();
		p.seq = s.next();
		p.id = "p" + p.seq;
		p.userId = me.id;
		p.uuid = uuid;
		p.create = System.currentTimeMillis();
		p.name = r.p("name");
		p.channelId = r.p("channelId");
		p.repostLv = repostLv(r.i("currentRepostLv", me.repostLv));
		if (r.p("tags") != null)
			for (String t : r.p("tags").trim().split("\\s+"))
				if (!t.isEmpty() && !p.tags.contains(t) && p.tags.size() < 5)
					p.tags.add(t);
		p.src = p.big = p.small = "/img/" + s.stamp + "/" + p.id + ".jpg";
		s.files.put(p.src, frames.get(0));
		p.width = wh[0];
		p.height = wh[1];
		if (gif) {
			p.gif = true;
			p.delay = r.i("delay", 0);
			p.gifPath = "/gif/" + s.stamp + "/" + p.id;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(b);
			for (int i = 0; i < frames.size(); i++) {
				z.putNextEntry(new ZipEntry(i + ".jpg"));
				z.write(frames.get(i));
				z.closeEntry();
			}
			z.close();
			s.files.put(p.gifPath, b.toByteArray());
		}
		double lat = r.d("p.latitude", 361), lon = r.d("p.longitude", 361);
		if (lat < 361 && lon < 361) {
			me.lat = lat;
			me.lon = lon;
			if (r.i("currentPositionLv", me.positionLv) != -1) {
				p.lat = lat;
				p.lon = lon;
				p.address = new LinkedHashMap<String, String>();
				for (String k : EA)
					if (r.p("ea." + k) != null)
						p.address.put(k, r.p("ea." + k));
			}
		}
		s.photos.put(p.id, p);
		for (User u : mentioned(p.name, me))
			s.event(35, me, u, false).photoId = p.id;
		return ok("上传成功");
	}

	JSONObject repost(Req r) throws Exception {
		User me = r.need();
		Photo p = photo(r), root = p.parentId == null ? p : s.photos.get(p.parentId);
		if (!canRepost(p, me))
			throw new Fail(403, "该照片不允许转发");
		String content = r.p("content") == null ? "" : r.p("content");
		Photo x = new Photo();
		x.seq = s.next();
		x.id = "p" + x.seq;
		x.userId = me.id;
		x.type = 2;
		x.parentId = root.id;
		x.name = content;
		x.create = System.currentTimeMillis();
		x.repostLv = me.repostLv;
		x.src = root.src;
		x.big = root.big;
		x.small = root.small;
		x.width = root.width;
		x.height = root.height;
		s.photos.put(x.id, x);
		for (User u : mentioned(content, me))
			s.event(36, me, u, false).photoId = x.id;
		if (r.b("isAddComment") && !content.trim().isEmpty() && !s.blacked(s.users.get(root.userId), me))
			addComment(me, root, content.trim(), null);
		return ok("转发成功");
	}

	/** Tag name → the photos (newest first) that carry it, most used tag first. */
	static Map<String, List<Photo>> tags(List<Photo> photos) {
		Map<String, List<Photo>> m = new LinkedHashMap<String, List<Photo>>();
		for (Photo p : photos)
			for (String t : p.tags)
				m.computeIfAbsent(t, k -> new ArrayList<Photo>()).add(p);
		return ranked(m, l -> l.size());
	}

	/** The same map ordered by score, highest first (stable for equal scores). */
	static <K, V> Map<K, V> ranked(Map<K, V> m, ToIntFunction<V> score) {
		List<Map.Entry<K, V>> l = new ArrayList<Map.Entry<K, V>>(m.entrySet());
		l.sort((a, b) -> score.applyAsInt(b.getValue()) - score.applyAsInt(a.getValue()));
		Map<K, V> r = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> e : l)
			r.put(e.getKey(), e.getValue());
		return r;
	}

	JSONObject tagPage(Req r, List<Photo> photos) throws JSONException {
		Map<String, List<Photo>> m = tags(photos);
		JSONObject out = ok("");
		JSONArray a = new JSONArray();
		for (String t : page(r, new ArrayList<String>(m.keySet()), null, 20, out))
			a.put(new JSONObject().put("name", t).put("image", m.get(t).get(0).small));
		return out.put("tags", a);
	}

	/** Uploaders of these photos → their number of photos among them, most first. */
	Map<User, Integer> contributors(List<Photo> photos) {
		Map<User, Integer> m = new LinkedHashMap<User, Integer>();
		for (Photo p : photos)
			m.merge(s.users.get(p.userId), 1, Integer::sum);
		return ranked(m, n -> n);
	}

	JSONObject channelPhotos(Req r) throws Exception {
		String id = r.req("channelId", "缺少channelId");
		if (!s.channels.containsKey(id))
			throw new Fail(404, "频道不存在");
		User v = r.viewer("userId", "myId");
		List<Photo> l = select(p -> id.equals(p.channelId));
		JSONObject out = ok("").put("channel", new JSONObject().put("id", id).put("name", s.channels.get(id)));
		JSONArray users = new JSONArray(), photos = new JSONArray();
		Map<User, Integer> top = contributors(l);
		for (User u : top.keySet())
			if (users.length() < 8)
				users.put(diaryInfo(u, v).put("photo", top.get(u)));
		for (Photo p : page(r, l, p -> p.seq, 20, out))
			photos.put(photo(p, v, r.i("commentCount", 5)));
		return out.put("users", users).put("photos", photos);
	}

	/** A user's photos grouped by day, newest day first, 7 days a page, with the text written for each day. */
	JSONObject diary(Req r, User u) throws Exception {
		if (u == null)
			throw new Fail(640, "用户不存在");
		User v = r.viewer("myId");
		long time = time(r);
		TreeMap<String, List<Photo>> days = new TreeMap<String, List<Photo>>(Collections.reverseOrder());
		for (Photo p : select(p -> p.userId.equals(u.id) && p.seq <= time))
			days.computeIfAbsent(day(p.create), k -> new ArrayList<Photo>()).add(p);
		String prefix = "d-" + u.id + "-";
		for (String id : s.diaryTexts.keySet())
			if (id.startsWith(prefix))
				days.computeIfAbsent(id.substring(prefix.length()), k -> new ArrayList<Photo>());
		JSONObject out = ok("").put("user", diaryInfo(u, v));
		JSONArray a = new JSONArray(), rel = new JSONArray();
		for (String d : page(r, new ArrayList<String>(days.keySet()), null, 7, out)) {
			JSONArray photos = new JSONArray();
			LinkedHashSet<String> cities = new LinkedHashSet<String>();
			for (Photo p : days.get(d)) {
				photos.put(simPhoto(p));
				if (p.address != null && p.address.get("localityName") != null)
					cities.add(p.address.get("localityName"));
			}
			String text = s.diaryTexts.get(prefix + d);
			a.put(new JSONObject().put("id", prefix + d).put("content", text == null ? "" : text).put("date", d)
					.put("cityNames", new JSONArray(cities)).put("photos", photos));
		}
		for (User f : s.ends(s.follows, u.id, false))
			if (rel.length() < 7)
				rel.put(sUser(f, v));
		return out.put("diaries", a).put("relationshipUsers", rel);
	}
}
