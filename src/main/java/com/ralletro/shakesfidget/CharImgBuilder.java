/*
 * Builds a character's face picture in the background by stacking up to nine part images onto a
 * 150x150 canvas, then shows it in an ImageView on the UI thread. A setDataSrc overload must run
 * before execute, and execute takes two Integers: params[0] is a MODE_ value and params[1] a
 * MODIFY_ value. Each part is looked up in the app assets first, then in the external-storage
 * download cache, then fetched from sfApplication.IMGURL. A server copy is written back to that
 * cache so the next lookup finds it locally. The finished picture is scaled by display density,
 * may be mirrored, and in MODE_CHARIMG can be kept in sfApplication.charBitmap for reuse.
 */
package com.ralletro.shakesfidget;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

public class CharImgBuilder extends AsyncTask<Integer, Void, String> {
	private int imageTarget = R.id.charFaces;
	private boolean reuseBitmap = false;
	/**
	 * Shifts every charData index by this amount; the three-argument setDataSrc sets it to 1, so
	 * race comes from charData[2] and gender from charData[3] instead of [1] and [2].
	 */
	private int data_offset = 0;
	
	/**
	 * Values for params[1]; only MODIFY_MIRROR changes the output.
	 */
	protected final static int MODIFY_NONE   = 0;
	protected final static int MODIFY_MIRROR = 1;
	
	/**
	 * Values for params[0]; only MODE_CHARIMG can read or fill the shared charBitmap cache.
	 */
	protected final static int MODE_CHARIMG  = 0;
	protected final static int MODE_OPPIMG   = 1;
	
	private final AssetManager assets = sfApplication.assets;

	private String[] charData;
	private String[] charFace;
	private Bitmap resultImage;
	private WeakReference<ImageView> outputView;
	
	/**
	 * No overload but these two sets outputView from the caller's view, so after
	 * setDataSrc(String[], String[]) onPostExecute shows nothing.
	 */
	public void setDataSrc(ImageView targetImageView) {
		setDataSrc(false, targetImageView);
	}

	public void setDataSrc(boolean reuseBitmap, ImageView targetImageView) {
		this.reuseBitmap = reuseBitmap;
		
		this.charFace = sfApplication.sfData.playerCharFace;
		this.charData = sfApplication.sfData.playerCharData;
		this.outputView = new WeakReference<ImageView>(targetImageView);
	}

	public void setDataSrc(String[] charData, String[] charFace) {
		this.charData = charData;
		this.charFace = charFace;
	}
	
