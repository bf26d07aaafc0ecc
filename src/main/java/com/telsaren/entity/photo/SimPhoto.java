/*
 * Holds a photo id and an smpath string, filled either from a JSON object by setJson or directly
 * through the setters.
 */
package com.telsaren.entity.photo;

import com.telsaren.entity.PXEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单纯的拥有图片id 或图片生成路径的 模型类
 * 
 * 
 */
public class SimPhoto extends PXEntity {
    private static final long serialVersionUID = 1L;

    private String id;
    private String smpath;

    @Override
    public void setJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // "id" wins when both keys are present. For example, {"id":"a","photoId":"b"} gives id
            // "a". With neither key present, id keeps its previous value.
            if (!obj.isNull("id")) {
                id = obj.getString("id");
            } else if (!obj.isNull("photoId")) {
                id = obj.getString("photoId");
            }
            if (!obj.isNull("smpath")) {
                smpath = obj.getString("smpath");
            }
        } catch (JSONException e) {
            // Parse errors are printed, and fields already read stay set.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSmpath() {
        return smpath;
    }

    public void setSmpath(String smpath) {
        this.smpath = smpath;
    }

}
