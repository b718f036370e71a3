/*
 * Turns the image left in the cache directory into the background texture. A non-cancelable
 * progress dialog is shown first; on the worker thread the image is scaled to 1024 by 1024, handed
 * to the shared TextureAtlas and written as PNG to the files directory; a toast then reports the
 * outcome. The cached input file is deleted whether or not saving succeeds.
 */
package com.dorvizo.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvizo.core.render.TextureAtlas;

import java.io.File;
import java.io.FileOutputStream;

public class SaveBackgroundTask extends AsyncTask<Void, Integer, Boolean> {

	private final Activity activity;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI thread.
	 */
	ProgressDialog progressDialog;

	public SaveBackgroundTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... unused) {

		final File tmp = ScreenConfig.getCacheImageFile(activity);
		FileOutputStream output;
		boolean isSaved = false;

		try {

			// 1. Scale image to texture size
			Bitmap bitmap = BitmapFactory.decodeFile(tmp.getPath());

			// decodeFile returns null for a file it cannot decode, which makes this line throw;
			// the catch below turns that into a false result.
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// The original size is stored before scaling, since the texture that is kept is always
			// square.
			SharedPreferences prefs = activity.getSharedPreferences("ff", Context.MODE_PRIVATE);
			prefs.edit().putInt("w", w).apply();
			prefs.edit().putInt("h", h).apply();

			Matrix matrix = new Matrix();
			// Separate factors stretch to a square: a 2048 by 1536 image is scaled by 0.5
			// horizontally and about 0.667 vertically.
			matrix.postScale(1024f / w, 1024f / h);

			TextureAtlas atlas = TextureAtlas.getInstance();

			Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
			atlas.setBitmap(scaled);
			bitmap.recycle();

			// 2. Save to permanent file
			output = new FileOutputStream(ScreenConfig.getFilesImageFile(activity));
			atlas.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, output);
			output.close();

			isSaved = true;
		}
		catch (Exception e) {
			// Any failure, whether decoding, scaling or writing, yields false; nothing is
			// rethrown.
			isSaved = false;
		}
		finally {
			tmp.delete();
		}

		return isSaved;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		int toastText = result ? R.string.bg_saved : R.string.bg_not_saved;
		// A failure toast stays up longer than a success toast.
		int toastLength = result ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		Toast.makeText(activity, toastText, toastLength).show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(activity.getString(R.string.bg_save));
		progressDialog.show();
	}

}
