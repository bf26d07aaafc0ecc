/*
 * Loads a list of effect definitions from a bundled JSON asset and renders a chosen effect onto a
 * bitmap by stacking drawing passes on one canvas. initMakers must run before the index-based
 * setSpliter, which otherwise returns its result argument untouched; that overload delegates to
 * the maker-based one and records the chosen maker's tag. The maker-based overload draws the
 * source, optionally run through a FilterProgramRecord, then an optional pattern pass, overlay
 * image, radial color gradient and corner-placed watermark, all with one shared Paint. drawBorder
 * separately composes top and bottom border strips from the resource ids held in the BorderRes
 * field.
 */
package com.telsaren.logic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.telsaren.PXSystem;
import com.telsaren.entity.PXSpliterMaker;
import com.telsaren.logic.PhotoManager;
import com.telsaren.spliter.BitmapUtil;
import com.telsaren.spliter.FilterProgramRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 滤镜管理工具
 *
 */
public class PXSpliterTool {

    /**
     * Null until initMakers runs and again after clear; the index-based setSpliter checks it
     * before indexing.
     */
    private ArrayList<PXSpliterMaker> makers;
    private PXSystem system;
    /**
     * Set only by the index-based setSpliter, so rendering through a maker directly leaves the
     * previous tag in place.
     */
    private String currentTag;
    /**
     * Starts as BorderRes(0,0), which drawBorder treats as no border because it needs both ids
     * nonzero.
     */
    private BorderRes border;
    /**
     * One record reused for every maker that names a program; each read replaces its contents.
     */
    private FilterProgramRecord record;

    public PXSpliterTool(PXSystem system){
        this.system=system;
        border=new BorderRes(0,0);
        record=new FilterProgramRecord(system.getApplicationContext());
    }

