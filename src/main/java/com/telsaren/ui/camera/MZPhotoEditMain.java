/*
 * Activity that edits one image file and keeps a history of the files produced by each edit step.
 * It takes its starting path from the "path" extra, shows it at half size and stores it as the
 * first history entry. Each tool button opens a sub-screen with the current file. A successful
 * reply's "lastFileName" is added to the history by handleFileList, which first drops any entries
 * after the current one. The previous and next buttons move fileIndex through that list, and
 * showBmByFileIndex shows the chosen entry and makes it the current file. The next button wraps
 * the current file in an UploadTask for sharing, going through login first when no user id is
 * known.
 */
package com.telsaren.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsaren.PXSystem;
import com.telsaren.R;
import com.telsaren.app.MZActivity;
import com.telsaren.entity.UploadTask;
import com.telsaren.logic.utils.ButtonEffectsUtil;
import com.telsaren.ui.LoginFilter;
import com.telsaren.ui.PendantSelect;
import com.telsaren.ui.PhotoCropActivity;
import com.telsaren.ui.SharePhoto;

import java.util.LinkedList;

public class MZPhotoEditMain extends MZActivity implements View.OnClickListener {

    private ImageView preview;

    // 取景文件前进后退时文件索引下标
    private int fileIndex;

    private Button backBtn;
    private Button nextBtn;
    private Button historyPreviousBtn;
    private Button historyNextBtn;
    private TextView effect;
    private TextView border;
    private TextView scene;
    private TextView pendant;
    private View cropBtn;
    private View fillLight;
    private Bitmap showBm;
    private boolean isFromXiange;

    /**
     * Ordered list of file paths, from the original first to the newest edit last.
     */
    private LinkedList<String> fileList = new LinkedList<String>();

