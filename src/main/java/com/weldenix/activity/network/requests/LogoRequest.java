/*
 * Downloads a logo for a named size and height and decodes the response body into a Bitmap. The
 * cache key combines size and height so that each variant is stored apart. The cache duration is
 * zero.
 */
package com.weldenix.activity.network.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

import java.io.IOException;

import retrofit.client.Response;

public class LogoRequest extends RetrofitSpiceRequest<Bitmap, WeldenixApiInterface> implements CachedRequest {

	/**
	 * Size names callers can pass; the constructor accepts any string.
	 */
	public static final String SIZE_SMALL = "small";
	public static final String SIZE_BIG = "big";

	private String size;
	private int height;

	public static final String CACHE_KEY = "logo";

	public LogoRequest(String size, int height) {
		super(Bitmap.class, WeldenixApiInterface.class);
		this.size = size;
		this.height = height;
	}

	@Override
	public Bitmap loadDataFromNetwork() throws Exception {
		Bitmap result = null;
		Response resp = getService().getLogo(size, height);

		if (resp != null) {
			try {
				result = BitmapFactory.decodeStream(resp.getBody().in());
			} catch (IOException e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public String getCacheKey() {
		// Size "small" with height 48 gives "logo-small-48".
		return CACHE_KEY + "-" + size + "-" + height;
	}

	@Override
	public long getCacheDuration() {
		return 0L;
	}
}
