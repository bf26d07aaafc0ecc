/*
 * Holds pages of SimPhoto entries parsed from JSON, plus a time string and the PageModel paging
 * fields. Pages are merged with addPhotos, and getIds derives an id list from the photos. clearIds
 * and reset drop that derived list, and clear() finally sets the photo list to null.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.PageModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户照片模型
 * 
 * 
 */
public class UserPhotoModel extends PageModel {
    private static final long serialVersionUID = 1L;

    private ArrayList<SimPhoto> photos = new ArrayList<SimPhoto>();
    private ArrayList<String> ids;

    private String time;

    @Override
    public void setJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing "code" key throws JSONException and skips every later key.
            setCode(obj.getInt("code"));

            if (!obj.isNull("message")) {
                setMessage(obj.getString("message"));
            }
            if (!obj.isNull("pageView")) {
                setPageView(obj.getJSONObject("pageView"));
            }
            if (!obj.isNull("time")) {
                time = obj.getString("time");
            }
            if (!obj.isNull("photos")) {
                JSONArray photoes = obj.getJSONArray("photos");
                // Parsed photos are appended, so calling setJson again without reset accumulates
                // entries.
                for (int i = 0; i < photoes.length(); i++) {
                    SimPhoto photo = new SimPhoto();
                    photo.setJson(photoes.getString(i));
                    photos.add(photo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<SimPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<SimPhoto> photoes) {
        this.photos = photoes;
    }

    /** 获取图片id */
    public ArrayList<String> getIds() {
        // A fresh list is built on every call and replaces the previous ids field. It follows
        // photo order and includes null ids.
        ids = new ArrayList<String>();
        for (int i = 0; i < photos.size(); i++) {
            ids.add(photos.get(i).getId());
        }
        return ids;
    }

    /** 清除ids */
    public void clearIds() {
        if (ids != null) {
            ids.clear();
            ids = null;
        }
    }

    public void addPhotos(UserPhotoModel model) {
        // The current page is taken from the incoming model, and its photo objects are appended
        // after the existing ones. For example, 10 photos plus page 2 with 10 photos gives 20
        // photos with current page 2.
        setCurrentPage(model.getCurrentPage());
        photos.addAll(model.getPhotos());
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public void clear() {
        // The order is super.clear, then reset (which also runs super.reset and empties photos and
        // ids), then the list is set to null. After this, setPhotos must supply a list before
        // photos can be added or read.
        super.clear();
        reset();
        photos = null;
    }

    @Override
    public void reset() {
        super.reset();
        if (photos != null) {
            photos.clear();
        }
        if (ids != null) {
            ids.clear();
            ids = null;
        }
    }

}
