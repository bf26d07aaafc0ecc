/*
 * Shows the temporary bitmap in an MZEffectView, and horizontal flings step through effects (kind
 * 0) or borders (any other kind) by way of an MZPhotoEditSelector. The EditActivity hooks supply
 * the layout, title, views and the OK action, which hands the selector's chosen item to
 * uploadTask.
 */
package com.telsaren.ui.camera;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telsaren.R;
import com.telsaren.view.MZEffectView;

public class MZEffectEdit extends EditActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
   private Bitmap bm;
   private GestureDetector detector;
   private MZEffectView preview;
   private MZPhotoEditSelector selector;
   /**
    * 0 selects effects and any other value borders; read from the intent and also passed to the
    * selector.
    */
   int kind;
   @Override
   protected int getContentView() {
       return R.layout.mz_effect_view;
   }

   @Override
   protected void findOtherView() {
       kind = getIntent().getIntExtra("kind", 0);
       if (kind == 0) {
           setTitle("特效");
       } else {
           setTitle("边框");
       }
   }

   @Override
   protected void init() {
       detector = new GestureDetector(this);
       preview = (MZEffectView) findViewById(R.id.preview);
   }

   @Override
   protected void initLayout() {
       bm = getTempBitmap();
       preview.setImageBitmap(bm);
       preview.setLongClickable(true);
       // Touches go to onTouch, which forwards them to the gesture detector.
       preview.setOnTouchListener(this);
       selector = new MZPhotoEditSelector(this,kind);
       selector.setPreview(preview);
   }

   @Override
   protected void onOk() {
       uploadTask.putColorTask(selector.getColorItem());
   }

   @Override
   public boolean onDown(MotionEvent e) {
       return false;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                          float velocityY) {
       // A fling with more than 120 px of leftward travel picks the next item, and more than 120
       // px rightward picks the previous one. Shorter flings change nothing but are still
       // consumed.
       if (e1.getX() - e2.getX() > 120) {// left 
           if (kind == 0) {
               selector.nextEffectSelected();
           } else {
               selector.nextBorderSelected();
           }
       } else if (e1.getX() - e2.getX() < -120) {// right
           if (kind == 0) {
               selector.previousEffectSelected();
           } else {
               selector.previousBorderSelected();
           }            
       }
       return true;
   }

   @Override
   public void onLongPress(MotionEvent e) {
   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                           float distanceY) {
       return false;
   }

   @Override
   public void onShowPress(MotionEvent e) {

   }

   @Override
   public boolean onSingleTapUp(MotionEvent e) {
       return false;
   }

   @Override
   protected void onDestroy() {
       super.onDestroy();
       // Frees the view's border and overlay bitmaps, then the base bitmap taken from
       // getTempBitmap.
       preview.recycleBorder();
       preview.recycleOverlay();
       if(bm!=null && !bm.isRecycled()){
           bm.recycle();
           bm=null;
       }
       
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
       return detector.onTouchEvent(event);
   }
}
