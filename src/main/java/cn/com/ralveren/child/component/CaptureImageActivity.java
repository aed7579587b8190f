/*
 * Lets the user take a photo or pick an image from the gallery, and returns the chosen image's
 * file path to the caller. Each button starts another activity for a result. onActivityResult
 * turns either result into a local path and ends this screen with result code 1 and a path extra.
 */
package cn.com.ralveren.child.component;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.HomeFragment;

import java.io.File;
import java.util.UUID;

/**
 * 拍照或从相册选择图片, 以resultCode 1和path返回本地图片文件
 */
public class CaptureImageActivity extends Activity {

	/**
	 * The path the camera was told to write to. The camera's result intent is not read, so this
	 * field carries the path across to onActivityResult.
	 */
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		findViewById(R.id.capture_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A random name for each shot means earlier captures are not overwritten.
				File file = new File(Helper.getPath("capture", UUID.randomUUID().toString() + ".png"));
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				cameraPath = file.getPath();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, HomeFragment.CONSULT_DOC_CAMERA);
			}
		});
		findViewById(R.id.capture_doc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.addCategory(Intent.CATEGORY_OPENABLE);
				getAlbum.setType("image/*");
				startActivityForResult(Intent.createChooser(getAlbum, "选择图片"), HomeFragment.CONSULT_DOC_PICTURE);
			}
		});
		findViewById(R.id.capture_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel or failure the screen stays open, so the user can choose again.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		switch (requestCode) {
		case HomeFragment.CONSULT_DOC_CAMERA:
			path = cameraPath;
			break;
		case HomeFragment.CONSULT_DOC_PICTURE:
			String[] proj = { MediaStore.Images.Media.DATA };
			// Resolves the picked content URI to a file path through the media DATA column,
			// reading only the first row.
			Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(columnIndex);
			cursor.close();
			break;
		}
		// A request code that matches neither case still returns result 1, with a null path.
		Intent intent = new Intent();
		intent.putExtra("path", path);
		// The result code is 1, not RESULT_OK, so callers must check for 1. Pressing Cancel
		// finishes without setResult, which gives the caller RESULT_CANCELED.
		setResult(1, intent);
		finish();
	}
}
