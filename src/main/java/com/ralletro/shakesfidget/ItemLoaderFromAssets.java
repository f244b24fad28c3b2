/*
 * Loads one game image off the UI thread and shows it in an ImageView, or as a View's background
 * in background mode. The path is rewritten by prefix, and an empty item becomes a slot
 * placeholder; the bytes then come from bundled assets, else the SD card cache, else HTTP, with
 * HTTP results cached to the SD card. The decoded bitmap may be scaled, mirrored or rotated
 * through a matrix, or recoloured through a colour matrix. The setters fill fields that
 * doInBackground reads, so they must be called before execute().
 */
package com.ralletro.shakesfidget;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

class ItemLoaderFromAssets extends AsyncTask<String, String, Bitmap> {
	/*
	 * item loader: options
	 */
	protected static final int MODIFY_MIRROR = 1;
	/**
	 * All modes share the single modifier field, so mirroring, inventory mode and background mode
	 * exclude one another.
	 */
	protected static final int MODIFY_NONE = 0;
	protected static final int MODE_INVENTORY = 2;
	protected static final int MODE_BACKGROUND = 3;

	private static final AssetManager assets = sfApplication.assets;
	private static final String IMGURL = sfApplication.IMGURL;

	/*
	 * item loader: private vars
	 */
	ImageView.ScaleType oldScaleType;
	private WeakReference<ImageView> output;
	private WeakReference<View> view;
	/**
	 * -1 for slot and target size and 0 for scale and rotation mean "not set", and those steps are
	 * skipped.
	 */
	int modifier = MODIFY_NONE, rotation = 0, scale = 0,slot=-1, targetX = -1, targetY = -1;
	String playerClass = "1";
	boolean isEmptyInv = false;
	boolean fetchedFromHttp = false;

	public void setOutput(ImageView output) {
		this.output = new WeakReference<ImageView>(output);
	}

	public ImageView getOutput() {
		return this.output.get();
	}

	public void setView(View view) {
		this.view = new WeakReference<View>(view);
		// Setting a view forces background mode, so a later setModification call would undo it.
		this.setModification(MODE_BACKGROUND);
	}

