/*
 * Lets the user crop the image file named by the "path" extra and returns the saved crop as the
 * "lastFileName" result. A half-size copy is shown in CropView. The rotate buttons turn that copy
 * in 90-degree steps while the rotate field keeps the running total, and the scale list passes an
 * index to CropView.resetScale. On OK a worker thread decodes the full file again, replays the
 * total rotation, maps CropView's clip rectangle into full-size pixels, draws it at width
 * PXSystem.CAMERA_NORMAL and saves it. The handler then closes the progress dialog and finishes on
 * the main thread.
 */
package com.telsaren.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.logic.PhotoManager;
import com.telsaren.logic.utils.PXUtil;
import com.telsaren.view.CropView;

public class PhotoCropActivity extends MZActivity implements View.OnClickListener {

    private ImageView cancel;

    private ImageView ok;

    private CropView cropView;

    private TextView scaleBtn;

    private View reset;

    private View scales_list;

    private View rotateLeft;

    private View rotateRight;

    private View scaleItem1;

    private View scaleItem2;

    private View scaleItem3;

    private View scaleItem4;

    private View scaleItem5;

    private View scaleItem6;

    private View scaleItem7;

    private View overView;

    /**
     * Running sum of all rotate-button turns in degrees, never wrapped, so four right turns give
     * 360. reset undoes it on the display copy, and cropPhoto replays it on the full-size decode.
     */
    private float rotate;

    /**
     * Half-size display copy. Each rotation replaces it with a new rotated bitmap, and onDestroy
     * recycles the last one.
     */
    private Bitmap bm;

    /**
     * Source file from the intent until cropPhoto overwrites it with the path of the saved crop.
     */
    private String path;

    /**
     * Format for the scale button text; its one slot takes the label that CropView.resetScale
     * returns.
     */
    private final String scaleLabel = "\u6bd4\u4f8b\uff1a%s";

    /**
     * Set when OK starts a crop thread, so further OK taps are ignored; onResume clears it.
     */
    private boolean loading;

    private ProgressDialog dialog;

