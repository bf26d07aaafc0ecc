/*
 * One cell of a frame layout, given as fractions of a container: a width, a height and a top-left
 * offset. These come from the JSON keys width, height, x and y, or are passed in directly.
 * createRect and createRectF scale them to a target size, rounding each value with Math.rint.
 * getDivider scales a fixed fraction by the width.
 */
package com.telsaren.ui.camera.xiange;

import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public class XiangeItem {

    private float percentWidth;
    private float percentHeight;
    private float percentX;
    private float percentY;
    private float percentDivider = 0.0125f;

    public XiangeItem(float percentWidth, float percentHeight,
                      float percentX, float percentY) {
        super();
        this.percentWidth = percentWidth;
        this.percentHeight = percentHeight;
        this.percentX = percentX;
        this.percentY = percentY;
    }

    /**
     * Keys are read in order, so when one is missing or not numeric, the exception is logged and
     * that field and every later one stay 0.
     */
    public XiangeItem(JSONObject o) {
        try {
            this.percentWidth = (float) o.getDouble("width");
            this.percentHeight = (float) o.getDouble("height");
            this.percentX = (float) o.getDouble("x");
            this.percentY = (float) o.getDouble("y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RectF createRectF(int targetWidth, int tagetHeight) {
        RectF rect = new RectF();
        int left = getInFactSize(percentX, targetWidth);
        int top = getInFactSize(percentY, tagetHeight);
        // Right is the rounded left plus the rounded width, not round(x + width): with x 0.25,
        // width 0.25 and target 642, both round 160.5 to 160, giving right 320.
        int right = left + getInFactSize(percentWidth, targetWidth);
        int bottom = top + getInFactSize(percentHeight, tagetHeight);
        rect.set(left, top, right, bottom);
        return rect;
    }

    public Rect createRect(int targetWidth, int tagetHeight) {
        Rect rect = new Rect();
        int left = getInFactSize(percentX, targetWidth);
        int top = getInFactSize(percentY, tagetHeight);
        int right = left + getInFactSize(percentWidth, targetWidth);
        int bottom = top + getInFactSize(percentHeight, tagetHeight);
        rect.set(left, top, right, bottom);
        return rect;
    }

    public float getDivider(int targetWidth) {
        // With a target width of 640 this gives 0.0125 × 640 = 8.
        return getInFactSize(percentDivider, targetWidth);
    }

    /**
     * Math.rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
     */
    private int getInFactSize(float percent, int target) {
        return (int) Math.rint(target * percent);
    }
}