	public void setDataSrc(String[] charData, String[] charFace, ImageView outputView) {
		this.charData = charData;
		this.charFace = charFace;
		
		this.data_offset = 1;
		
		this.outputView = new WeakReference<ImageView>(outputView);
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		Matrix m = null;
		
		// execute needs at least two params, or this throws. A prescale of (-1, 1) flips x, so the
		// createBitmap call below produces a left-right mirror.
		if (params[1].equals(MODIFY_MIRROR)) {
			m = new Matrix();
			m.preScale(-1, 1);
		}
		
		Bitmap tempPlayerImg;
		// A reused bitmap was stored after the density scaling below, so it is ready as is and
		// only mirroring may still apply.
		if (params[0].equals(MODE_CHARIMG) && reuseBitmap && sfApplication.charBitmap != null) {
			tempPlayerImg = sfApplication.charBitmap;
		} else {
			tempPlayerImg = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
			Canvas tempImgCanvas = new Canvas(tempPlayerImg);

			InputStream ims = null;
			String geschlecht = "";
			// Only "2" selects the female files; any other value uses the male path.
			if (charData[2 + data_offset].equals("2"))
				geschlecht = "female";

			// Throws if the race field is not a number or is outside sfApplication.races.
			int rasse = Integer.parseInt(charData[1 + data_offset]);
			String race = sfApplication.races[rasse];
			boolean fromServer;
			// Array order is drawing order, so later parts cover earlier ones; null entries leave
			// that layer out.
			for (int i = 0; i < charFace.length; i++) {
				fromServer = false;
				
				if (charFace[i] == null)	continue;
				int charPic = Integer.parseInt(charFace[i]);
				int v = 0;
				String faceSrc = "";
				
				// each full hundred selects the next colour variant
				while(charPic > 100) {
					charPic -= 100;
					v++;
				}

				// Example: 205 leaves charPic 5 with v = 2, giving "_2_"; an exact 200 stops at
				// 100 with v = 1 because the loop test is strict.
				String varianteString = "";
				if (v > 0) {
					varianteString = "_" + v + "_";
				}
				
				// Position picks the part. Only hair, brows, beard and special2 take the variant
				// suffix, and positions past 9 leave faceSrc empty so they are skipped.
				switch (i+1) {
				case 1:	faceSrc = "mund";									break;
				case 2:	faceSrc = "haare" + varianteString;					break;
				case 3:	faceSrc = "brauen" + varianteString;				break;
				case 4:	faceSrc = "augen";									break;
				case 5:	faceSrc = "bart" + varianteString;					break;
				case 6:	faceSrc = "nase";									break;
				case 7:	faceSrc = "ohren";									break;
				case 8:	faceSrc = "special";								break;
				case 9:	faceSrc = "special2" + varianteString;				break;
				case -2: faceSrc = "tattoo";								break;
				}
				
				if (!faceSrc.equals("")) {
					// Example: race R, female, position 2, value 205 gives "R_female_haare_2_5".
					String bildName = race + "_" + (geschlecht.equals("") ? "" : geschlecht + "_") + faceSrc + charPic;
					
					// The same relative path is used for the server URL and the local cache
					// folder, so the cache folder name keeps the literal "%20m" or "%20f".
					String url = "res/gfx/char/" + race + (geschlecht.equals("") ? "%20m" : "%20f") + "/";
					try {
						ims = assets.open("char_faces/"+bildName+".png");
					} catch (Exception e) {
						if (sfApplication.mExternalStorageAvailable) {
							File file = new File(new File(sfApplication.downloadImagesPath, url), bildName + ".png");
							if (file.exists()) {
								ims = null;
								try {
									ims = new FileInputStream(file);
								} catch (Exception e1) {}
							}
						}
					}
					
					// The network is tried only when neither local source opened a stream;
					// fromServer marks the part for caching.
					if (ims == null) {
						try {
							ims = (InputStream) new URL(sfApplication.IMGURL + url + bildName + ".png").getContent();
							fromServer = true;
						} catch (Exception e) {
							Log.e("SF", "image finally not found, giving up on: " + sfApplication.IMGURL + url + bildName + ".png");
						}
					}
					
					
					if (ims == null) {
						continue;
					}
					
					Bitmap ib = null;
					try {
						// Each part is stretched to 150x150 and drawn at the origin so all layers
						// line up. A decode failure or out-of-memory error skips the layer and
						// leaves ib null, which also stops caching.
						ib = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ims), 150, 150, true);
						tempImgCanvas.drawBitmap(ib, 0, 0, null);
					} catch (OutOfMemoryError | Exception e) {}
					
					try { ims.close(); } catch (Exception e) {}
					// ims is shared across iterations; without this reset a later part whose asset
					// lookup fails would reuse the closed stream.
					ims = null;
					
					

					// The re-encoded 150x150 bitmap is written, not the downloaded bytes, at the
					// path the cache lookup above checks.
					if (fromServer
							&& sfApplication.mExternalStorageAvailable
							&& sfApplication.mExternalStorageWriteable
							&& ib != null) {
						File outFile = null;
						OutputStream fOut = null;
						try {
							File path = new File(sfApplication.downloadImagesPath, url);
							path.mkdirs();
							outFile = new File(path,bildName+".png");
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
				// Width is used for both sides since the canvas is square; density 2.0 gives
				// 300x300. On failure the 150x150 image is kept.
				tempPlayerImg =  Bitmap.createScaledBitmap(tempPlayerImg, Math.round(tempPlayerImg.getWidth() * sfApplication.metrics.density), Math.round(tempPlayerImg.getWidth() * sfApplication.metrics.density), true);
			} catch(OutOfMemoryError | Exception e) {
			}
		}

		// The unmirrored image is cached, so a later non-mirrored request can reuse it.
		if (params[0].equals(MODE_CHARIMG) && reuseBitmap)
			sfApplication.charBitmap = tempPlayerImg;
		
		if (m != null) {
			try {
				// If this runs out of memory, resultImage stays null and nothing is shown.
				resultImage = Bitmap.createBitmap(tempPlayerImg, 0, 0, tempPlayerImg.getWidth(), tempPlayerImg.getHeight(), m, false);
			} catch (OutOfMemoryError oome) {
				
			}
		} else {
			resultImage = tempPlayerImg;
		}
		
		
		
		return "new";
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread; the weak reference means a view that is already gone is skipped
		// rather than kept alive by the task.
		if (resultImage != null && outputView != null) {
			ImageView outputIv = outputView.get();
			if (outputIv != null) {
				outputIv.setImageBitmap(resultImage);
			}
		}
		
		resultImage = null;
	}
	
}
