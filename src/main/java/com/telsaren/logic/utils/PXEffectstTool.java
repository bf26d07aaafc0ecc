/*
 * Loads effect presets from the "effects" JSON asset and applies them to photos. create must run
 * first, because it sets system, record and makers, which later calls use. setBmgRes turns one to
 * four chosen image files into a working bitmap on the system object and a screen-width preview in
 * src. setResultSpliter paints one maker's filter, split picture, overlay, color gradient,
 * watermark and pendants onto a caller-supplied result bitmap. drawBorder and drawResultBorder add
 * a top and a bottom frame image to the preview or the result, and roate keeps a running rotation
 * angle.
 */
package com.telsaren.logic.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.logic.PhotoManager;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.spliter.FilterProgramRecord;
import com.telsaren.ui.camera.xiange.PendantValuesEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PXEffectstTool {

    /**
     * One maker per element of the asset's "effects" array, in array order; null until create
     * runs, which setSpliter checks.
     */
    public ArrayList<PXSpliterMaker> makers;

    public int current;
    /**
     * Tag of the maker chosen last through setSpliter or the index form of setResultSpliter.
     */
    public String currentTag;

     private FilterProgramRecord record;
    public Bitmap src;
    public Bitmap borderShow;
    private PXSystem system;
    /**
     * Running rotation in degrees; only setRoate and resetRoate change it.
     */
    public float roate = 0;

    public void create(PXSystem system) {
        this.system=system;
        record = new FilterProgramRecord(system);
        initMaker(system);

    }

    /**
     * Each array element is read as a string and handed whole to a new maker as its JSON. A parse
     * failure is only printed, so makers keeps whatever entries were added before the failure.
     */
    private void initMaker(Context context) {
        try {
            makers = new ArrayList<PXSpliterMaker>();

            String json = readFromAsset(context);
            JSONArray array = new JSONObject(json).getJSONArray("effects");

            for (int i = 0; i < array.length(); i++) {
                String temp = array.getString(i);

                PXSpliterMaker maker = new PXSpliterMaker();
                maker.setEffectJson(temp);

                makers.add(maker);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the asset into a buffer sized by available() and decodes it as UTF-8; an IOException
     * is printed and null is returned.
     */
    private String readFromAsset(Context context) {
        String result = null;
        try {

            InputStream is = context.getAssets().open("effects/effects");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * One choice is decoded at full size and used as is. Two to four choices are laid out on a
     * 640x640 white canvas in cells of 305 px with 10 px gaps (10..315 and 325..630): two as left
     * and right halves, three as a full-width top strip over two squares, four as a 2x2 grid. With
     * zero or more than four choices, no case matches and the result is a plain white square.
     */
    public void setBmgRes(Context context, ArrayList<String> choices) {
        if (choices.size() == 1) {
            system.xiangeBm = BitmapFactory.decodeFile(choices.get(0));
            setSrcToPreview(system.xiangeBm);
        } else {
            int size = 640;
            int padding = 5;
            system.xiangeBm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);

            Canvas canvas = new Canvas(system.xiangeBm);
            paint.setFilterBitmap(true);
            paint.setColor(Color.WHITE);
            // The white fill is what shows in the gaps between cells.
            canvas.drawRect(new Rect(0, 0, size, size), paint);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Each photo is decoded at half width and height, a quarter of the pixels, before
            // being cropped into a cell.
            opts.inSampleSize = 2;
            Bitmap temp1;
            Bitmap temp2;
            Bitmap temp3;
            Bitmap temp4;
            Rect dst;
            Rect src;
            switch (choices.size()) {
                case 2:
                    temp1 = BitmapFactory.decodeFile(choices.get(0), opts);
                    dst = new Rect(10, 10, 315, 630);
                    src = getSrcRect(temp1.getWidth(), temp1.getHeight(), dst);
                    canvas.drawBitmap(temp1, src, dst, paint);
                    // The border is drawn after the photo so that its stroke covers the photo's
                    // edge and the gap around it.
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp2 = BitmapFactory.decodeFile(choices.get(1), opts);
                    dst.set(325, 10, 630, 630);
                    src = getSrcRect(temp2.getWidth(), temp2.getHeight(), dst);
                    canvas.drawBitmap(temp2, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp1.recycle();
                    temp2.recycle();
                    break;
                case 3:
                    temp1 = BitmapFactory.decodeFile(choices.get(0), opts);
                    dst = new Rect(10, 10, 630, 315);
                    src = getSrcRect(temp1.getWidth(), temp1.getHeight(), dst);
                    canvas.drawBitmap(temp1, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp2 = BitmapFactory.decodeFile(choices.get(1), opts);
                    dst.set(10, 325, 315, 630);
                    src = getSrcRect(temp2.getWidth(), temp2.getHeight(), dst);
                    canvas.drawBitmap(temp2, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp3 = BitmapFactory.decodeFile(choices.get(2), opts);
                    dst.set(325, 325, 630, 630);
                    src = getSrcRect(temp3.getWidth(), temp3.getHeight(), dst);
                    canvas.drawBitmap(temp3, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp1.recycle();
                    temp2.recycle();
                    temp3.recycle();
                    break;
                case 4:
                    temp1 = BitmapFactory.decodeFile(choices.get(0), opts);
                    dst = new Rect(10, 10, 315, 315);
                    src = getSrcRect(temp1.getWidth(), temp1.getHeight(), dst);
                    canvas.drawBitmap(temp1, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp2 = BitmapFactory.decodeFile(choices.get(1), opts);
                    dst.set(325, 10, 630, 315);
                    src = getSrcRect(temp2.getWidth(), temp2.getHeight(), dst);
                    canvas.drawBitmap(temp2, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp3 = BitmapFactory.decodeFile(choices.get(2), opts);
                    dst.set(10, 325, 315, 630);
                    src = getSrcRect(temp3.getWidth(), temp3.getHeight(), dst);
                    canvas.drawBitmap(temp3, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp4 = BitmapFactory.decodeFile(choices.get(3), opts);
                    dst.set(325, 325, 630, 630);
                    src = getSrcRect(temp4.getWidth(), temp4.getHeight(), dst);
                    canvas.drawBitmap(temp4, src, dst, paint);
                    drawRoundBorder(borderPaint, canvas, dst, padding);

                    temp1.recycle();
                    temp2.recycle();
                    temp3.recycle();
                    temp4.recycle();
                    break;
            }
            canvas.save();
            canvas.restore();
            setSrcToPreview(system.xiangeBm);
        }
    }

    /**
     * Returns the largest rectangle with dst's aspect ratio, anchored at the bitmap's top-left
     * corner rather than centered. Example: an 800x600 bitmap and a 305x620 cell give ratios 1.333
     * and 0.492; the bitmap is wider, so height stays 600 and width is 600 * 0.492 = 295, giving
     * (0,0,295,600).
     */
    private Rect getSrcRect(int bitmapWidth, int bitmapHeight, Rect dst) {
        Rect src;
        float srcRatio = bitmapWidth / (float) bitmapHeight;
        float dstRatio = dst.width() / (float) dst.height();
        int srcWidth;
        int srcHeight;
        if (srcRatio > dstRatio) {
            srcHeight = bitmapHeight;
            srcWidth = (int) (srcHeight * dstRatio);
        } else {
            srcWidth = bitmapWidth;
            srcHeight = (int) (srcWidth / dstRatio);
        }
        src = new Rect(0, 0, srcWidth, srcHeight);
        return src;
    }

    /**
     * The rectangle is grown by padding on every side and stroked 11.5 px wide, centered on that
     * edge. With padding 5 the stroke spans from 10.75 px outside the cell to 0.75 px inside,
     * which fills a 10 px gap and rounds the corners with radius 30.
     */
    private void drawRoundBorder(Paint borderPaint, Canvas canvas, Rect dst, int padding) {
        RectF rect = new RectF(dst.left - padding, dst.top - padding, dst.right + padding,
                dst.bottom + padding);
        borderPaint.setStrokeWidth(11.5f);
        canvas.drawRoundRect(rect, 30, 30, borderPaint);
    }

    /**
     * Scales so that the longer side equals the screen width and keeps the aspect ratio; a 640x640
     * collage on a 1080 px screen uses a scale of 1.6875 and gives 1080x1080.
     */
    private void setSrcToPreview(Bitmap temp) {
        float scale = PXSystem.screenWidth / (float) (Math.max(temp.getWidth(), temp.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        src = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
    }

    /**
     * <p/>
     * 在不使用bitmap时，内存充分释放
     * 并避免出现空指针
     */


    public void releaseSrc() {
        // The field is set to null after recycling, so repeated calls do nothing and later null
        // checks hold.
        if (src != null && !src.isRecycled()) {
            src.recycle();
            src = null;
        }
    }

    public void releaseBorderShow() {
        if (borderShow != null && !borderShow.isRecycled()) {
            borderShow.recycle();
            borderShow = null;
        }
    }

    /**
     * Returns null before create; an index outside makers throws from the list.
     */
    public PXSpliterMaker setSpliter(int index) {
        PXSpliterMaker temp = null;
        if (makers != null) {
            currentTag = makers.get(index).getTag();
            temp = makers.get(index);
        }
        return temp;
    }

    /**
     * Draws first and records the tag afterwards, so an exception from get leaves currentTag
     * unchanged.
     */
    public void setResultSpliter(int index, PXSystem system, Bitmap result, Bitmap resouce) {
        if (makers != null) {
            setResultSpliter(makers.get(index), system, result, resouce);
            currentTag = makers.get(index).getTag();
        }
    }

    /**
     * Draws onto result in a fixed order: the base image, then the split picture, overlay image,
     * radial color, watermark and pendants. One Paint is shared by all steps, so a transfer mode
     * set by an earlier step stays in effect for a later step that has mode -1; only the watermark
     * and pendant steps clear it. Out-of-memory errors and other exceptions are swallowed, which
     * can leave result partly drawn.
     */
    public void setResultSpliter(PXSpliterMaker maker,PXSystem system,Bitmap result,Bitmap resouce) {
        try {
            Paint paint = new Paint();
            Canvas canvas = new Canvas(result);
            // Starts from a copy of resouce. If the maker names a filter, record loads that
            // program, the copy is recycled when it is a separate bitmap, and the filtered output
            // replaces it.
            Bitmap temp = Bitmap.createBitmap(resouce, 0, 0, resouce.getWidth(),
                    resouce.getHeight());
            if (maker.getSpliterName() != null) {
                record.read(maker.getSpliterName());
                // 滤镜启用
                if (temp != resouce) {
                    temp.recycle();
                }
                temp = BitmapUtil.setRecord(record, resouce);
            }
            canvas.drawBitmap(temp, 0, 0, paint);

            // A value of -1 turns a step off; this split picture, the overlay and the watermark
            // all follow that rule.
            if (maker.getSplitpic() > -1) {
                // 模式
                if (maker.getSplistMode() > -1) {
                    paint.setXfermode(new PorterDuffXfermode(
                            PXSystem.modes[maker.getSplistMode()]));// 采用哪种模式，往裡灌
                }
                paint.setColorFilter(null);
                Bitmap splOv = BitmapFactory.decodeResource(system.getResources(),
                        system.spliterPicRes[maker.getSplitpic()]);

                // The split picture is scaled to the resource size, and the clamped shader then
                // paints it across the whole rectangle using the chosen mode.
                Bitmap targetSpl = PhotoManager.getImageBySizde(splOv, resouce.getWidth(),
                        resouce.getHeight());
                BitmapShader shader = new BitmapShader(targetSpl, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawRect(0, 0, resouce.getWidth(), resouce.getHeight(), paint);
                if (splOv != null && !splOv.isRecycled()) {
                    splOv.recycle();
                }

                if (targetSpl != null && !targetSpl.isRecycled()) {
                    targetSpl.recycle();
                }
            }

            if (maker.getOverlay() > -1) {
                // 模式
                if (maker.getOverlayMode() > -1) {
                    paint.setXfermode(new PorterDuffXfermode(
                            PXSystem.modes[maker.getOverlayMode()]));// 采用哪種模式，往裡灌
                }
                paint.setColorFilter(null);
                Bitmap overlay = BitmapFactory.decodeResource(system.getResources(),
                        PXSystem.overlays[maker.getOverlay()]);
                canvas.drawBitmap(overlay, 0, 0, paint);
                if (overlay != null && !overlay.isRecycled()) {
                    overlay.recycle();
                }
            }

            // The color step reuses getOverlayMode for its transfer mode.
            if (maker.getOverlayColor() != null) {
                // 模式
                if (maker.getOverlayMode() > -1) {
                    paint.setXfermode(new PorterDuffXfermode(
                            PXSystem.modes[maker.getOverlayMode()]));// 采用哪種模式，往裡灌
                }
                paint.setColorFilter(null);
                int width = resouce.getWidth();
                int height = resouce.getHeight();
                // The radius is the longer side, measured from the center. For a 1080x720 image
                // the center is (540,360) and the radius is 1080, so the corners, about 649 px
                // away, fall near the middle of the gradient. A null positions array spaces the
                // colors evenly.
                RadialGradient gradient = new RadialGradient(width / 2, height / 2,
                        Math.max(width, height), maker.getOverlayColor(), null,
                        Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                canvas.drawRect(0, 0, resouce.getWidth(), resouce.getHeight(), paint);
            }

            if (maker.getWaterMark() > -1) {
                paint.setXfermode(null);
                paint.setColorFilter(null);
                Bitmap water = BitmapFactory.decodeResource(system.getResources(),
                        system.waterMarks[maker.getWaterMark()]);
                int x = 0;
                int y = 0;
                // Locations 0 to 3 are top-left, top-right, bottom-left and bottom-right. Any
                // other value keeps the watermark at (0,0).
                switch (maker.getWaterLocation()) {
                    case 0:
                        x = 0;
                        y = 0;
                        break;
                    case 1:
                        x = (resouce.getWidth() - water.getWidth());
                        y = 0;
                        break;
                    case 2:
                        x = 0;
                        y = (resouce.getHeight() - water.getHeight());
                        break;
                    case 3:
                        x = (resouce.getWidth() - water.getWidth());
                        y = (resouce.getHeight() - water.getHeight());
                        break;
                }
                canvas.drawBitmap(water, x, y, paint);
                if (water != null && !water.isRecycled()) {
                    water.recycle();
                }
            }

            if (system.pendants.size() > 0) {
                paint.setXfermode(null);
                paint.setColorFilter(null);
                for (int i = 0; i < system.pendants.size(); i++) {
                    PendantValuesEntity entity = system.pendants.get(i);
                    Bitmap bm = BitmapFactory.decodeResource(system.getResources(),
                            entity.pendantRes);
                    // Ids from 10000 up to, but not including, 110000 are read as "<id>.png" from
                    // the "/pendant" cache; all other ids are decoded as app resources.
                    if (entity.pendantRes >= 10000 && entity.pendantRes < 110000) {// 如果是小饰品，则从缓存加载图片，否则加载资源图片
                        bm = PXUtil.getPictureFromCache("/pendant",
                                entity.pendantRes + ".png");
                    } else {
                        bm = BitmapFactory.decodeResource(system.getResources(),
                                entity.pendantRes);
                    }
                    // Each pendant is placed by its own matrix and recycled right after it is
                    // drawn.
                    canvas.drawBitmap(bm, entity.getSrcMatrix(), paint);
                    bm.recycle();
                }
            }
            // Recycles the base copy or filter output only when it is a bitmap separate from
            // resouce.
            if (temp != null && temp != resouce && !temp.isRecycled()) {
                temp.recycle();
            }
        } catch (OutOfMemoryError e) {
        } catch (Exception e1) {
        }
    }

    /**
     * Needs src, so setBmgRes must have run. borderShow is a transparent bitmap the size of src.
     * The top image is stretched to full width and placed at y=0, and the bottom one is placed
     * flush with the bottom edge; each frame height is its decoded height times width/640.
     * Sampling uses int(scale)+1, so width 1080 gives scale 1.6875 and inSampleSize 2. A 640 px
     * screen forces inSampleSize 1.
     */
    public void drawBorder(int[] ress, Context context) {
        int width = src.getWidth();
        int height = src.getHeight();
        Paint paint = new Paint();
        Matrix matrix = new Matrix();
        matrix.setRotate(roate);
        float scale = width / 640f;

        borderShow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(borderShow);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = ((int) scale) + 1;
        if (PXSystem.screenWidth == 640) {
            opts.inSampleSize = 1;
        }
        Bitmap res1 = BitmapFactory.decodeResource(context.getResources(), ress[0], opts);
        Bitmap res2 = BitmapFactory.decodeResource(context.getResources(), ress[1], opts);

        Rect src = new Rect();
        Rect dst = new Rect();
        src.set(0, 0, res1.getWidth(), res1.getHeight());
        dst.set(0, 0, width, (int) (res1.getHeight() * scale));
        canvas.drawBitmap(res1, src, dst, paint);

        src.set(0, 0, res2.getWidth(), res2.getHeight());
        dst.set(0, height - (int) (res2.getHeight() * scale), width, height);
        canvas.drawBitmap(res2, src, dst, paint);

        res1.recycle();
        res2.recycle();
    }

    /**
     * 在结果图上绘制上下边框
     */
    public void drawResultBorder(int[] ress, Context context, Bitmap result, Bitmap resource) {

        // Decodes both frame images at full size and stretches them only horizontally to the
        // resource width, keeping their own heights: ress[0] at the top of result and ress[1]
        // flush with the resource's bottom edge.
        Paint paint = new Paint();

        Canvas canvas = new Canvas(result);

        Bitmap res1 = BitmapFactory.decodeResource(context.getResources(), ress[0]);
        Bitmap res2 = BitmapFactory.decodeResource(context.getResources(), ress[1]);

        Rect src = new Rect();
        Rect dst = new Rect();
        src.set(0, 0, res1.getWidth(), res1.getHeight());
        dst.set(0, 0, resource.getWidth(), res1.getHeight());
        canvas.drawBitmap(res1, src, dst, paint);

        src.set(0, 0, res2.getWidth(), res2.getHeight());
        dst.set(0, resource.getHeight() - res2.getHeight(), resource.getWidth(),
                resource.getHeight());
        canvas.drawBitmap(res2, src, dst, paint);

        res1.recycle();
        res2.recycle();
    }

    /**
     * Adds the delta and resets to 0 only when the sum is exactly 360. For example, 270 + 90 gives
     * 0, but 300 + 90 gives 390.
     */
    public void setRoate(float rote) {
        this.roate += rote;
        if (this.roate == 360f) {
            this.roate = 0;
        }
    }

    public void resetRoate() {
        this.roate = 0;
    }

    /**
     * The record holds the filter program loaded by the last setResultSpliter that named a filter.
     */
    public FilterProgramRecord getRecord() {
        return record;
    }
}
