/*
 * Photo entity filled from JSON: identity, owner, image paths, counts, tags, location, comments,
 * GIF data and original size. The JSONObject overload does the parsing and throws on bad input;
 * the String overload wraps it and only prints errors, so a partly parsed photo can result. Each
 * top-level key is read only when present and not null, and absent keys leave earlier values in
 * place, so parsing again into the same object merges rather than replaces. A few helpers derive
 * values: a space-joined tag string, an address from the location, a small SimPhoto, and a blocked
 * check over the owner and the parent's owner.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.Comment;
import com.telsaren.entity.PXEntity;
import com.telsaren.entity.PXLocation;
import com.telsaren.entity.userz.S_User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends PXEntity{
	
	private static final long serialVersionUID = 1L;
	
	private String photoId;
	private String name;
	private String create;
	private S_User user;
	/**
	 * Filled from the "bimgpath" key, not from a key of its own name.
	 */
	private String nimgpath;
	private String srcimgpath;
	private String mark;					//标签,备注
	private String comeFromId;				//来自哪套
	private String comeFromName;
	private String message;					//图片备注信息
	//图片分类类型
	private int type;
	//父图
	private ParentPhoto parentPhoto;
	//是否可以转档
	private boolean canRepost;
	/**
	 * getMyRepostLvIndex maps this as 1 minus the value: 0 gives 1, and 1 gives 0.
	 */
	private int myRepostLv;
	//数量
	private int support;
	/**
	 * Like support, click and repost, this count is only filled when the "count" object is
	 * present.
	 */
	private int comment;
	private int click;
	private int repost;
	//数组
	private String[] tags;
	private boolean isSupport;
	private PXLocation location;
	//评论
	private ArrayList<Comment> comments;
	//GIF
	private boolean isGif;
	private int gifDelay;
	private String gifSourcePath;
	//原图大小
	private int width;
	/**
	 * Width and height are only set together, from the "bimgsize" object.
	 */
	private int height;
	
	/**
	 * Top-level keys are checked with isNull first, but inside "count", "comeFrom" and "bimgsize"
	 * the inner keys are read unchecked, so a missing inner key throws JSONException, and every
	 * key after it in this method goes unread.
	 */
	public void setJson(JSONObject json) throws JSONException {
		if(!json.isNull("photoId")) {
			this.photoId = json.getString("photoId");
		}
		if(!json.isNull("name")){
			this.name = json.getString("name");
		}
		if(!json.isNull("create")){
			this.create = json.getString("create");
		}
		if(!json.isNull("user")){
			user = new S_User();
			// The nested user is handed over as JSON text and parsed by S_User itself.
			user.setJson(json.getString("user"));
		}
		if(!json.isNull("bimgpath")){
			this.nimgpath = json.getString("bimgpath");
		}
		if(!json.isNull("srcimgpath")){
			this.srcimgpath = json.getString("srcimgpath");
		}
		if (!json.isNull("type")) {
			type = json.getInt("type");
		}
		if(!json.isNull("parent")){
			parentPhoto = new ParentPhoto();
			parentPhoto.setJson(json.getString("parent"));
		}
		if(!json.isNull("canRepost")) {
			canRepost = json.getBoolean("canRepost");
		}
		if(!json.isNull("myRepostLv")) {
			myRepostLv = json.getInt("myRepostLv");
		}
		// All four counts are required once "count" exists; if, say, "click" is missing, support
		// and comment are already set, but click, repost and every later key stay unread.
		if(!json.isNull("count")){
			JSONObject countSub = json.getJSONObject("count");
			support = countSub.getInt("support");
			comment = countSub.getInt("comment");
			click = countSub.getInt("click");
			repost = countSub.getInt("repost");
		}
		if(!json.isNull("tags")){
			JSONArray ja = json.getJSONArray("tags");
			// The array is sized to the JSON length and each element is read as a string, so a
			// non-string tag comes back as its text form.
			tags = new String[ja.length()];
			for (int i=0;i<ja.length();i++) {
				tags[i] = ja.getString(i);
			}
		}
		if(!json.isNull("isSupport")){
			isSupport = json.getBoolean("isSupport");
		}
		if(!json.isNull("address")){
			// A present "address" replaces any earlier location with a new one, so coordinates
			// from an earlier parse are lost unless "point" is also present.
			location = new PXLocation();
			JSONObject addressSub = json.getJSONObject("address");
			if(!addressSub.isNull("countryName")){
				location.setCountryName(addressSub.getString("countryName"));
			}
			if(!addressSub.isNull("administrativeAreaName")){
				location.setAdministrativeAreaName(addressSub.getString("administrativeAreaName"));
			}
			if(!addressSub.isNull("localityName")){
				location.setLocalityName(addressSub.getString("localityName"));
			}
			if(!addressSub.isNull("subLocalityName")){
				location.setSubLocalityName(addressSub.getString("subLocalityName"));
			}
			if(!addressSub.isNull("thoroughfareName")){
				location.setThoroughfareName(addressSub.getString("thoroughfareName"));
			}
			if(!addressSub.isNull("feature")){
				location.setFeature(addressSub.getString("feature"));
			}
			if(!addressSub.isNull("subLocalityId")){
				location.setSubLocalityId(addressSub.getString("subLocalityId"));
			}
			if(!addressSub.isNull("thoroughfareId")){
				location.setThoroughfareId(addressSub.getString("thoroughfareId"));
			}
		}
		// Must stay after the "address" block, because the coordinates are written into the
		// location created there, or into a new one when there is none.
		if(!json.isNull("point")){
			if(location == null){
				location = new PXLocation();
			}
			JSONObject addressSub = json.getJSONObject("point");
			if(!addressSub.isNull("latitude")){
				location.setLatitude(addressSub.getDouble("latitude"));
			}
			if(!addressSub.isNull("longitude")){
				location.setLongitude(addressSub.getDouble("longitude"));
			}
		}
		if(!json.isNull("mark")){
			mark = json.getString("mark");
		}
		if(!json.isNull("comeFrom")){
			// Both "id" and "name" are required inside "comeFrom".
			JSONObject subJson = json.getJSONObject("comeFrom");
			comeFromId = subJson.getString("id");
			comeFromName = subJson.getString("name");
		}
		if(!json.isNull("comments")){
			JSONArray ja = json.getJSONArray("comments");
			// A present "comments" key replaces any earlier list, rather than adding to it.
			comments = new ArrayList<Comment>();
			for (int i=0;i<ja.length();i++) {
				String s = ja.getString(i);
				Comment ce = new Comment();
				ce.setJson(s);
				comments.add(ce);
			}
		}
		if (!json.isNull("isGif")) {
			isGif = json.getBoolean("isGif");
		}
		if (!json.isNull("gifDelay")) {
			gifDelay = json.getInt("gifDelay");
		}
		if (!json.isNull("gifSourcePath")) {
			gifSourcePath = json.getString("gifSourcePath");
		}
		if(!json.isNull("bimgsize")) {	//原图宽高
			JSONObject bimgJson = json.getJSONObject("bimgsize");
			width = bimgJson.getInt("width");
			height = bimgJson.getInt("height");
		}
		// Read last, so a failure in any earlier block leaves message unset.
		if(!json.isNull("message")){
			message = json.getString("message");
		}
	}
	
	@Override
	public void setJson(String _jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(_jsonStr);
			setJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreate() {
		return create;
	}

	public void setCreate(String create) {
		this.create = create;
	}

	public S_User getUser() {
		return user;
	}

	public void setUser(S_User user) {
		this.user = user;
	}


	public String getNimgpath() {
		return nimgpath;
	}


	public void setNimgpath(String nimgpath) {
		this.nimgpath = nimgpath;
	}

	

	public int getSupport() {
		return support;
	}


	public void setSupport(int support) {
		this.support = support;
	}


	public int getComment() {
		return comment;
	}


	public void setComment(int comment) {
		this.comment = comment;
	}


	public int getClick() {
		return click;
	}


	public void setClick(int click) {
		this.click = click;
	}


	public String[] getTags() {
		return tags;
	}
	
	/**
	 * Joins the non-null tags, each followed by a space: {"a", null, "b"} gives "a b ", and an
	 * empty array gives "".
	 */
	public String getTag() {
		String tag = "";
		for(String temp :tags) {
			if(temp!=null) {
				tag += temp +" "; 
			}
		}
		return tag;
	}


	public void setTags(String[] tags) {
		this.tags = tags;
	}


	public boolean isSupport() {
		return isSupport;
	}


	public void setSupport(boolean isSupport) {
		this.isSupport = isSupport;
	}


	public PXLocation getLocation() {
		return location;
	}


	public void setLocation(PXLocation location) {
		this.location = location;
	}


	public String getMark() {
		return mark;
	}


	public void setMark(String mark) {
		this.mark = mark;
	}


	public ArrayList<Comment> getComments() {
		return comments;
	}


	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	/**
	 * Returns null when no location was parsed or set.
	 */
	public String getPhotoAddress() {
		String add = null;
		if(location != null) { 
			add	= location.getAddress();
		}
		return add;
	}


	public String getSrcimgpath() {
		return srcimgpath;
	}


	public void setSrcimgpath(String srcimgpath) {
		this.srcimgpath = srcimgpath;
	}


	public String getComeFromId() {
		return comeFromId;
	}


	public void setComeFromId(String comeFromId) {
		this.comeFromId = comeFromId;
	}


	public String getComeFromName() {
		return comeFromName;
	}


	public void setComeFromName(String comeFromName) {
		this.comeFromName = comeFromName;
	}


	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Builds a new SimPhoto carrying only the id and nimgpath, the latter stored as its smpath.
	 */
	public SimPhoto getSimPhoto(){
		SimPhoto sp = new SimPhoto();
		sp.setId(getPhotoId());
		sp.setSmpath(getNimgpath());
		return sp;
	}


	public int getRepost() {
		return repost;
	}


	public void setRepost(int repost) {
		this.repost = repost;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * True only when type is exactly 2.
	 */
	public boolean isFromRepost() {
		return type == 2;
	}

	public ParentPhoto getParentPhoto() {
		return parentPhoto;
	}

	public void setParentPhoto(ParentPhoto _parentPhoto) {
		this.parentPhoto = _parentPhoto;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isCanRepost() {
		return canRepost;
	}

	public void setCanRepost(boolean canRepost) {
		this.canRepost = canRepost;
	}

	public int getMyRepostLv() {
		return myRepostLv;
	}
	
	public int getMyRepostLvIndex() {
		return 1 - myRepostLv;
	}

	public void setMyRepostLv(int myRepostLv) {
		this.myRepostLv = myRepostLv;
	}

	public boolean isGif() {
		return isGif;
	}

	public void setGif(boolean isGif) {
		this.isGif = isGif;
	}

	public int getGifDelay() {
		return gifDelay;
	}

	public void setGifDelay(int gifDelay) {
		this.gifDelay = gifDelay;
	}

	public String getGifSourcePath() {
		return gifSourcePath;
	}

	public void setGifSourcePath(String gifSourcePath) {
		this.gifSourcePath = gifSourcePath;
	}
	
	/**
	 * Expects user to be set, as well as the parent's user when a parent photo exists; it returns
	 * true if either of them is black.
	 */
	public boolean isPhotoBlack() {
		if (parentPhoto != null) {
			return parentPhoto.getUser().isBlack() || user.isBlack();
		} else {
			return user.isBlack();
		}
	}
	
	
}