    /**
     * 初始化 ，读取所有效果参数
     */
    public void initMakers(){
        // The list is created before parsing, so a parse failure leaves makers empty or partly
        // filled rather than null; each element of "effects" is taken as a string and handed whole
        // to a new PXSpliterMaker.
        try{
            makers=new ArrayList<PXSpliterMaker>();
            String jsonStr =readFromAsset();
            JSONObject object=new JSONObject(jsonStr);

            JSONArray array=object.getJSONArray("effects");

            for (int i=0;i<array.length();i++){
                String temp=array.getString(i);
                PXSpliterMaker maker=new PXSpliterMaker();
                maker.setEffectJson(temp);
                makers.add(maker);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private String readFromAsset() {
        String s=null;
        try {

            // Reads the asset at effects/effects; on IOException the method returns null.
            InputStream is = system.getAssets().open("effects/effects");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            s = new String(buffer, "utf-8");

        } catch (IOException e) {

            e.printStackTrace();

        }
        return s;
    }

    /** 设置滤镜，并输出效果图
     * @param src 原图片
     * @param result 结果bitmap
     * @param index 滤镜索引
     * @return 输出结果图像
     */
    public Bitmap setSpliter(Bitmap src,Bitmap result,int index){
        // Without initMakers this returns result unchanged; index must lie within makers or get
        // throws IndexOutOfBoundsException.
        if(makers!=null){
           result = setSpliter(src,result,makers.get(index));
           currentTag=makers.get(index).getTag();
        }
        return result;
    }

    /** 设置滤镜，并输出效果图
     * @param src 原图片
     * @param result 结果bitmap
     * @param maker 滤镜制作结构
     * @return 输出结果图像
     */
    public Bitmap setSpliter(Bitmap src,Bitmap result,PXSpliterMaker maker){
        Bitmap splOv=null;
        Bitmap targetSpl=null;
        Bitmap overlay=null;
        Bitmap water=null;
        Bitmap temp=null;
       try {
           // Only a null result is allocated here, at src size; a caller-supplied bitmap is drawn
           // over in place and should be at least as large as src.
           if (result == null) {
               result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
           }

           Paint paint = new Paint();
           Canvas canvas = new Canvas(result);
           // The copy may be src itself, which is why every recycle of temp first checks temp !=
           // src so the caller's bitmap is never recycled.
           temp = Bitmap.createScaledBitmap(src,
                   src.getWidth(),
                   src.getHeight(), true);

           // A named program replaces the plain copy with the output of BitmapUtil.setRecord
           // applied to src after the shared record is loaded.
           if (maker.getSpliterName() != null) {
               record.read(maker.getSpliterName());
               if (temp != src) {
                   temp.recycle();
               }
               temp = BitmapUtil.setRecord(record, src);
           }

           // The base layer is drawn with a fresh Paint, so it is not blended; the later passes
           // blend against it.
           canvas.drawBitmap(temp, 0, 0, paint);
           if (maker.getSplitpic() > -1) {
               if (maker.getSplistMode() > -1) {
                   // A mode index of -1 keeps whatever xfermode the Paint already has; since the
                   // Paint is shared, a mode set here also applies to later passes that don't set
                   // their own.
                   paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getSplistMode()]));

               }
               paint.setColorFilter(null);

               splOv = BitmapFactory.decodeResource(system.getResources(),
                       system.spliterPicRes[maker.getSplitpic()]);

               // The pattern is resized to src size and used as a clamped shader, so the following
               // drawRect fills the whole image with it.
               targetSpl = PhotoManager.getImageBySizde(splOv, src.getWidth(), src.getHeight());


               BitmapShader shader = new BitmapShader(targetSpl, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
               paint.setShader(shader);

               canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);

               if(splOv!=null&&!splOv.isRecycled()){
                   splOv.recycle();
               }
               if(targetSpl!=null&&!targetSpl.isRecycled()){
                   targetSpl.recycle();
               }
           }
           // The overlay is drawn at the origin at its decoded size without scaling.
           if (maker.getOverlay() > -1) {
               if (maker.getOverlayMode() > -1) {
                   paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getOverlayMode()]));
               }
               paint.setColorFilter(null);
               overlay = BitmapFactory.decodeResource(system.getResources(), PXSystem.overlays[maker.getOverlay()]);
               canvas.drawBitmap(overlay, 0, 0, paint);
               if(overlay!=null&&!overlay.isRecycled()){
                   overlay.recycle();
               }

           }

           // Blends with the overlay mode too; no separate mode exists for the gradient.
           if (maker.getOverlayColor() != null) {
               if (maker.getOverlayMode() > -1) {
                   paint.setXfermode(new PorterDuffXfermode(PXSystem.modes[maker.getOverlayMode()]));
               }
               paint.setColorFilter(null);
               int wid=src.getWidth();
               int hei=src.getHeight();
               // Centered gradient with radius max(w,h): for 800x600 the center is (400,300) and
               // the radius 800, so the farthest corner, 500 away, falls inside; null positions
               // spread the colors evenly along the radius.
               RadialGradient radial=new RadialGradient(wid/2,hei/2, Math.max(wid,hei), maker.getOverlayColor(), null, Shader.TileMode.CLAMP);
               paint.setShader(radial);

               canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);
           }

           if (maker.getWaterMark() > -1) {
               // Clearing the xfermode restores normal over-drawing, so the watermark sits on top
               // of every earlier layer.
               paint.setXfermode(null);
               paint.setColorFilter(null);
               water = BitmapFactory.decodeResource(system.getResources(),
                       system.waterMarks[maker.getWaterMark()]);
               int x=0;
               int y=0;
               // 水印位置：0 左上，1 右上，2 左下，3 右下
               switch (maker.getWaterLocation()){
                   case 0:
                       x=0;
                       y=0;
                       break;
                   case 1:
                       x=src.getWidth()-water.getWidth();
                       y=0;
                       break;
                   case 2:
                       x=0;
                       y=src.getHeight()-water.getHeight();
                       break;
                   case 3:
                       x=src.getWidth()-water.getWidth();
                       y=src.getHeight()-water.getHeight();
                       break;
                   default:
                       break;
               }
               canvas.drawBitmap(water, x, y, paint);
               if(water!=null&&!water.isRecycled()){
                   water.recycle();
               }
           }
           // Releases the working copy once all passes are drawn; the result bitmap is owned by
           // the caller.
           if(temp!=null&&temp!=src&&!temp.isRecycled()){
               temp.recycle();
           }
       }catch (OutOfMemoryError error){

       }catch(Exception e){


       }

        // After an OutOfMemoryError or any exception the partly drawn result is returned, and it
        // is still null if its own allocation failed.
        return result;
    }

    /**
     * 画边框
     * @return 带边框的图像，未设置边框时为null
     */
    public Bitmap drawBorder(Bitmap result,int w,int h){
        Bitmap border1=null;
        Bitmap border2=null;
        Bitmap dst=null;
        // Returns null unless both resource ids are nonzero.
        if(border!=null){
           if(border.border1!=0&&border.border2!=0) {
               Paint paint = new Paint();
               // A new w by h bitmap receives result at the origin without scaling, so result
               // larger than w by h is cropped.
               dst= Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
               Canvas canvas=new Canvas(dst);
               if(result!=null) {
                   canvas.drawBitmap(result, 0, 0, paint);
               }
               border1= BitmapFactory.decodeResource(system.getResources(),border.border1);
               int b1w=border1.getWidth();
               int b1h=border1.getHeight();
               border2=BitmapFactory.decodeResource(system.getResources(),border.border2);
               int b2w=border2.getWidth();
               int b2h=border2.getHeight();
               Rect bordersrc1=new Rect(0,0,b1w,b1h);
               // The top strip keeps its own height but is stretched across the full width: a
               // 360x40 strip with w 720 fills 0..720 by 0..40.
               Rect bordersrc1Dest=new Rect(0,0,w,b1h);
               canvas.drawBitmap(border1,bordersrc1,bordersrc1Dest,paint);

               Rect bordersrc2=new Rect(0,0,b2w,b2h);
               // The bottom strip is anchored to the bottom edge, from h minus its height down to
               // h.
               Rect bordersrc2Dest=new Rect(0,h-b2h,w,h);
               canvas.drawBitmap(border2,bordersrc2,bordersrc2Dest,paint);
               canvas.save();
               canvas.restore();
               // Only the decoded border images are recycled; dst is returned to the caller.
               border1.recycle();
               border2.recycle();
           }
        }
        return dst;
    }


    public ArrayList<PXSpliterMaker> getMakers() {
        return makers;
    }

    public void setMakers(ArrayList<PXSpliterMaker> makers) {
        this.makers = makers;
    }

    /**
     * Call only while makers is set; afterwards the index-based setSpliter returns result
     * unchanged until initMakers runs again.
     */
    public void clear(){
        makers.clear();
        makers=null;
    }

    public String getCurrentTag() {
        return currentTag;
    }
    /**
     * Holds two drawable resource ids for the top and bottom border; 0 means unset.
     */
    public class BorderRes{
        public int border1=0;
        public int border2=0;
        public BorderRes(int border1,int border2){
            super();
            this.border1=border1;
            this.border2=border2;
        }
    }
    /**
     * BorderRes is an inner class, so instances need an outer PXSpliterTool; this gives one with
     * both ids 0.
     */
    public BorderRes createBorderRes(){
        return new BorderRes(0,0);
    }

    public BorderRes getBorder() {
        return border;
    }

    public void setBorder(BorderRes border) {
        this.border = border;
    }
}
