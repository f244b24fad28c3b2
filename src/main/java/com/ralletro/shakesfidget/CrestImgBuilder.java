/*
 * Renders a crest from its layered images on a background thread and puts the result into the
 * children of a container view. Callers set the crest with setDataSrc and the container with
 * setOutput before execute, and the first execute argument picks the mode. In "onePiece" mode the
 * layers are drawn into one 240x240 bitmap, scaled to screen density, saved as a PNG when storage
 * is writeable, and handed to onPostExecute. In any other mode each layer is published on its own
 * through onProgressUpdate. Each layer image is taken from the assets first, then from external
 * storage, then from the image server.
 */
package com.ralletro.shakesfidget;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class CrestImgBuilder extends AsyncTask<String,Bitmap,String> {

	private sfData.Crest crest;
	/**
	 * Held weakly, so a running task does not keep a closed screen's views alive; if the container
	 * is gone, the results are dropped.
	 */
	private WeakReference<ViewGroup> outputView;
	private final AssetManager assets = sfApplication.assets;
	private Bitmap resultImage;
	/**
	 * Index of the next container child that onProgressUpdate fills. It advances once per
	 * published layer, so a layer that fails to load moves every later layer one child earlier.
	 */
	private int imageIndex = 0;
	/**
	 * Color filter for the layer being drawn. It is reset on every loop pass, so only layers 3 and
	 * 7 are tinted.
	 */
	private ColorMatrix colormatrix = null;
	
	public void setDataSrc(sfData.Crest crest) {
		this.crest = crest;
	}
	
	public void setOutput(ViewGroup container) {
		outputView = new WeakReference<ViewGroup>(container);
	}

	@Override
	protected String doInBackground(String... mode) {
		InputStream is = null;
		// In onePiece mode a crest rendered before is read from rendered/crests/<crest string>.png
		// and returned as "saved", skipping all layer work. A failure to open or decode that file
		// falls through to a fresh render.
		if ( (mode[0].equals("onePiece")) && sfApplication.mExternalStorageAvailable) {
			File in_path = new File(sfApplication.downloadImagesPath,"rendered/crests/");
			File in_file = new File(in_path, this.crest.getCrestStr()+".png");
			if ( in_file.exists() ) {
				try {
					is = new FileInputStream(in_file);
				} catch (Exception e) {};	
			}
			if ( is != null ) {
				Bitmap in_bm = null;
				try {
					// The cached file is decoded and scaled to 240x240; an out-of-memory error or
					// decode failure leaves in_bm null.
					in_bm = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(is), 240, 240, true);
				} catch (OutOfMemoryError pError) {
				}
				catch (Exception e) {
					// image scaling failed, render the crest anew
				}
				try { is.close(); } catch (Exception e) {}
				is = null;

				if ( in_bm != null ) {
					resultImage = in_bm;
					return "saved";
				}
			}
		}
		boolean fetchedFromHttp = false;
		Bitmap crestBitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(crestBitmap);
		// Layers run from 0 to dataLength inclusive, dataLength+1 in all. With dataLength 8,
		// layers 0 to 8 are drawn, layer 3 is tinted by color matrix 2 and layer 7 by color matrix
		// 3.
		for (int i = 0; i < this.crest.dataLength+1; i++) {
			if ( i == 7 ) { // color it if needed
				colormatrix = new ColorMatrix();
				colormatrix.set(crest.getColorMatrix(3));
			} else if ( i == 3 ) {
				colormatrix = new ColorMatrix();
				colormatrix.set(crest.getColorMatrix(2));
			} else {
				colormatrix = null;
			}
			
 			// Load image
			String filepath = crest.getCrestImage(i);
			try {
				is = assets.open(filepath);
			} catch (Exception e) {
				// When the asset is missing, the same relative path is looked up under
				// downloadImagesPath, where earlier downloads are written. A path without '/' is
				// never looked up there.
				if ( sfApplication.mExternalStorageAvailable ) {
					int _idx1 = filepath.lastIndexOf("/");
					if (_idx1 > -1 ) {
						File path1 = new File(sfApplication.downloadImagesPath,filepath.substring(0, _idx1));
						File sdFile = new File(path1, filepath.substring(_idx1));
						if ( sdFile.exists() ) {
							is = null;
							try {
								is = new FileInputStream(sdFile);
							} catch (Exception e1) {
							}
						}
					}
				}
			}
			
			// Last resort is IMGURL plus the relative path; fetchedFromHttp marks the image to be
			// written to storage below.
			if ( is == null ) {
				try {
					URL url = new URL(sfApplication.IMGURL + filepath);
					is = (InputStream) url.getContent();
					fetchedFromHttp = true;
				} catch (Exception e) {
					Log.e("SF", "image finally not found, giving up on: "+sfApplication.IMGURL + filepath);
				}
			}

			if (is != null) {
				Bitmap bm = null;
				try {
					bm = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(is), 240, 240, true);

					// A downloaded image is written under downloadImagesPath with its relative
					// path, so the storage lookup above finds it next time. It is saved at its
					// 240x240 scaled size, as PNG when the name ends in .png and as JPEG
					// otherwise.
					if (fetchedFromHttp && sfApplication.mExternalStorageAvailable
							&& sfApplication.mExternalStorageWriteable) {
						File outFile = null;
						OutputStream fOut = null;
						try {
							int _idx = filepath.lastIndexOf("/");
							if (_idx > -1) {
								File path = new File(sfApplication.downloadImagesPath,
										filepath.substring(0, _idx));
								path.mkdirs();
								outFile = new File(path,
										filepath.substring(_idx));
								fOut = new FileOutputStream(outFile);

								bm.compress(filepath.endsWith(".png") ?
												Bitmap.CompressFormat.PNG
												: Bitmap.CompressFormat.JPEG,
										100, fOut);
								fOut.flush();
								fOut.close();
							}
						} catch (Exception e) {
							Log.e("SF", "couldnt write output image! "
									+ e.getMessage());
							// A failed write leaves no open stream and no partial file behind.
							try { fOut.close(); } catch (Exception e1) {}
							if (outFile != null) outFile.delete();
						}
					}
					
					if ( mode[0].equals("onePiece") ) { // combine in same bitmap, then colormatrix, then scale
						// Every layer is drawn at the origin of the same canvas, so later layers
						// cover earlier ones.
						if (colormatrix != null ) {
							Paint paint = new Paint();
							ColorMatrixColorFilter f = new ColorMatrixColorFilter(colormatrix);
							paint.setColorFilter(f);
							c.drawBitmap(bm, 0, 0, paint);
						} else {
							c.drawBitmap(bm, 0, 0, null);
						}
					} else {
						// show each piece combined with crest matrix
						if (colormatrix != null ) {
							// The tinted copy is published and the source recycled. An untinted
							// layer is published as it is and is not recycled, because the view
							// goes on showing it.
							Bitmap bmpNew = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), Bitmap.Config.ARGB_8888 );
							Canvas c2 = new Canvas(bmpNew); 
							Paint paint = new Paint();
							ColorMatrixColorFilter f = new ColorMatrixColorFilter(colormatrix);
							paint.setColorFilter(f);
							c2.drawBitmap(bm, 0, 0, paint);
							publishProgress(bmpNew);
							bm.recycle();
							bm = null;
						} else {
							publishProgress(bm);
						}
					}
				} catch (OutOfMemoryError pError) {
				}
				catch (Exception e) {
					// image scaling failed
				}
				// The stream is closed whether or not the layer decoded. A layer lost to an
				// out-of-memory error or decode failure leaves its place in the composite empty,
				// and the loop goes on.
				try { is.close(); } catch (Exception e) {}
				is = null;
				// In onePiece mode the layer is already drawn into crestBitmap, so its own bitmap
				// can be recycled at once.
				if ( mode[0].equals("onePiece") && bm != null ) {
					bm.recycle();
				}
			}
			// Reset so that the next layer is saved only if it too came from the server.
			fetchedFromHttp = false;
		}
		if ( mode[0].equals("onePiece") ) {
			// scale to display density
			try {
				// Scales to display density: with density 1.5 the 240x240 composite becomes
				// 360x360. If scaling fails, the unscaled composite is kept and saved.
				crestBitmap = Bitmap.createScaledBitmap(crestBitmap, 
						Math.round(crestBitmap.getWidth()*sfApplication.metrics.density), 
						Math.round(crestBitmap.getWidth()*sfApplication.metrics.density), true);
			} catch (OutOfMemoryError pError) {
			} catch (Exception e) {
			}
			resultImage = crestBitmap;

			// The composite is saved under rendered/crests/, keyed by the crest string, which is
			// the file the cache read at the top looks for.
			if (sfApplication.mExternalStorageAvailable && sfApplication.mExternalStorageWriteable) {
				File outFile = null;
				OutputStream fOut = null;
				try {
					File path = new File(sfApplication.downloadImagesPath,"rendered/crests/");
					path.mkdirs();
					outFile = new File(path,this.crest.getCrestStr()+".png");
					fOut = new FileOutputStream(outFile);
					crestBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					Log.e("SF","couldnt write output image! "+e.getMessage());
					// A failed write leaves no open stream and no partial file behind.
					try { fOut.close(); } catch (Exception e1) {}
					if (outFile != null) outFile.delete();
				}
			}
		}
		return "new"; // dummy return value for onPostExecute()
	}


	@Override
	protected void onProgressUpdate(Bitmap... progress) {
		// Runs on the UI thread once per publishProgress call and fills children 0, 1, 2 and so on
		// in publish order. Each child must be an ImageView, or the cast throws.
		if ( this.outputView != null ) {
			ViewGroup out = this.outputView.get();
			if ( out != null ) {
				ImageView view = (ImageView)out.getChildAt(imageIndex);
				view.setImageBitmap(progress[0]);
				imageIndex++;
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// result is ignored; the single result image is set directly through its external (weak) reference
		if ( ( this.resultImage != null ) && ( this.outputView != null ) ) {
			ViewGroup out = this.outputView.get();
			if ( out != null ) {
				ImageView view = (ImageView)out.getChildAt(0);
				view.setImageBitmap(resultImage);
			}
		}
		// Cleared so the task holds no bitmap after delivery.
		resultImage = null;
	}
}