	public void setModification(int modifier) {
		this.modifier = modifier;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public void setClass(String playerClass) {
		this.playerClass = playerClass;
	}

	public void setTargetSize(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	ColorMatrix colormatrix = null;

	public void setColorMatrix(float[] matrix) {
		colormatrix = new ColorMatrix();
		colormatrix.set(matrix);
	}

	@Override
	protected Bitmap doInBackground(final String... address) {
		publishProgress("ajax");
		fetchedFromHttp = false;
		isEmptyInv = false;
		// address[0] is rewritten in place to a full asset path, e.g. "monster/x.png" becomes
		// "res/gfx/scr/fight/monster/x.png".
		if( address[0].startsWith("monster/") ){
			address[0] = "res/gfx/scr/fight/" + address[0];
		}else if( address[0].startsWith("npc/") ){
			address[0] = "res/gfx/" + address[0];
		}else if( address[0].startsWith("locations/") ){
			address[0] = "res/gfx/scr/quest/" + address[0];
		}else if( address[0].startsWith("shops/") ){
			address[0] = "res/gfx/scr/" + address[0];
		}
		if( address[0].equals("res/gfx/itm/itm0-0.png") ){
			// Outside inventory mode, or for slot 10 and up, an empty item yields null, and
			// onPostExecute then clears the image and tags it empty.
			if( modifier != MODE_INVENTORY || slot >= 10){
				return null;
			}
			isEmptyInv = true;
			// Slot 8 gets a class-specific image ("slot9_" plus the class), and slot 9 gets a
			// shared image for classes other than "1"; otherwise slot 3, for example, maps to
			// "slot4.png".
			if( slot == 8 ){
				address[0] = "res/gfx/scr/char/slot9_" + playerClass + ".png";
			}else if( slot == 9 && !playerClass.equals("1") ){
				address[0] = "res/gfx/scr/char/itm0-0.png";
			}else{
				address[0] = "res/gfx/scr/char/slot" + (slot+1) + ".png";
			}
		}
		if (isCancelled()) {
			return null;
		}
		Matrix matrix = null;
		// Mirror and rotation build one matrix; because preRotate multiplies on the right,
		// rotation is applied to the pixels before the mirror.
		if (modifier == MODIFY_MIRROR) {
			if (matrix == null) {
				matrix = new Matrix();
			}
			matrix.preScale(-1.0F, 1.0F);
		}
		if (rotation != 0) {
			if (matrix == null) {
				matrix = new Matrix();
			}
			matrix.preRotate(rotation);
		}
		InputStream is = null;
		Bitmap result = null;

		// Lookup order: bundled assets, then the SD card copy under downloadImagesPath, then
		// IMGURL plus the same path.
		try {
			is = assets.open(address[0]);
		} catch (final Exception e) {
			if (isCancelled()) {
				return null;
			}
			// check sdcard for file
			if (sfApplication.mExternalStorageAvailable) {
				// The path is split at the last slash into a directory under downloadImagesPath
				// and a file name, the same layout the cache write below uses.
				int x = address[0].lastIndexOf("/");
				if (x > -1) {
					File sdDir = new File(
							sfApplication.downloadImagesPath,
							address[0].substring(0, x)
							);
					File sdFile = new File(sdDir, address[0].substring(x, address[0].length()));
					if (sdFile.exists()) {
						try {
							is = new FileInputStream(sdFile);
						} catch (final Exception e1) {
						}
					}
				}
			}
			if (is == null) {
				try {
					is = (InputStream) (new URL(IMGURL + address[0])
							.getContent());
					// This flag later enables both downsampling and writing the SD card cache.
					fetchedFromHttp = true;
				} catch (final Exception e1) {
					Log.e("SF", "image finally not found, giving up on: " + address[0]);
				}
			}
		}
		if (is != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap src = null;
			try {
				// check if we have to scale this
				if (fetchedFromHttp && targetX > -1 && (address[0].indexOf("event_ovl_") > -1 || address[0].indexOf("/locations/") > -1) && 800 > targetX) {
					// Integer division sets the factor, e.g. targetX 300 gives 800/300 = 2, which
					// decodes at half width and height; only HTTP-fetched overlays and locations
					// narrower than 800 are reduced.
					options.inSampleSize = 800/targetX;
				}
				src = BitmapFactory.decodeStream(is, null, options);
			} catch (final OutOfMemoryError e) {
				return null;
			} catch (final Exception e) {
				return null;
			} finally {
				// The stream is closed on every path, including the early null returns above.
				try { is.close(); } catch (final Exception e) {}
			}
			if (!isCancelled() && src != null) {
				if (fetchedFromHttp && sfApplication.mExternalStorageAvailable && sfApplication.mExternalStorageWriteable) {
					// write image to SD card
					File sdFile = null;
					OutputStream fOut = null;
					try {
						int x = address[0].lastIndexOf("/");
						if (x > -1) {
							File sdDir = new File(
									sfApplication.downloadImagesPath,
									address[0].substring(0, x)
									);
							sdDir.mkdirs();
							sdFile = new File(sdDir, address[0].substring(x, address[0].length()));
							fOut = new FileOutputStream( sdFile);
							// The cached copy is the bitmap as decoded, so a downsampled image is
							// stored at its reduced size.
							src.compress(address[0].endsWith(".png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG,100,fOut);
							fOut.flush();
							fOut.close();
						}
					} catch (Exception e) {
						Log.e("SF", "couldnt write output image! " + e.getMessage());
						// A failed write leaves no open stream and no partial file behind.
						try { fOut.close(); } catch (Exception e1) {}
						// Deleting the file keeps a truncated image from being read back as a
						// cache hit later.
						if (sdFile != null) sdFile.delete();
					}
				}

				if (scale > 0) {
					// The scale value is used for both sides, so the result is always square.
					src = Bitmap.createScaledBitmap(src, scale, scale, true);
				}
				// When a matrix exists, the colour matrix is not applied.
				if (matrix != null) {
					result = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
							src.getHeight(), matrix, true);
				} else {
					if (colormatrix != null) {
						Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bmp);
						Paint paint = new Paint();
						ColorMatrixColorFilter f = new ColorMatrixColorFilter(
								colormatrix);
						paint.setColorFilter(f);
						canvas.drawBitmap(src, 0, 0, paint);
						// The unfiltered source is freed once it is drawn into the new ARGB_8888
						// bitmap.
						src.recycle();
						result = bmp;
					} else {
						result = src;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onCancelled(Bitmap b) {
		// A bitmap finished after cancellation is never shown, so it is recycled here.
		if (b != null) {
			b.recycle();
		}
	}

	@Override
	protected void onProgressUpdate(String... args) {
		// The spinner is centred, and the earlier scale type is saved so onPostExecute can restore
		// it.
		if( this.modifier != MODE_BACKGROUND && output != null ){
			ImageView out = output.get();
			if( out != null ){
				oldScaleType = out.getScaleType();
				out.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				out.setImageResource(R.drawable.ajax_loading0);
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			if (this.modifier == MODE_BACKGROUND) {
				if( view != null ){
					View out = view.get();
					if( out != null ){
						out.setBackgroundDrawable(new BitmapDrawable(sfApplication.resources, result));
					}
				}
			} else {
				if( output != null ){
					ImageView out = output.get();
					if( out != null ){
						if( oldScaleType != null ){
							out.setScaleType(oldScaleType);
						}
						out.setImageBitmap(result);
						// The item_empty tag is true only when an inventory placeholder image is
						// shown.
						if( this.modifier == MODE_INVENTORY && isEmptyInv ){
							out.setTag(R.id.item_empty, new Boolean(true));
						}else{
							out.setTag(R.id.item_empty, new Boolean(false));
						}
					}
				}
			}
		}else{
			if( output != null ){
				ImageView out = output.get();
				if( out != null ){
					// In background mode the image view, if set, keeps its content and is only
					// tagged empty.
					if( modifier != MODE_BACKGROUND ){
						out.setImageResource(0);
					}
					try {
						out.setTag(R.id.item_empty, new Boolean(true));
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
