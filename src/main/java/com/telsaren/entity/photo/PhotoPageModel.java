/*
 * Parses a JSON page response into a list of Photo objects, along with a UserInfo, a cite type and
 * a time string, on top of the paging fields kept by PageModel. setJson appends parsed photos to
 * the existing list, so reset should run before loading a page that should replace the old one.
 * clear() drops the list to null, and a later setJson only recreates it when the incoming array is
 * non-empty.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.PageModel;
import com.telsaren.entity.userz.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片分页模型
 * 
 * 
 */
public class PhotoPageModel extends PageModel {
    private static final long serialVersionUID = 1L;
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    private UserInfo user = new UserInfo();
    private int citeType;
    private String info;
    private String time;

    private final String tagCode = "code";
    private final String tagMessage = "message";
    private final String tagUser = "user";
    private final String tagCiteType = "citeType";
    private final String tagTime = "time";
    private final String tagPageView = "pageView";
    private final String tagPhotos = "photos";

    @Override
    public void setJson(String json) {
        try {
            JSONObject obj = null;
            // The "code" key is required, because getInt throws JSONException when it is missing.
            // Any JSONException stops the remaining keys from being read, and fields already set
            // keep their new values.
            obj = new JSONObject(json);
            setCode(obj.getInt(tagCode));

            if (!obj.isNull(tagMessage)) {
                setMessage(obj.getString(tagMessage));
            }

            if (!obj.isNull(tagUser)) {
                String user_str = obj.getString(tagUser);
                // The user is parsed into the existing UserInfo object in place rather than into a
                // new one.
                user.setJson(user_str);
            }

            if (!obj.isNull(tagCiteType)) {
                citeType = obj.getInt(tagCiteType);
            }

            if (!obj.isNull(tagTime)) {
                time = obj.getString(tagTime);
            }

            if (!obj.isNull(tagPageView)) {
                JSONObject temp = obj.getJSONObject(tagPageView);
                setPageView(temp);
            }

            if (!obj.isNull(tagPhotos)) {
                JSONArray sPhotos = obj.getJSONArray(tagPhotos);
                // The list is rebuilt only after clear() has nulled it and at least one photo
                // arrived; an empty array leaves photos null.
                if (sPhotos.length() > 0 && photos == null) {
                    photos = new ArrayList<Photo>();
                }
                // Each element is read as a string and parsed by Photo.setJson, then appended. For
                // example, two calls of 10 photos each with no reset between them give 20 photos.
                for (int i = 0; i < sPhotos.length(); i++) {
                    Photo item = new Photo();
                    item.setJson(sPhotos.getString(i));
                    photos.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photoList) {
        photos = photoList;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo u) {
        user = u;
    }

    public int getCiteType() {
        return citeType;
    }

    public void setCiteType(int citeType) {
        this.citeType = citeType;
    }

    public String getInfo() {
        return info;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void clear() {
        // After this, getPhotos returns null, and deletePhoto needs a list from setJson or
        // setPhotos first.
        photos.clear();
        photos = null;
    }

    public void deletePhoto(String id) {
        // Only the first photo whose id matches is removed. The id argument must be non-null
        // because equals is called on it.
        for (int i = 0; i < photos.size(); i++) {
            Photo p = photos.get(i);
            if (id.equals(p.getPhotoId())) {
                photos.remove(i);
                break;
            }
        }
    }

    @Override
    public void reset() {
        // The list object is kept and emptied, but user, citeType, info and message are left
        // unchanged.
        if (photos != null) {
            photos.clear();
        }
        time = null;
        setCurrentPage(0);
        setTotalPage(0);
        setTotalRecords(0);
        setCode(0);
    }
}
