/*
 * Static helpers for screens: styling action bar titles and menu icons, syncing project bit flags
 * with switches, picking and showing detail fragments by object type, formatting tags, money and
 * hours, clearing login data and caches on logout, decoding downsampled and EXIF-rotated bitmaps,
 * and small view tweaks. The methods share no state apart from the TAG constant. The fragment
 * helpers always target R.id.content_frame of the given activity. Flag helpers work in pairs: an
 * init method sets a switch from the flags, and the matching toggle method writes the switch back
 * into the flags. The Invert variants reverse that meaning, so one pair must be used consistently
 * for a given flag.
 */
package com.weldenix.activity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.ServerData;
import com.weldenix.activity.controllers.cases.view.ViewCaseFragment;
import com.weldenix.activity.controllers.contacts.view.ViewEntityFragment;
import com.weldenix.activity.controllers.discussions.ViewDiscussionFragment;
import com.weldenix.activity.controllers.events.view.ViewEventFragment;
import com.weldenix.activity.controllers.expenses.view.ViewExpenseFragment;
import com.weldenix.activity.controllers.kb.ViewArticleFragment;
import com.weldenix.activity.controllers.leads.view.ViewLeadFragment;
import com.weldenix.activity.controllers.projects.view.ViewProjectFragment;
import com.weldenix.activity.controllers.tasks.view.ViewTaskFragment;
import com.weldenix.activity.controllers.timesheets.view.ViewTimesheetFragment;
import com.weldenix.activity.db.EntityContract;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.ApiHeaders;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.presentation.core.TypefaceSpan;
import com.weldenix.activity.presentation.presenters.DefensiveUrlSpan;
import com.weldenix.activity.widgets.RemovableItemView;
import com.weldenix.activity.widgets.TypefaceCache;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class ViewHelper {
    /**
     * Used only by the debug logging in setActionBarTypeface.
     */
    private static final String TAG = ViewHelper.class.getSimpleName();

    /**
     * Builds one spannable title that carries both the custom TypefaceSpan (typeface index 1) and
     * an absolute pixel size from R.dimen.text_large, each covering the whole string; a null
     * action bar makes the call a no-op.
     */
    public static void configureActionBar(Context context, ActionBar actionBar, String title) {
        if (actionBar != null) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(context, 1), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int titleSize = context.getResources().getDimensionPixelSize(R.dimen.text_large);
            s.setSpan(new AbsoluteSizeSpan(titleSize), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Update the action bar title with the TypefaceSpan instance
            actionBar.setTitle(s);
            // setDisplayOptions(int) replaces every display option at once, so only home,
            // home-as-up and title stay enabled and any other option set earlier is cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
        }
    }

    /**
     * color is a color resource id, resolved through ContextCompat; the icon is wrapped so tinting
     * works on older API levels, and the wrapper must be set back on the item because the tint
     * lives on the wrapper.
     */
    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        if (item != null) {
            Drawable normalDrawable = item.getIcon();
            Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, color));

            item.setIcon(wrapDrawable);
        }
    }

    /**
     * Truncates instead of rounding: density 1.5 and 5 dp give 7.5, returned as 7 px.
     */
    public static int dpToPixels(Context context, int dps) {
        float d = context.getResources().getDisplayMetrics().density;
        return (int) (d * dps);
    }

    /**
     * sets toggle button on viewEntity to toggled if flag is present in entity
     */
    public static void initProjectSwitch(SwitchCompat domainToggle, int projectFlags, int entityFlag) {
        // Checked when any bit of entityFlag is set in projectFlags; for example flags 0b0110 with
        // entityFlag 0b0100 gives checked, and with several bits in entityFlag one match is
        // enough.
        if ((projectFlags & entityFlag) != 0) {
            domainToggle.setChecked(true);
        } else {
            domainToggle.setChecked(false);
        }
    }

    /**
     * Same bit test as initProjectSwitch, but a set flag shows the switch off and a clear flag
     * shows it on.
     */
    public static void initProjectSwitchInvert(SwitchCompat domainToggle, int projectFlags, int entityFlag) {
        if ((projectFlags & entityFlag) != 0) {
            domainToggle.setChecked(false);
        } else {
            domainToggle.setChecked(true);
        }
    }


    /**
     * takes in current project flags and toggles the bitflag accordingly
     * returns updated projectFlags
     */
    public static int toggleProjectSwitch(SwitchCompat domainToggle, int projectFlags, int entityFlag) {
        // Checked ORs the bits in, unchecked clears them with AND NOT, and other bits stay as they
        // were; e.g. 0b0110 with entityFlag 0b0100 unchecked gives 0b0010. The int is passed by
        // value, so callers must store the returned value.
        if (domainToggle.isChecked()) {
            projectFlags = projectFlags | entityFlag;
        } else {
            projectFlags = projectFlags & (~entityFlag);
        }
        return projectFlags;
    }

    public static int toggleProjectSwitchInvert(SwitchCompat domainToggle, int projectFlags, int entityFlag) {
        // Reverse of toggleProjectSwitch: checked clears the bits and unchecked sets them,
        // matching initProjectSwitchInvert so a round trip with an untouched switch leaves the
        // flags unchanged.
        if (domainToggle.isChecked()) {
            projectFlags = projectFlags & (~entityFlag);
        } else {
            projectFlags = projectFlags | entityFlag;
        }
        return projectFlags;
    }

    public static void setActionBarTypeface(Activity activity, int whichTypeface) {
        DevLogger.d(TAG, "setActionBarTypeface()");
        // TypefaceCache is asked for the NORMAL style of the chosen typeface index.
        Typeface typeface = TypefaceCache.getTypeface(activity, Typeface.NORMAL, whichTypeface);

        // Looks up the platform's action_bar_title id by name; getIdentifier returns 0 when no
        // such id exists, and if the view is not in this activity's hierarchy findViewById yields
        // null and nothing is changed.
        int actionBarTitleID = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTextView = (TextView) activity.findViewById(actionBarTitleID);
        if (actionBarTextView != null) {
            DevLogger.d(TAG, "actionBarTextView is not null");
            actionBarTextView.setTypeface(typeface);
        }
    }

    public static Fragment getViewDetailFragment(int objectID, int objectType) {
        // Maps an object type code to a new detail fragment for objectID. Notation and any
        // unmatched code return null, so callers must null-check the result.
        Fragment fragment = null;
        if (objectType == ECalendarDataType.Project.getType()) {
            fragment = ViewProjectFragment.newInstance(objectID);
        } else if (objectType == ECalendarDataType.ToDo.getType()) {
            fragment = ViewTaskFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Support_Case.getType()) {
            fragment = ViewCaseFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Disbursement.getType()) {
            fragment = ViewExpenseFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Discussion.getType()) {
            fragment = ViewDiscussionFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Lead.getType()) {
            fragment = ViewLeadFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Notation.getType()) {
            //Do nothing
        } else if (objectType == ECalendarDataType.Journal.getType()) {
            fragment = ViewTimesheetFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Event.getType()) {
            fragment = ViewEventFragment.newInstance(objectID, null);
        } else if (objectType == 6) {
            // The entity fragment takes 0 as its second argument rather than null.
            fragment = ViewEntityFragment.newInstance(objectID, 0);
        } else if (objectType == 13) {
            fragment = ViewArticleFragment.newInstance(objectID);
        }

        return fragment;

    }

    /**
     * Loads the proper view activity Fragment into the main layout
     *
     * @param objectID   - id of the object
     * @param objectType - object type
     */
    public static void launchViewFragment(int objectID, int objectType, FragmentActivity activity) {
        // Uses the same chain as getViewDetailFragment, but it has no branch for code 13; that
        // code, Notation and unknown codes leave fragment null.
        Fragment fragment = null;
        if (objectType == ECalendarDataType.Project.getType()) {
            fragment = ViewProjectFragment.newInstance(objectID);
        } else if (objectType == ECalendarDataType.ToDo.getType()) {
            fragment = ViewTaskFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Support_Case.getType()) {
            fragment = ViewCaseFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Disbursement.getType()) {
            fragment = ViewExpenseFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Discussion.getType()) {
            fragment = ViewDiscussionFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Lead.getType()) {
            fragment = ViewLeadFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Notation.getType()) {
            //Do nothing
        } else if (objectType == ECalendarDataType.Journal.getType()) {
            fragment = ViewTimesheetFragment.newInstance(objectID, null);
        } else if (objectType == ECalendarDataType.Event.getType()) {
            fragment = ViewEventFragment.newInstance(objectID, null);
        } else if (objectType == 6) {
            fragment = ViewEntityFragment.newInstance(objectID, 0);
        }


        // A transaction happens only when a fragment was built. Replacing content_frame and adding
        // to the back stack lets Back return to the previous screen. commit is asynchronous and
        // throws IllegalStateException if called after the activity saved its state.
        if (fragment != null) {
            //Update the main content by replacing fragments
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment).addToBackStack(null)
                    .commit();
        }
    }

    public static SpannableStringBuilder getDisplayTags(List<Tag> tagsList) {
        // Each tag becomes " name " under a BackgroundColorSpan using getColorId directly as the
        // color int, and every tag, the last included, is followed by two plain spaces; tags A and
        // B give " A   B  ". A null or empty list returns an empty builder.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (tagsList != null && tagsList.size() > 0) {
            for (Tag tag : tagsList) {
                String tagName = tag.getName();
                // the tag name is padded with spaces so its background stands out more
                SpannableString spanString = new SpannableString(" " + tagName + " ");
                spanString.setSpan(new BackgroundColorSpan(tag.getColorId()), 0 /*start*/,
                        spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(spanString);
                // add additional space between each tag
                ssb.append("  ");
            }
        }
        return ssb;
    }

    public static String formatCurrencyString(float amount, boolean addSymbol) {
        // Zero short-circuits to "0" with no decimals, while any other amount gets grouping and
        // two decimals, so 1234.5 gives "1,234.50" (separators follow the default locale).
        String resultStringFormatted = "0";

        if (amount != 0) {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            resultStringFormatted = df.format(amount);
        }

        if (addSymbol) {
            // The currency symbol is prepended with no space, e.g. symbol "$" and 1234.5 give
            // "$1,234.50".
            resultStringFormatted = ServerData.get().getCurrencySymbol() + resultStringFormatted;
        }

        return resultStringFormatted;
    }

    public static String formatHoursDuration(float hoursDuration) {
        // No grouping is used, so 1234.5 gives "1234.50"; zero returns the same "0.00" the format
        // would produce.
        String resultStringFormatted = "0.00";

        if (hoursDuration != 0) {
            DecimalFormat df = new DecimalFormat("0.00");
            resultStringFormatted = df.format(hoursDuration);
        }

        return resultStringFormatted;
    }

    public static String extractStringValueEmptyIfNull(String string) {
        // Turns null into an empty string so callers can pass the result straight to setText or
        // concatenation.
        if (string == null) {
            string = "";
        }
        return string;
    }

    public static void setTextFieldGoneIfEmpty(TextView tv, String s) {
        // Empty or null hides the view with GONE and leaves its old text in place; non-empty text
        // sets it and makes the view visible again even if it was hidden before.
        if (!TextUtils.isEmpty(s)) {
            tv.setText(s);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Function for removing all of the entity data when a user logs out
     *
     * @param context
     */
    public static void removeData(Context context) {
        // Only the listed keys are removed, so other preferences survive logout; apply writes them
        // to disk asynchronously.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.remove("pref_keep_logged_in");
        e.remove("pref_enable_pinlock");
        e.remove("pref_passcode");
        e.remove("pref_first_time");
        e.remove("pref_session");
        e.remove("pref_url");
        e.remove("pref_entity_id");
        e.remove("prefs_domain");
        e.remove("pref_domain_with_suffix");
        e.remove("pref_email");
        e.remove("pref_entity_last_update");
        e.apply();

        // Clears the session key held by the ApiHeaders instance, alongside the removed
        // pref_session entry.
        ApiHeaders.getInstance(null).clearSessionKey();

        //Clear our content provider
        context.getContentResolver().delete(EntityContract.Entity.CONTENT_URI, null, null);
        // A null selection deletes every row in both the entity table and the recently viewed
        // table.
        context.getContentResolver().delete(EntityContract.RecentlyViewedEntity.CONTENT_URI, null, null);
        // Robo-Spice
        SpiceManager mSpiceManager = new SpiceManager(RestService.class);
        mSpiceManager.removeAllDataFromCache();
        try {
            // cleanDirectory deletes the contents of the cache directory but keeps the directory
            // itself.
            org.apache.commons.io.FileUtils.cleanDirectory(context.getCacheDir());
        } catch (IOException e1) {
            // Files in the cache directory that cannot be deleted are ignored.
        }
    }


    public static Bitmap getImageBitmap(String path, int desiredWidth, int desiredHeight) {
        // Decodes in two passes: bounds first, then pixels at a power-of-two sample size, then
        // applies EXIF rotation. A null path or a file that cannot be decoded returns null.
        Bitmap bitmap = null;
        if (path != null) {

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine scale factor in powers of 2 for better decode performance
            int scaleFactor = 1;
            // Doubles the scale while halving it again would still meet both targets: 4000x3000
            // with target 1000x700 goes 1 to 2 to 4 and stops, since 4000/4/2 is 500 < 1000. The
            // result is about 1000x750 and never smaller than the target in both dimensions.
            while (photoW / scaleFactor / 2 >= desiredWidth
                    && photoH / scaleFactor / 2 >= desiredHeight) {
                scaleFactor *= 2;
            }

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(path, bmOptions);

            try {
                // Rotate image if necessary - need to do this after decode to keep file same size
                ExifInterface exifReader = new ExifInterface(path);
                int orientation = exifReader.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                int angle = exifToDegrees(orientation);
                if (angle != 0 && bitmap != null) {
                    Matrix bitmapMatrix = new Matrix();
                    bitmapMatrix.preRotate(angle);
                    // The matrix rotation returns a new bitmap with width and height swapped for
                    // 90 and 270; it can return the same instance, so the original is recycled
                    // only when they differ.
                    Bitmap rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            bitmapMatrix, true);
                    if (bitmap != rotatedImage) {
                        bitmap.recycle();
                    }
                    bitmap = rotatedImage;
                }
            } catch (IOException e) {
                // A failed EXIF read is printed, and the decoded but unrotated bitmap is still
                // returned.
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private static int exifToDegrees(int exifOrientation) {
        // Only the three rotate tags map to an angle; normal, mirrored and transposed orientations
        // all yield 0, so the image is left unrotated.
        int degrees = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        }
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        }
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }
        return degrees;
    }

    /**
     * Same two-pass sampling as the path variant, with the same scale loop, but it reads a
     * resource and applies no EXIF rotation.
     */
    public static Bitmap getImageBitmap(int resID, int desiredWidth, int desiredHeight, Resources resources) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resID, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine scale factor in powers of 2 for better decode performance
        int scaleFactor = 1;
        while (photoW / scaleFactor / 2 >= desiredWidth
                && photoH / scaleFactor / 2 >= desiredHeight) {
            scaleFactor *= 2;
        }

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeResource(resources, resID, bmOptions);
    }

    public static void addImageToGallery(String mCurrentPhotoPath, Context context) {
        if (mCurrentPhotoPath != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(mCurrentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    public static void hideSoftKeyboard(View view, Context context) {
        if (view != null && context != null) {
            // Uses the window token of the view, so the view must be attached; flags 0 requests no
            // special hide behaviour.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void redirectFragment(FragmentActivity activity, Fragment fragmentToDisplay) {
        if (activity != null) {
            // The pop and the replace are queued in order, so the current top back-stack entry is
            // dropped and fragmentToDisplay takes its place; Back then skips the screen that was
            // replaced.
            activity.getSupportFragmentManager().popBackStack();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragmentToDisplay).addToBackStack(null)
                    .commit();
        }
    }

    public static String getMimeTypeOfFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // decode to only figure out the type of file
        options.inJustDecodeBounds = true;
        // Only the header is read; outMimeType stays null when the file cannot be read or is not a
        // decodable image.
        BitmapFactory.decodeFile(filePath, options);

        return options.outMimeType;
    }

    public static void fixTextView(TextView tv) {
        // Only a SpannableString is changed in place; other text types, such as SpannedString, are
        // left untouched.
        if (tv.getText() instanceof SpannableString)

        {
            SpannableString current = (SpannableString) tv.getText();
            URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
            for (URLSpan span : spans) {

                int start = current.getSpanStart(span);
                int end = current.getSpanEnd(span);
                current.removeSpan(span);
                // Each URLSpan is swapped for a DefensiveUrlSpan with the same URL and range,
                // using flags 0.
                current.setSpan(new DefensiveUrlSpan(span.getURL()), start, end, 0);
            }
        }
    }

    /**
     * Get a resource ID from an attribute, e.g. attr.selectableItemBackground
     *
     * @param context the {@link android.content.Context} to get the resource ID from
     * @param attr    the attribute ID that points to the desired resource ID
     * @return The resource ID that matches the attribute, or 0 if none was found
     */
    public static int getThemeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource; if the attribute
        // does not resolve, resourceId keeps the TypedValue default.
        context.getTheme().resolveAttribute(attr, value, true);

        return value.resourceId;
    }

    public static void addTouchFeedback(final View view) {
        // On API 11 and above the view's existing background is replaced by the theme's
        // selectableItemBackground; on older versions the view is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int resId = getThemeResourceId(view.getContext(), android.R.attr.selectableItemBackground);
            view.setBackgroundResource(resId);
        }
    }

    /**
     * Add TouchFeedback to a Card which changes the Card Background to the clickable tile
     *
     * @param card       the Card
     * @param resourceId unused
     */
    public static void addTouchFeedback(final Card card, final int resourceId) {
        // The background is always clickable_tile, whatever resourceId holds.
        card.setBackgroundResourceId(R.drawable.clickable_tile);
    }

    public static Drawable prepareChooserDrawable(Context context, int resId) {
        Drawable target = ContextCompat.getDrawable(context, resId);
        // Bounds are set to the intrinsic size so the drawable can be drawn without sizing by the
        // caller.
        target.setBounds(0, 0, target.getIntrinsicWidth(), target.getIntrinsicHeight());

        ColorMatrix bwCM = new ColorMatrix();
        // Saturation 0 turns the drawable greyscale, and alpha 96 of 255 makes it about 38%
        // opaque.
        bwCM.setSaturation(0);
        ColorMatrixColorFilter bwCF = new ColorMatrixColorFilter(bwCM);
        target.setColorFilter(bwCF);
        target.setAlpha(96);

        return target;
    }

    /**
     * Fills the container with a removable view for each entity not marked for deletion
     *
     * @param container
     * @param entities
     * @param context
     */
    public static void reloadEntityContainer(final LinearLayout container, List<Entity> entities, Context context) {
        // The container is rebuilt from scratch on every call.
        container.removeAllViews();

        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                final Entity member = entities.get(i);
                if (member == null) {
                    continue;
                }
                if (!member.delete) {
                    // The index i is the position in the full list, counting skipped null and
                    // deleted entries.
                    final RemovableItemView rView = new RemovableItemView(context, i, member.getName());
                    rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int index) {
                            container.removeView(rView);
                            // Removal only detaches the view and sets delete on the shared Entity,
                            // so the list keeps the entry; the next reload skips it, and callers
                            // read the delete flags to find removed entities.
                            member.delete = true;
                        }
                    });
                    container.addView(rView);
                }
            }
        }
    }
}
