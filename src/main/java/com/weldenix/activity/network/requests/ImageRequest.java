/*
 * Downloads an image and decodes it into a Bitmap, either from a named file or as a user avatar at
 * a requested size. A non-null file name selects the file path. getCacheKey and getCacheDuration
 * derive their values from the same choice.
 */
package com.weldenix.activity.network.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

import java.io.IOException;

import retrofit.client.Response;

public class ImageRequest extends RetrofitSpiceRequest<Bitmap, WeldenixApiInterface> {
	
	private String fileName;
	private int id;
	private int width;
	private int height;
	
	public ImageRequest(int id, int w, int h) {
		super(Bitmap.class, WeldenixApiInterface.class);
		this.id = id;
		this.width=w;
		this.height=h;
	}
	
	public ImageRequest(String fileName, int w, int h) {
		super(Bitmap.class, WeldenixApiInterface.class);
		this.fileName = fileName;
		this.width=w;
		this.height=h;
	}
	
	public ImageRequest(String fileName) {
		super(Bitmap.class, WeldenixApiInterface.class);
		this.fileName = fileName;
		// Without explicit dimensions the size defaults to 64 by 64, though only the avatar call
		// sends the size.
		this.width=64;
		this.height=64;
	}

	@Override
	public Bitmap loadDataFromNetwork() throws Exception {
		Bitmap result = null;
		Response resp; 
		if (fileName!=null) { 
			resp = getService().getImage(fileName);
		}else { 
			resp = getService().getAvatar(id, width, height);
		}
		if (resp!=null) {
			try {
				// decodeStream reads the response body and returns null if the bytes cannot be
				// decoded as an image.
				result = BitmapFactory.decodeStream(resp.getBody().in());
			} catch (IOException e) {				
				throw e;
			}
		}		
		
		return result;
	}
	
	public String getCacheKey() {
		// Avatar 12 at 64 by 64 gives "avatar-12-64,64", while file "a.png" gives "image-a.png".
		return fileName==null?"avatar-"+id+"-"+width+","+height:"image-"+fileName;
	}
	
	// avatars are kept for one day
	public long getCacheDuration() {
		return fileName==null?86400000L:0l;
	}

}