    /**
     * Path of the entry that is shown and handed to the tools; it stays null until the first
     * history step is shown.
     */
    private String curFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_edit_2011);

        findView();

        init();
    }

    protected void init() {
        fileIndex = 0;

        String path = getIntent().getStringExtra("path");
        isFromXiange = getIntent().getBooleanExtra("isFromXiange", false);
        if (isFromXiange) {
            // Only the label changes; the back button still just finishes the activity.
            backBtn.setText("重新布局");
        }
        if (path != null) {
            fileList.add(path);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Config.ARGB_8888;
            // A sample size of 2 halves the width and height, so the preview holds a quarter of
            // the pixels.
            opts.inSampleSize = 2;
            showBm = BitmapFactory.decodeFile(path, opts);
            preview.setImageBitmap(showBm);
        }
    }

    protected void findView() {
        backBtn = new Button(this);
        backBtn.setBackgroundResource(R.drawable.edit_back_btn);
        backBtn.setText(R.string.backLabel);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backBtn.setOnClickListener(this);
        ButtonEffectsUtil.setButtonFocusChanged(backBtn);
        this.addLeftView(backBtn);

        nextBtn = new Button(this);
        nextBtn.setBackgroundResource(R.drawable.edit_right_btn);
        nextBtn.setText(R.string.nextBtn);
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ButtonEffectsUtil.setButtonFocusChanged(nextBtn);
        this.addRightView(nextBtn);
        nextBtn.setOnClickListener(this);

        View historyView = getInflater().inflate(R.layout.edit_histroy_view,
                null);
        this.addMiddleView(historyView);
        historyPreviousBtn = (Button) historyView.findViewById(R.id.previousBtn);
        historyPreviousBtn.setOnClickListener(this);
        historyNextBtn = (Button) historyView.findViewById(R.id.nextBtn);
        historyNextBtn.setOnClickListener(this);

        preview = (ImageView)findViewById(R.id.preview);

        effect = (TextView) findViewById(R.id.effect);
        effect.setOnClickListener(this);

        border = (TextView) findViewById(R.id.border);
        border.setOnClickListener(this);

        scene = (TextView) findViewById(R.id.scene);
        scene.setOnClickListener(this);

        pendant = (TextView) findViewById(R.id.pendant);
        pendant.setOnClickListener(this);

        cropBtn = findViewById(R.id.cropBtn);
        cropBtn.setOnClickListener(this);

        fillLight = findViewById(R.id.fillLight);
        fillLight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (curFile == null) {
            // Before any history step the current file is taken as the last entry in the list,
            // which is the starting path.
            curFile = fileList.getLast();
        }
        if (v == backBtn) {
            finish();
        } else if (v == effect) {
            Intent intent = new Intent(this, MZEffectEdit.class);
            // The same effect screen serves both effects (kind 0) and borders (kind 1).
            intent.putExtra("kind", 0);
            intent.putExtra("fileName", curFile);
            startActivityForResult(intent, 0);
        } else if (v == border) {
            Intent intent = new Intent(this, MZEffectEdit.class);
            intent.putExtra("kind", 1);
            intent.putExtra("fileName", curFile);
            startActivityForResult(intent, 0);
        } else if (v == scene) {
            Intent intent = new Intent(this, MZSceneEdit.class);
            intent.putExtra("fileName", curFile);
            startActivityForResult(intent, 0);
        } else if (v == pendant) {
            Intent intent = new Intent(this, PendantSelect.class);
            intent.putExtra("fileName", curFile);
            startActivityForResult(intent, 0);
        } else if (v == historyPreviousBtn) {
            // The index is clamped at 0 and going back is disabled at the first entry; going
            // forward is always allowed again.
            fileIndex--;
            if (fileIndex <= 0) {
                fileIndex = 0;
                historyPreviousBtn.setEnabled(false);
            }
            historyNextBtn.setEnabled(true);
            showBmByFileIndex(fileIndex);
        } else if (v == historyNextBtn) {
            fileIndex++;
            // The index is clamped at the last entry. For example, with 3 files, moving from index
            // 1 to 2 reaches size-1, so next is disabled.
            if (fileIndex >= fileList.size() - 1) {
                fileIndex = fileList.size() - 1;
                historyNextBtn.setEnabled(false);
            }
            historyPreviousBtn.setEnabled(true);
            showBmByFileIndex(fileIndex);
        } else if (v == cropBtn) {
            Intent intent = new Intent(this, PhotoCropActivity.class);
            intent.putExtra("path", curFile);
            // Crop and fill light use request code 1 and the other tools use 0, but
            // onActivityResult does not check the code, so every reply is handled the same way.
            startActivityForResult(intent, 1);
        } else if (v == fillLight) {
            Intent intent = new Intent(this, MZPhotoFillLight.class);
            intent.putExtra("path", curFile);
            startActivityForResult(intent, 1);
        }else if (v == nextBtn) {
            UploadTask task = new UploadTask();
            task.setData(curFile);
            task.setGif(false);
            Intent intent = new Intent(MZPhotoEditMain.this, SharePhoto.class);
            intent.putExtra("pictureKind", 1);
            intent.putExtra("uploadTask", task);
            if (PXSystem.user != null && PXSystem.user.getUserId() != null) {
                startActivity(intent);
            } else {
                Intent intent2 = new Intent(MZPhotoEditMain.this, LoginFilter.class);
                intent2.putExtra("task", task);
                intent2.putExtra("filter", intent);
                startActivity(intent2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String lastFile = data.getStringExtra("lastFileName");
            // An empty or missing file name adds nothing to the history.
            if (lastFile != null && !lastFile.equals("")) {
                handleFileList(lastFile);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shown bitmap unless it has already been recycled.
        if (showBm != null && !showBm.isRecycled()) {
            showBm.recycle();
            showBm = null;
        }

        fileList.clear();
        fileList = null;
        curFile = null;
    }

    /**
     * 将新的图像文件处理到filelist中
     */
    private void handleFileList(String lastFile) {
        // With no current file yet, the new file is simply appended after the starting path.
        if (curFile != null) {
            int curIndex = fileList.indexOf(curFile);
            // The loop removes end - curIndex entries from the tail, which are exactly the entries
            // after the current one. For example, [a,b,c,d] with current b (index 1) has end 3, so
            // two are removed, leaving [a,b], and adding e gives [a,b,e].
            if (curIndex > 0) {
                int end = fileList.size() - 1;
                for (int i = curIndex; i < end; i++) {
                    fileList.removeLast();
                }
            } else {
                // At index 0, or when the file is not found (-1), the history is reduced to just
                // the current file.
                fileList.clear();
                fileList.addFirst(curFile);
            }
        }
        fileList.addLast(lastFile);

        // The new entry is always last, so back is possible and forward is not.
        historyPreviousBtn.setEnabled(true);
        historyNextBtn.setEnabled(false);
        fileIndex = fileList.size() - 1;
        showBmByFileIndex(fileIndex);
    }

    private void showBmByFileIndex(int index) {
        String fileName = fileList.get(index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;
        options.inSampleSize = 2;
        // Decodes with the same half-size settings as init.
        showBm = BitmapFactory.decodeFile(fileName, options);
        preview.setImageBitmap(showBm);

        // Later tools start from the entry shown here, so an edit made after stepping back
        // branches from that version.
        curFile = fileName;
    }
}
