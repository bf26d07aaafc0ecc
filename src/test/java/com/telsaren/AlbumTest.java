/*
 * Tests the album picker. fillAlbums backs the media store with MediaRows, an in-memory table of
 * picture paths and times, and writes five JPEGs in DCIM/Camera, one PNG in Pictures/Screen and a
 * .txt file, each listed in that table, before MainTool is built. Each test opens the album list
 * from MainTool's albumn button, opens an album, picks grid cells with item clicks and presses OK.
 * It then checks the activity started next and the copies in the upload folder. The helpers build
 * row views straight from each adapter, so they work on rows that are not laid out.
 */
package com.telsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsaren.ui.MainTool;
import com.telsaren.ui.camera.MZPhotoEditMain;
import com.telsaren.ui.camera.MZXiangeView;
import com.telsaren.ui.camera.PhotoItem;
import com.telsaren.ui.camera.albumn.AlbumnDirList;
import com.telsaren.ui.camera.albumn.AlbumnImgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AlbumTest extends AppTestBase {

	/** The device's media store: one row a picture, path and time. */
	public static class MediaRows extends ContentProvider {
		/**
		 * An in-memory SQLite database, so its rows exist only while this provider instance lives.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The two columns carry the names of ImageColumns.DATA and DATE_MODIFIED that
			// picture() writes; a query that projects any other column fails in SQLite.
			db.execSQL("create table images (_data text, date_modified integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored, so every query the app makes through this authority reads the
			// one images table, with its selection and sort order passed through.
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row is added whatever the URI, and the given URI comes back, not one naming the
			// new row.
			db.insert("images", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MainTool tool;

	@Before
	public void fillAlbums() throws IOException {
		// The card must read as mounted before files are written under it and before the app
		// checks it; formatsAndCard later switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore's authority, so the app's media queries and picture()'s
		// inserts reach MediaRows; this must come before the first picture() call.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		// Times 101 to 105, so IMG_5 is the newest of the camera folder.
		for (int i = 1; i <= 5; i++)
			picture("DCIM/Camera/IMG_" + i + ".jpg", 100 + i);
		// The only picture of a second folder, so the list has a second album, "Screen (1)".
		picture("Pictures/Screen/s1.png", 50);
		// Listed like a photo, though formatsAndCard expects it to form no album once JPEGs are
		// turned off.
		picture("Download/notes.txt", 200);
		// MainTool is built only after the media rows exist.
		tool = Robolectric.buildActivity(MainTool.class).setup().get();
	}

	@Test
	public void pickTwoPhotos() {
		AlbumnDirList dirs = openAlbums();
		// The camera folder shows under a fixed label rather than its folder name, with its count
		// of 5; the Screen folder shows under its own name.
		assertEquals("本地相册 (5)", describe(dirs, 0));
		assertEquals("Screen (1)", describe(dirs, 1));
		AlbumnImgs imgs = openAlbum(dirs, 0);
		assertEquals(5, imgs.<AdapterView<?>>findViewById(R.id.list).getCount());
		pick(imgs, 0);
		pick(imgs, 3);
		// The title counts the two picks against the limit of four.
		assertEquals("当前选中2张(最多4张)", text(imgs, R.id.selectTitle));
		imgs.findViewById(R.id.ok).performClick();
		// The copies are made off the main thread, so this waits for the started activity; peek
		// leaves its intent for nextStarted.
		waitFor("photos copied", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent collage = nextStarted();
		// With more than one photo picked, OK goes to MZXiangeView;
		// atMostFourAndOneGoesToTheEditor shows that a single pick goes to the editor.
		assertEquals(MZXiangeView.class.getName(), collage.getComponent().getClassName());
		ArrayList<PhotoItem> items = collage.getParcelableArrayListExtra("selectedPathes");
		assertEquals(2, items.size());
		for (PhotoItem item : items) {
			// Each item's path points to a copy in the upload folder, not to the picked file.
			assertTrue(item.path.startsWith(uploadFolder().getPath()));
			Bitmap copy = BitmapFactory.decodeFile(item.path);
			// The sources are 160×120, so the copies are scaled by 4 to 640×480, and the item
			// records width 640.
			assertEquals(640, copy.getWidth());
			assertEquals(480, copy.getHeight());
			assertEquals(640, item.width);
		}
	}

	@Test
	public void atMostFourAndOneGoesToTheEditor() {
		AlbumnImgs imgs = openAlbum(openAlbums(), 0);
		imgs.findViewById(R.id.ok).performClick();
		// OK with nothing picked only shows a toast.
		assertEquals(app.getString(R.string.no_selected_photos), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 5; i++)
			pick(imgs, i);
		// The fifth pick is refused with a toast, and the bar keeps its four.
		assertEquals(app.getString(R.string.more_than_four), ShadowToast.getTextOfLatestToast());
		LinearLayout bar = imgs.findViewById(R.id.selectedBar);
		assertEquals(4, bar.getChildCount());
		for (int i = 0; i < 3; i++)
			bar.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals(1, bar.getChildCount());
		imgs.findViewById(R.id.ok).performClick();
		waitFor("photo copied", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent edit = nextStarted();
		assertEquals(MZPhotoEditMain.class.getName(), edit.getComponent().getClassName());
		// A single pick is passed to the editor as a "path" extra, its copy 640 wide.
		assertEquals(640, BitmapFactory.decodeFile(edit.getStringExtra("path")).getWidth());
	}

	@Test
	public void formatsAndCard() {
		AlbumnDirList dirs = openAlbums();
		// With JPEGs turned off the list reloads; only the PNG folder remains.
		dirs.findViewById(R.id.jpgBtn).performClick();
		waitFor("albums again", () -> listOf(dirs).getCount() == 1);
		assertEquals("Screen (1)", describe(dirs, 0));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tool.findViewById(R.id.albumn).performClick();
		// The intent of the first AlbumnDirList was taken by next() in openAlbums, so null here
		// means the tap started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.albumn_sd_disable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private AlbumnDirList openAlbums() {
		tool.findViewById(R.id.albumn).performClick();
		AlbumnDirList dirs = next(AlbumnDirList.class);
		// The albums fill in after setup, so this waits for a first row.
		waitFor("albums", () -> listOf(dirs).getCount() > 0);
		return dirs;
	}

	private AlbumnImgs openAlbum(AlbumnDirList dirs, int position) {
		AdapterView<?> list = listOf(dirs);
		// performItemClick needs the row's view, built from the adapter; the id passed equals the
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(AlbumnImgs.class);
	}

	private void pick(AlbumnImgs imgs, int position) {
		AdapterView<?> grid = imgs.findViewById(R.id.list);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private static AdapterView<?> listOf(AlbumnDirList dirs) {
		return dirs.findViewById(R.id.list);
	}

	private static String describe(AlbumnDirList dirs, int position) {
		AdapterView<?> list = listOf(dirs);
		// A new row view from the adapter, so the label can be read without the list being laid
		// out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.describe)).getText()
				.toString();
	}

	/** A 4:3 picture on the card, listed in the media store. */
	private void picture(String name, long time) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Creates the folder, for a card that starts empty.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(
				name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		row.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time);
		// Goes through the resolver, so the row lands in MediaRows.
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
	}

	/** A photo the phone can't read is picked as any other: it shows in the bar, and OK still goes on. */
	@Test
	public void unreadablePhotoPicked() throws IOException {
		// In the camera folder that fillAlbums made, with time 300, newer than every other photo
		// there.
		File broken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		// Bytes that no image decoder reads.
		out.write("not a picture".getBytes());
		out.close();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.ImageColumns.DATA, broken.getPath());
		row.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, 300L);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		AlbumnImgs imgs = openAlbum(openAlbums(), 0);
		AdapterView<?> grid = imgs.findViewById(R.id.list);
		int b = 0;
		// The grid's items are the photos' paths; this walks them to find the broken file's
		// position.
		while (!broken.getPath().equals(grid.getAdapter().getItem(b)))
			b++;
		pick(imgs, b);
		// The second pick is position 1 when the broken one is at 0, else position 0, so two
		// different photos are picked.
		pick(imgs, b == 0 ? 1 : 0);
		assertEquals(2, imgs.<LinearLayout>findViewById(R.id.selectedBar).getChildCount());
		assertEquals("当前选中2张(最多4张)", text(imgs, R.id.selectTitle));
		imgs.findViewById(R.id.ok).performClick();
		waitFor("photos copied", () -> shadowOf(app).peekNextStartedActivity() != null);
		// Both photos, the unreadable one too, are passed on to the next screen.
		assertEquals(2, nextStarted().getParcelableArrayListExtra("selectedPathes").size());
	}
}
