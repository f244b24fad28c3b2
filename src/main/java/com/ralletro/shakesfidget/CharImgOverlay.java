/*
 * Draws a translucent overlay of mirror-shard images for each true entry in a flag array, then
 * shows it in an ImageView on the UI thread. setDataSrc and setOutput must run before execute; the
 * execute arguments are ignored. Each shard image is taken from the assets, then the
 * external-storage download cache, then the image server, and a server copy is written back to the
 * cache. The 150x150 result is scaled by display density before display.
 */
package com.ralletro.shakesfidget;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class CharImgOverlay extends AsyncTask<Integer, Void, String> {
	private Bitmap resultImage;
	private WeakReference<ImageView> outputView;
	
	private final AssetManager assets = sfApplication.assets;

    /**
     * Index i maps to file mirror(i+1).png, so shards[0] = true draws mirror1.png; doInBackground
     * throws if this was never set.
     */
    private boolean[] shards;
	
    public void setDataSrc(boolean[] mirrorshards) {
		this.shards = mirrorshards;
	}
	
	public void setOutput(ImageView iv) {
		this.outputView = new WeakReference<ImageView>(iv);
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		resultImage = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		Canvas tempImgCanvas = new Canvas(resultImage);

		InputStream ims = null;
		boolean write  = false;
		for (int i = 0; i < shards.length; i++) {
			if (shards[i]) {
				// Reset for each shard so only a file fetched in this iteration is cached.
				write = false;
				String filename = "mirror" + (i+1) + ".png";
				
				try {
					// Only this path is tried in the assets; a miss falls through to the download
					// cache at the same relative path.
					ims = assets.open("res/gfx/scr/char/mirror/"+filename);
					Log.i("SF", "mirror image FOUND in assets.");
				} catch (Exception e) {
					if (sfApplication.mExternalStorageAvailable) {
						File file = new File(new File(sfApplication.downloadImagesPath, "res/gfx/scr/char/mirror/"), filename);
						if (file.exists()) {
							ims = null;
							try {
								ims = new FileInputStream(file);
							} catch (Exception e1) {}
						}
					}
				}
				
				if (ims == null) {
					try {
						ims = (InputStream) new URL(sfApplication.IMGURL + "res/gfx/scr/char/mirror/" + filename).getContent();
						write = true;
						Log.i("SF", "image fetched from server: " + sfApplication.IMGURL + "res/gfx/scr/char/mirror/" + filename);
					} catch (Exception e) {
						Log.e("SF", "image finally not found, giving up on: " + sfApplication.IMGURL + "res/gfx/scr/char/mirror/" + filename);
					}
				}
				
				
				// A shard found nowhere is left out and the rest are still drawn.
				if (ims == null) {
					continue;
				}

				Bitmap ib = null;
				try {
					ib = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ims), 150, 150, true);
					
					Paint paint = new Paint();
					// Alpha 100 of 255 draws each shard at about 39% opacity, so overlapping
					// shards build up darker areas.
					paint.setAlpha(100);
					
					tempImgCanvas.drawBitmap(ib, 0, 0, paint);
				} catch (OutOfMemoryError | Exception e) {}
				
				try { ims.close(); } catch (Exception e) {}
				// Reset so a failed asset lookup on the next shard cannot reuse this closed
				// stream.
				ims = null;
				
				

				// The scaled 150x150 copy is saved where the cache lookup above looks, so the next
				// run skips the download.
				if (write
						&& sfApplication.mExternalStorageAvailable
						&& sfApplication.mExternalStorageWriteable
						&& ib != null) {
					File outFile = null;
					OutputStream fOut = null;
					try {
						File path = new File(sfApplication.downloadImagesPath, "res/gfx/scr/char/mirror/");
						path.mkdirs();
						outFile = new File(path, filename);
						fOut = new FileOutputStream(outFile);
						ib.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
						fOut.close();
					} catch (Exception e) {
						Log.e("SF", "couldnt write output image! " + e.getMessage());
						// A failed write leaves no open stream and no partial file behind.
						try { fOut.close(); } catch (Exception e1) {}
						// After a failed write the stream is closed and any partial file is
						// deleted.
						if (outFile != null) outFile.delete();
					}
				}
			}
		}
		
		try {
			// Scaled by density on both sides; on failure the 150x150 overlay is shown.
			resultImage =  Bitmap.createScaledBitmap(resultImage, Math.round(resultImage.getWidth() * sfApplication.metrics.density), Math.round(resultImage.getWidth() * sfApplication.metrics.density), true);
		} catch(OutOfMemoryError | Exception e) {
		}
		
		return "new";
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Without setOutput, outputView is null and the overlay is built but never shown.
		if (resultImage != null && outputView != null) {
			ImageView outputIv = outputView.get();
			if (outputIv != null) {
				outputIv.setImageBitmap(resultImage);
			}
		}
		
		resultImage = null;
	}
	
}
