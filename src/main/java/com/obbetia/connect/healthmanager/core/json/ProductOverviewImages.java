/*
 * Fetches an image over HTTP and writes it to internal storage as two separate calls,
 * getBitmapFromURL and then saveBitmap, with the caller passing the Bitmap between them. Neither
 * method keeps state, and both run blocking network or file I/O on the calling thread.
 */
package com.obbetia.connect.healthmanager.core.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obbetia.connect.healthmanager.core.util.SHCDoubleEncrypt;

/**
 * Downloads a product overview image named by the sync response and stores it as PNG in the
 * app's files folder (files/ProductOverviewImages or files/ProductOverviewDetailImages), where
 * the product screens read it.
 */
public class ProductOverviewImages {

	/** Image names without a scheme are relative to this address. */
	private static final String IMAGE_BASE_URL = "https://api.healthcloud.example/BHMCWebAPI/";

	public Bitmap getBitmapFromURL(String imageName) throws IOException {
		// Names already starting with http are used whole; any other name is appended to
		// IMAGE_BASE_URL, so a.png becomes the base address followed by a.png.
		String url = imageName.startsWith("http") ? imageName : IMAGE_BASE_URL + imageName;
		HttpURLConnection connection = (HttpURLConnection) new URL(SHCDoubleEncrypt.cloudUrl(url)).openConnection();
		// The 10000 ms limit bounds only the connect phase.
		connection.setConnectTimeout(10000);
		connection.setDoInput(true);
		connection.connect();
		try (InputStream input = connection.getInputStream()) {
			// decodeStream returns null when the data is not a decodable image, so callers can get
			// null rather than an exception.
			return BitmapFactory.decodeStream(input);
		} finally {
			// Runs after the stream has closed, also when decoding throws.
			connection.disconnect();
		}
	}

	public void saveBitmap(Context context, Bitmap bitmap, String fileName, String folderName) {
		File folder = new File(context.getFilesDir(), folderName);
		// Stops silently when the folder is missing and cannot be created; nothing is written or
		// logged.
		if (!folder.exists() && !folder.mkdirs()) {
			return;
		}
		// An existing file of the same name in the folder is overwritten.
		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// Write failures are logged here and not passed to the caller.
			android.util.Log.e("ProductOverviewImages", "saveBitmap()", e);
		}
	}
}
