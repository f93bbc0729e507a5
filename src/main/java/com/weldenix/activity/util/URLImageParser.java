/*
 * An Html.ImageGetter that hands back an empty URLDrawable placeholder at once and fills it later,
 * then redraws the container view. Sources starting with http load through Picasso into an
 * ImageCallback; any other non-empty source names a file fetched through the SpiceManager as an
 * ImageRequest, cached for a week. Both completion paths give the placeholder its drawable and
 * bounds, invalidate the container and, for a TextView, reset its text so layout picks up the new
 * size. Each ImageCallback stays in protectedFromGC until its load ends.
 */
package com.weldenix.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.weldenix.activity.network.requests.ImageRequest;

import java.util.HashSet;
import java.util.Set;

public class URLImageParser implements Html.ImageGetter {
    private static final String TAG = URLImageParser.class.getSimpleName();
    private static final int ARG_FILE_NAME = 0;
    private static final int ARG_WIDTH = 1;
    private static final int ARG_HEIGHT = 2;
    private static final int ARG_CAPTION = 3;
    private static final int ARG_BORDER = 4;

    /**
     * Picasso holds Targets only weakly, so each pending callback is kept here until its load has
     * been handled. Otherwise it could be collected and the image never appear.
     */
    final Set<Target> protectedFromGC = new HashSet<Target>();
    private Context mContext;
    private View container;
    private SpiceManager spiceManager;

    /***
     * Construct the URLImageParser which will load the images and refresh the container
     */
    public URLImageParser(View t, Context c, SpiceManager spiceManager) {
        mContext = c;
        this.container = t;
        this.spiceManager = spiceManager;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Returned right away; the text is laid out with whatever bounds it has until a load fills
        // it.
        URLDrawable urlDrawable = new URLDrawable();

        // An empty source gives the blank placeholder and starts no load.
        if (TextUtils.isEmpty(source)) {

        } else if (source.startsWith("http")) {
            // fetch it with picasso

            // big enough width
            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            // A square as wide as the screen in pixels, whatever the image's own aspect ratio.
            int height = width;

            ImageCallback imageCallback = new ImageCallback(urlDrawable);
            // Added before into() so the target is still held when Picasso calls back.
            protectedFromGC.add(imageCallback);
            Picasso.with(mContext).load(source).resize(width, height).into(imageCallback);
        } else {
            // Example: "img?file=a.png&w=10" gives "a.png".
            String imageFileName = getImageFileName(source);

            ImageRequest imageRequest = new ImageRequest(imageFileName);

            // Without a SpiceManager the placeholder stays empty.
            if (spiceManager != null) {
                // The request's cache key lets a repeated file come from the RoboSpice cache for
                // up to a week.
                spiceManager.execute(imageRequest, imageRequest.getCacheKey(), DurationInMillis.ONE_WEEK, new ImageRequestListener(urlDrawable));
            }
        }

        return urlDrawable;
    }

    /**
     * Parses the integer after the first '=' of the token at argIndex, so "width=320" gives 320;
     * an index past the end or a token containing "undefined" gives 0. A token with no '=' is
     * parsed whole, and non-numeric text throws NumberFormatException.
     */
    private int extractIntValue(String[] splittedSource, int argIndex) {
        int intValue = 0;

        if (argIndex < splittedSource.length && !splittedSource[argIndex].contains("undefined")) {
            int indexOfEquals = splittedSource[argIndex].indexOf("=");
            intValue = Integer.parseInt(splittedSource[argIndex].substring(indexOfEquals + 1));
        }

        return intValue;
    }

    /**
     * Takes the text between the first '=' and the first '&'; with no '&' it runs to the end, and
     * with no '=' it starts at index 0. An '&' before the first '=' makes substring throw.
     */
    private String getImageFileName(String source) {
        // Discard tokens from the source.
        int indexOfFirstSendFileEquals = source.indexOf("=");
        int indexOfFirstAmpersand = source.indexOf("&");

        if (indexOfFirstAmpersand == -1) {
            indexOfFirstAmpersand = source.length();
        }

        String imageFileName = source.substring(indexOfFirstSendFileEquals + 1, indexOfFirstAmpersand);

        return imageFileName;
    }

    /**
     * Fills a placeholder from a RoboSpice result; a null bitmap or a failure leaves it empty.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {
        private URLDrawable urlDrawable;

        public ImageRequestListener(URLDrawable urlDrawable) {
            this.urlDrawable = urlDrawable;
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                // Intrinsic size is the bitmap's size scaled for the resources' density; the
                // placeholder gets the same bounds so the text layout reserves that space.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                urlDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                urlDrawable.drawable = drawable;

                container.invalidate();

                // Setting the same text again makes the TextView redo its layout around the new
                // drawable size, which invalidate alone does not do.
                if (container instanceof TextView) {
                    // Workaround: text wrapping on image title
                    ((TextView) container).setText(((TextView) container).getText());
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }
    }

    /**
     * Picasso target that copies the loaded bitmap into its placeholder on the main thread and
     * then removes itself from protectedFromGC.
     */
    class ImageCallback implements Target {
        private Bitmap mBitmap;
        private URLDrawable mUrlDrawable;
        /**
         * Bound to the main looper when the callback is built, so the posted view updates run on
         * the UI thread.
         */
        Handler mainHandler = new Handler(mContext.getMainLooper());

        public ImageCallback(URLDrawable urlDrawable) {
            mUrlDrawable = urlDrawable;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            DevLogger.d(TAG, "onBitmapLoaded: " + bitmap);
            // Kept in a field so the posted Runnable reads it later.
            mBitmap = bitmap;
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    DevLogger.d(TAG, "load bitmap to urlDrawable!: " + String.valueOf(mUrlDrawable));
                    if (mBitmap != null) {
                        Drawable drawable = new BitmapDrawable(mContext.getResources(), mBitmap);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        mUrlDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        mUrlDrawable.drawable = drawable;

                        container.invalidate();

                        if (container instanceof TextView) {
                            // Workaround: text wrapping on image title
                            ((TextView) container).setText(((TextView) container).getText());
                        }
                    }

                    // Runs even for a null bitmap, so a finished target never stays in the set.
                    protectedFromGC.remove(ImageCallback.this);
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            DevLogger.d(TAG, "onBitmapFailed: " + errorDrawable);
            // On failure the placeholder stays empty and the target leaves the set.
            protectedFromGC.remove(ImageCallback.this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Called before loading begins; only logged, and the placeholder drawable is not
            // applied.
            DevLogger.d(TAG, "onBitmapFailed: " + placeHolderDrawable);
        }
    }
}
