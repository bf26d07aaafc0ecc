/*
 * Collects the photo edits to upload, keeping at most one item for each effect: color, crop,
 * rotate, xiange and pendant. Putting a new item replaces the old one of that kind, and each
 * contain method is a simple null check. Alongside the edits it stores HTTP parameters and a scene
 * width, height, matrix and resource id. No call order is enforced between any of these.
 */
package com.telsaren.entity.photoEdit;

import android.graphics.Matrix;

import com.telsaren.logic.http.HttpParams;

/**
 * 图片上传任务集合 <br>
 * 每个效果只允许存在一个,新任务执行可以替换掉旧任务
 * 
 * 
 */
public class PhotoUploadTask {

    /** color matrix */
    private ColorMatrixEditItem colorItem;

    /** crop */
    private CropEditItem cropItem;

    /** rotate */
    private RotateEditItem rotateItem;

    /** xiange */
    private XiangeEditItem xiangeItem;

    /** pendant */
    private PendantEditItem pendantItem;

    /**
     * Stored and returned exactly as given to setParams.
     */
    private HttpParams params;

    // ================================
    private int sceneWidth;

    public int getSceneWidth() {
        return sceneWidth;
    }

    public void setSceneWidth(int sceneWidth) {
        this.sceneWidth = sceneWidth;
    }

    public int getSceneHeight() {
        return sceneHeight;
    }

    public void setSceneHeight(int sceneHeight) {
        this.sceneHeight = sceneHeight;
    }

    public Matrix getSceneMatrix() {
        // The stored Matrix object itself is returned, so a caller's changes to it affect this
        // task.
        return sceneMatrix;
    }

    public void setSceneMatrix(Matrix sceneMatrix) {
        this.sceneMatrix = sceneMatrix;
    }

    public int getSceneResources() {
        return sceneResources;
    }

    public void setSceneResources(int sceneResources) {
        this.sceneResources = sceneResources;
    }

    private int sceneHeight;
    private Matrix sceneMatrix;
    private int sceneResources;

    // ==================================
    public void putColorTask(ColorMatrixEditItem item) {
        // The previous item is replaced without having clear called on it; passing null removes
        // the color task.
        colorItem = item;
    }

    public ColorMatrixEditItem getColorTask() {
        return colorItem;
    }

    public boolean containColorTask() {
        return colorItem != null;
    }

    // ==================================
    public void putCropTask(CropEditItem item) {
        cropItem = item;
    }

    public CropEditItem getCropTask() {
        return cropItem;
    }

    public boolean containCropTask() {
        return cropItem != null;
    }

    // ==================================
    public void putRotateTask(RotateEditItem item) {
        rotateItem = item;
    }

    public RotateEditItem getRotateTask() {
        return rotateItem;
    }

    public boolean containtRotateTask() {
        return rotateItem != null;
    }

    // ==================================
    public void putXiangeTask(XiangeEditItem item) {
        xiangeItem = item;
    }

    public XiangeEditItem getXiangeTask() {
        return xiangeItem;
    }

    public boolean containXiangeTask() {
        return xiangeItem != null;
    }

    // ==================================
    public void putPendantTask(PendantEditItem item) {
        pendantItem = item;
    }

    /**
     * This is the same as putPendantTask(null).
     */
    public void removePendantTask() {
        pendantItem = null;
    }

    public PendantEditItem getPendantTask() {
        return pendantItem;
    }

    public boolean containPendantTask() {
        return pendantItem != null;
    }

    public HttpParams getParams() {
        return params;
    }

    public void setParams(HttpParams params) {
        this.params = params;
    }
}