    /**
     * Created as a field on the main thread, so handleMessage runs there even though cropPhoto
     * sends from a worker thread. msg.obj carries the saved file path.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            stopProgress();
            String path = msg.obj.toString();
            Intent intent = new Intent();
            intent.putExtra("lastFileName", path);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_crop_activity);
        setTitle(R.string.cropViewTitle);
        findViews();
    }

    protected void findViews() {
        cropView = (CropView) findViewById(R.id.cropView);
        path = getIntent().getStringExtra("path");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 decodes half the width and height, a quarter of the pixels. cropPhoto
        // decodes the file again at full size, so the crop keeps full resolution.
        opts.inSampleSize = 2;
        bm = BitmapFactory.decodeFile(path, opts);
        cropView.setImageBitmap(bm);
        reset = findViewById(R.id.reset);
        reset.setOnClickListener(this);
        cancel = new ImageView(this);
        cancel.setImageResource(R.drawable.edit_cancel);
        cancel.setOnClickListener(this);
        addLeftView(cancel);

        ok = new ImageView(this);
        ok.setImageResource(R.drawable.edit_ok);
        ok.setOnClickListener(this);
        addRightView(ok);

        scales_list = findViewById(R.id.scales_list);
        scaleBtn = (TextView) findViewById(R.id.scaleBtn);
        scaleBtn.setOnClickListener(this);

        overView = findViewById(R.id.overView);
        overView.setOnClickListener(this);
        scaleItem1 = findViewById(R.id.scaleItem1);
        // Each scale item's tag is the index that onClick passes to CropView.resetScale; items 1
        // to 6 carry 0 to 5.
        scaleItem1.setTag(Integer.valueOf(0));
        scaleItem1.setOnClickListener(this);
        scaleItem2 = findViewById(R.id.scaleItem2);
        scaleItem2.setTag(Integer.valueOf(1));
        scaleItem2.setOnClickListener(this);
        scaleItem3 = findViewById(R.id.scaleItem3);
        scaleItem3.setTag(Integer.valueOf(2));
        scaleItem3.setOnClickListener(this);
        scaleItem4 = findViewById(R.id.scaleItem4);
        scaleItem4.setTag(Integer.valueOf(3));
        scaleItem4.setOnClickListener(this);
        scaleItem5 = findViewById(R.id.scaleItem5);
        scaleItem5.setTag(Integer.valueOf(4));
        scaleItem5.setOnClickListener(this);
        scaleItem6 = findViewById(R.id.scaleItem6);
        scaleItem6.setTag(Integer.valueOf(5));
        scaleItem6.setOnClickListener(this);
        scaleItem7 = findViewById(R.id.scaleItem7);
        // The seventh item carries -1, the same index the rotate buttons pass to resetScale after
        // a turn.
        scaleItem7.setTag(Integer.valueOf(-1));
        scaleItem7.setOnClickListener(this);

        rotateLeft = findViewById(R.id.rotateLeft);
        rotateLeft.setOnClickListener(this);
        rotateRight = findViewById(R.id.rotateRight);
        rotateRight.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loading = false;
    }

    public void onClick(View v) {
        if (v == cancel) {
            finish();
        } else if (v == reset) {
            // Undoes the accumulated turns by rotating the display copy by the negative total. For
            // example, two right turns give 180, which becomes a -180 turn.
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(-rotate);
                rotate = 0;
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), matrix, true);
                cropView.setImageBitmap(bm);
                cropView.restore();
            }
            cropView.reset();
        } else if (v == scaleBtn) {
            if (scales_list.getVisibility() != View.VISIBLE) {
                scales_list.setVisibility(View.VISIBLE);
                overView.setVisibility(View.VISIBLE);
            } else {
                goneScalesSelector();
            }
        } else if (v == overView) {
            goneScalesSelector();
        } else if (v.getId() >= R.id.scaleItem1
                && v.getId() <= R.id.scaleItem7) {
            // one of the scale option items; its tag holds the scale index
            String label = cropView.resetScale(Integer.parseInt(v.getTag()
                    .toString()));
            // resetScale returns the label shown on the scale button, and the list closes after a
            // choice.
            scaleBtn.setText(String.format(scaleLabel, label));
            goneScalesSelector();
        } else if (v == rotateLeft) {
            // A left turn rotates the display copy by -90 and subtracts 90 from the total. The new
            // bitmap then goes to CropView, whose state is restored and reset, and the scale
            // returns to index -1 with its label.
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            rotate -= 90f;
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                    matrix, true);
            cropView.setImageBitmap(bm);
            cropView.restore();
            cropView.reset();
            scaleBtn.setText(String.format(scaleLabel,
                    cropView.resetScale(-1)));
        } else if (v == rotateRight) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Mirror of the left turn, so one left and one right turn leave rotate at 0.
            rotate += 90f;
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                    matrix, true);
            cropView.setImageBitmap(bm);
            cropView.restore();
            cropView.reset();
            scaleBtn.setText(String.format(scaleLabel,
                    cropView.resetScale(-1)));
        } else if (v == ok) {
            // The progress dialog is shown on the main thread before the worker starts; the worker
            // reports back only through the handler.
            if (!loading) {
                loading = true;
                startProgress();
                new Thread() {
                    public void run() {
                        super.run();
                        cropPhoto();
                    };
                }.start();
            }
        }
    }

    private void startProgress() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("\u6b63\u5728\u88c1\u526a\u56fe\u7247\uff0c\u8bf7\u7a0d\u5019...");
        dialog.show();
    }

    private void stopProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }
        dialog = null;
    }

    protected void cropPhoto() {
        // Decodes the source at full size in ARGB_8888, apart from the half-size display copy;
        // this local bm shadows the field.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bm = BitmapFactory.decodeFile(path, opts);
        // Skips rotation when the total is a whole number of turns, such as 0, 360 or -360.
        if (rotate % 360f != 0) {
            float scale = 1f;
            // An odd quotient means a quarter or three-quarter turn, so the width-to-height ratio
            // goes to PhotoManager.changeBitmap. For example, -90 gives -1 % 2 = -1 and uses the
            // ratio, while 180 gives 2 % 2 = 0 and keeps 1.
            if (rotate / 90f % 2f != 0) {
                scale = bm.getWidth() / (float) bm.getHeight();
            }
            bm = PhotoManager.changeBitmap(bm, scale, rotate);
        }
        RectF overRect = cropView.getOverlayRect();
        RectF clipRect = cropView.getClipRect();
        // Makes the clip relative to the overlay, then scales it by full-bitmap width over overlay
        // width. Example: an overlay at (10,20), 500 wide, over a bitmap 2000 wide gives a factor
        // of 4. A clip of (60,70)-(260,270) becomes (50,50)-(250,250), then (200,200)-(1000,1000).
        clipRect.offset(-overRect.left, -overRect.top);
        float scale = bm.getWidth() / overRect.width();
        clipRect.set(clipRect.left * scale, clipRect.top * scale, clipRect.right
            * scale, clipRect.bottom * scale);

        // Output width is fixed at PXSystem.CAMERA_NORMAL and the height keeps the clip's aspect
        // ratio, so a square clip yields a square output.
        scale = PXSystem.CAMERA_NORMAL / clipRect.width();
        Rect srcRect = new Rect((int) clipRect.left, (int) clipRect.top,
                (int) clipRect.right, (int) clipRect.bottom);
        RectF dstRect = new RectF(0, 0, PXSystem.CAMERA_NORMAL, clipRect.height()
      * scale);
        Bitmap result = Bitmap.createBitmap((int) dstRect.width(), (int) dstRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bm, srcRect, dstRect, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        String name = System.currentTimeMillis() + "";
        // path now names the saved file, which the handler returns as the result.
        path = PXUtil.savePictureByBitmap(result, "/Upload", name);
        // Both bitmaps are recycled before posting, since only the path crosses to the main
        // thread.
        bm.recycle();
        result.recycle();
        Message msg = handler.obtainMessage(0, path);
        handler.sendMessage(msg);
    }

    /**
     * Hides both the scale list and the overlay view that catches taps outside it.
     */
    protected void goneScalesSelector() {
        scales_list.setVisibility(View.GONE);
        overView.setVisibility(View.GONE);
    }
}
