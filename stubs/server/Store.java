/*
 * Part of the replacement of the app's own server (a test stand-in, not app code): the in-memory
 * store, no persistence. Everything the server answers is computed from these fields.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Store {

	public static class User {
		public String id, email, account, password, name, head, birthday, mobileNo, myDescribe, qq, msn, blog;
		public int gender, mobileNoOpenLv, emailOpenLv, positionLv = 1, repostLv = 1, followType;
		public boolean followAnswered;
		public Double lat, lon;
		public Map<String, String> address = new HashMap<String, String>(), device = new HashMap<String, String>();
		public long seq, create, lastSeen;
	}

	public static class Photo {
		public String id, userId, name, parentId, channelId, uuid, src, big, small, gifPath;
		public int type = 1, repostLv = 1, width, height, delay, click;
		public boolean gif;
		public List<String> tags = new ArrayList<String>();
		/** Set only when the owner shared the position of this photo. */
		public Double lat, lon;
		public Map<String, String> address;
		public long seq, create;
	}

	public static class Comment {
		public String id, photoId, userId, replyUserId, content;
		public long seq, create;
	}

	/** A pair relation: follow (from follows to), blacklist (from blacklisted to), support (user, photo), mention. */
	public static class Rel {
		public String from, to, remark = "";
		public long seq, create;
	}

	public static class Event {
		public String id, actor, recipient, target, photoId, commentId, content;
		public int type;
		/** Shown in the followers' activity feed as well as to the recipient. */
		public boolean feed, read;
		public LinkedHashSet<String> photoIds = new LinkedHashSet<String>();
		/** Type 15: the new fans told together, oldest first; types 20 and 22: the users the recipient follows on the SNS of target. */
		public LinkedHashSet<String> userIds = new LinkedHashSet<String>();
		public long seq, create;
	}

	public static class Reply {
		public String id, userId, content;
		public long seq, create;
	}

	public static class Talk {
		public String id, a, b;
		public List<Reply> replies = new ArrayList<Reply>();
		public Map<String, Long> readSeq = new HashMap<String, Long>();
		public Set<String> deletedFor = new HashSet<String>();
	}

	public static class Binding {
		public String userId, syncId, account, password;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** uuid of a web (SNS) login → the user it signed in. */
	public final Map<String, String> pendingLogins = new HashMap<String, String>();
	public final List<Binding> bindings = new ArrayList<Binding>();
	public final List<Rel> follows = new ArrayList<Rel>(), blacklist = new ArrayList<Rel>(),
			supports = new ArrayList<Rel>(), mentions = new ArrayList<Rel>();
	public final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
	public final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	public final List<Event> events = new ArrayList<Event>();
	public final Map<String, Talk> talks = new LinkedHashMap<String, Talk>();
	/** diary id (d-userId-yyyy-MM-dd) → the text written for that day. */
	public final Map<String, String> diaryTexts = new HashMap<String, String>();
	/** Feedback, reports, password reset requests and visit records: only written. */
	public final List<Map<String, String>> records = new ArrayList<Map<String, String>>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The newest version of the app the start-up info offers (0: none), its notes and its download address. */
	public int versionCode;
	public String versionContent = "", downloadURL = "";
	/** Seeded channel catalogue: id → name. */
	public final Map<String, String> channels = new LinkedHashMap<String, String>();
	/** Distinguishes the file paths of this store from those of an earlier run (the app caches images by path). */
	public final String stamp = Long.toString(System.currentTimeMillis(), 36);
	/** The avatar of a user who has not uploaded one: the app takes every simgpath as an image path. */
	public final String defaultHead = "/img/" + stamp + "/head.png";
	private long seq;

	public Store() {
		String[] names = {"生活", "旅行", "美食", "宠物", "街拍", "风景"};
		for (int i = 0; i < names.length; i++)
			channels.put(String.valueOf(i + 1), names[i]);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.put(defaultHead, png.toByteArray());
	}

	public long next() {
		return ++seq;
	}

	public long now() {
		return seq;
	}

	public String token(User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		sessions.put(t, u.id);
		return t;
	}

	public User addUser(String email, String name, String password) {
		User u = new User();
		u.seq = next();
		u.id = "u" + u.seq;
		u.email = u.account = email;
		u.name = name;
		u.password = password;
		u.head = defaultHead;
		u.create = u.lastSeen = System.currentTimeMillis();
		users.put(u.id, u);
		return u;
	}

	/** The user bound to this SNS account (a new user when nobody is), or null when the password does not match. */
	public User snsUser(String syncId, String account, String password) {
		for (Binding b : bindings)
			if (b.syncId.equals(syncId) && b.account.equals(account))
				return b.password.equals(password) ? users.get(b.userId) : null;
		String base = account.replaceAll("@.*", "").replaceAll("[.;,。，；#~\\s]", "");
		if (base.isEmpty())
			base = "用户";
		String name = base;
		for (int i = 2; byName(name) != null; i++)
			name = base + i;
		User u = addUser(null, name, null);
		u.account = account;
		bind(u, syncId, account, password);
		return u;
	}

	/** The user (other than u) already bound to this SNS account, if any. */
	public String boundElsewhere(User u, String syncId, String account) {
		for (Binding b : bindings)
			if (b.syncId.equals(syncId) && b.account.equals(account) && !b.userId.equals(u.id))
				return b.userId;
		return null;
	}

	public void bind(User u, String syncId, String account, String password) {
		bindings.removeIf(b -> b.userId.equals(u.id) && b.syncId.equals(syncId));
		Binding b = new Binding();
		b.userId = u.id;
		b.syncId = syncId;
		b.account = account;
		b.password = password;
		bindings.add(b);
	}

	public User byName(String name) {
		for (User u : users.values())
			if (u.name != null && u.name.equals(name))
				return u;
		return null;
	}

	public User byEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	public Rel rel(List<Rel> list, String from, String to) {
		for (Rel r : list)
			if (r.from.equals(from) && r.to.equals(to))
				return r;
		return null;
	}

	public Rel addRel(List<Rel> list, String from, String to) {
		Rel r = rel(list, from, to);
		if (r == null) {
			r = new Rel();
			r.from = from;
			r.to = to;
			list.add(r);
		}
		r.seq = next();
		r.create = System.currentTimeMillis();
		return r;
	}

	public boolean removeRel(List<Rel> list, String from, String to) {
		return list.remove(rel(list, from, to));
	}

	public boolean follows(User a, User b) {
		return a != null && b != null && rel(follows, a.id, b.id) != null;
	}

	public boolean blacked(User owner, User target) {
		return owner != null && target != null && rel(blacklist, owner.id, target.id) != null;
	}

	public boolean eitherBlack(User a, User b) {
		return blacked(a, b) || blacked(b, a);
	}

	/** The relations whose one end is id, most recent first. */
	public List<Rel> of(List<Rel> list, String id, boolean fromId) {
		List<Rel> r = new ArrayList<Rel>();
		for (Rel x : list)
			if ((fromId ? x.from : x.to).equals(id))
				r.add(x);
		r.sort((a, b) -> Long.compare(b.seq, a.seq));
		return r;
	}

	/** The users at the other end of those relations, most recent first. */
	public List<User> ends(List<Rel> list, String id, boolean fromId) {
		List<User> r = new ArrayList<User>();
		for (Rel x : of(list, id, fromId))
			r.add(users.get(fromId ? x.to : x.from));
		return r;
	}

	public int count(List<Rel> list, String id, boolean fromId) {
		int n = 0;
		for (Rel x : list)
			if ((fromId ? x.from : x.to).equals(id))
				n++;
		return n;
	}

	public List<Photo> photosOf(String userId) {
		List<Photo> r = new ArrayList<Photo>();
		for (Photo p : photos.values())
			if (p.userId.equals(userId))
				r.add(p);
		return r;
	}

	public List<Comment> commentsOf(String photoId) {
		List<Comment> r = new ArrayList<Comment>();
		for (Comment c : comments.values())
			if (c.photoId.equals(photoId))
				r.add(c);
		return r;
	}

	public int commentsBy(String userId) {
		int n = 0;
		for (Comment c : comments.values())
			if (c.userId.equals(userId))
				n++;
		return n;
	}

	public int reposts(String photoId) {
		int n = 0;
		for (Photo p : photos.values())
			if (photoId.equals(p.parentId))
				n++;
		return n;
	}

	/** Removes a photo with its reposts, comments and supports; events that named them drop out when read. */
	public void deletePhoto(Photo p) {
		for (Photo r : new ArrayList<Photo>(photos.values()))
			if (p.id.equals(r.parentId))
				deletePhoto(r);
		photos.remove(p.id);
		comments.values().removeIf(c -> c.photoId.equals(p.id));
		supports.removeIf(s -> s.to.equals(p.id));
	}

	public Event event(int type, User actor, User recipient, boolean feed) {
		Event e = new Event();
		e.seq = next();
		e.id = "e" + e.seq;
		e.type = type;
		e.actor = actor.id;
		e.recipient = recipient == null || recipient == actor ? null : recipient.id;
		e.feed = feed;
		e.create = System.currentTimeMillis();
		events.add(e);
		return e;
	}
}
