/*
 * PIN lock screen: the user taps a four-digit code on a keypad grid and, when it matches the
 * stored passcode, the screen closes, first opening MainActivity in a fresh task if it was
 * launched from login. onCreate builds the keypad, tints the background image, re-enters lock task
 * mode where permitted and prepares app restrictions, which onResume checks for pending ones.
 * onStart starts the RoboSpice manager and requests the large logo, which the inner listener shows
 * on success. Back presses are swallowed, so the passcode is the only way out.
 */
package com.weldenix.activity.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PinUnlockAdapter;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.requests.LogoRequest;
import com.weldenix.activity.presentation.restrictions.AppRestrictions;
import com.weldenix.activity.util.CosuUtils;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.SdkUtils;

public class UnlockActivity extends AppCompatActivity
{
	private ImageView logo;

	private AppRestrictions appRestrictions;
	private SpiceManager spiceManager = new SpiceManager(RestService.class);

	/**
	 * passcode is the stored code read in initGridView; inputCode holds the digits typed so far,
	 * at most four before it is checked.
	 */
	private String passcode, inputCode;

    public static final int SOURCE_ID_LOGIN=1;
    public static final int SOURCE_ID_SETTING = 2;


    /**
     * Grid position of the delete key; positions 0 to 8 and 10 enter digits and position 9 is
     * ignored.
     */
    public static final int POSITION_DELETE=11;

    private static final String TAG = "UnlockActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock);
		logo = (ImageView) findViewById(R.id.logo);


        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        pref.getString(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                        "pref_domain_with_suffix" : "prefs_domain", "");

		// The window background is cleared; the tinted screen_bg image set below provides the
		// backdrop.
		getWindow().setBackgroundDrawable(null);

		initGridView();

        ImageView imageView = (ImageView) findViewById(R.id.screen_bg);
        Drawable unwrappedDrawable = getResources().getDrawable(R.drawable.intro_bg);
        Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
        // mutate gives this drawable its own state, so the tint does not change other uses of
        // intro_bg; MULTIPLY darkens the image by the gray color.
        wrappedDrawable = wrappedDrawable.mutate();
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.graydark_darker));

        imageView.setImageDrawable(wrappedDrawable);

        //re-enter lock task mode when it is permitted but not active.
        if (SdkUtils.isAtLeastLollipop() && !CosuUtils.isPinningOn(this) && CosuUtils.isLockTaskPermitted(this))
            startLockTask();

        // Checked in onResume, which shows a dialog while restrictions are pending.
        appRestrictions = new AppRestrictions(this);

	}


	private void initGridView()
	{
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		passcode = pref.getString("pref_passcode", "");

        if (TextUtils.isEmpty(passcode)) {
            //no passcode set, nothing to unlock.
            finish();
        }

		inputCode = "";

		final GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new PinUnlockAdapter(this, R.layout.unlock_button));

		final ImageView pin1 = (ImageView) findViewById(R.id.pin1);
		final ImageView pin2 = (ImageView) findViewById(R.id.pin2);
		final ImageView pin3 = (ImageView) findViewById(R.id.pin3);
		final ImageView pin4 = (ImageView) findViewById(R.id.pin4);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Delete removes the last digit and clears the indicator for the position it held:
				// for example "12" becomes "1", length 1, so pin2 turns inactive. On an empty
				// entry it does nothing.
				if (position == POSITION_DELETE)
				{
					if (inputCode.length() > 0)
					{
						inputCode = inputCode.substring(0, inputCode.length() - 1);

						switch (inputCode.length())
						{
						case 0:
							pin1.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							break;
						case 1:
							pin2.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							break;
						case 2:
							pin3.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							break;
						case 3:
							pin4.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							break;
						}
					}
				}
				else if (position != 9)
				{
					// The indicator lit is the one at the current length before the digit is
					// appended: with "12" typed, length 2 lights pin3.
					switch (inputCode.length())
					{
					case 0:
						pin1.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_active));
						break;
					case 1:
						pin2.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_active));
						break;
					case 2:
						pin3.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_active));
						break;
					case 3:
						pin4.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_active));
						break;
					}
					// Position 10 enters 0; any other position p enters p + 1, so position 0 gives
					// 1 and position 8 gives 9.
					if (position == 10)
					{
						inputCode = inputCode + String.valueOf(0);
					}
					else
					{
						inputCode = inputCode + String.valueOf(position + 1);
					}
					// The code is checked only once four digits are in; a mismatch clears the
					// entry and all four indicators so the user starts over.
					if (inputCode.length() == 4)
					{
						if (inputCode.equalsIgnoreCase(passcode))
						{
							// When launched from login, MainActivity opens in a new task that
							// replaces the current one; from any other source the screen just
							// closes and returns to what was underneath.
							int source = getIntent().getIntExtra("source", 0);

                            if (source == SOURCE_ID_LOGIN) {


                                final Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
							finish();

						}
						else
						{
							inputCode = "";
							pin1.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							pin2.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							pin3.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
							pin4.setImageDrawable(getResources().getDrawable(R.drawable.unlock_square_inactive));
						}
					}
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        // The manager starts on each start if not running and is told to stop in onStop.
        if (!spiceManager.isStarted()) spiceManager.start(this);

		LogoRequest logoRequest = new LogoRequest("big", 0);
		// The request's cache duration serves both as the cache key and as the cache lifetime;
		// results go to LogoRequestListener.
		spiceManager.execute(logoRequest, Long.valueOf(logoRequest.getCacheDuration()), logoRequest.getCacheDuration(), new LogoRequestListener());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows the pending-restrictions dialog on every resume while restrictions are still
		// pending.
		if (appRestrictions != null && appRestrictions.isPending())
		{
			DialogUtil.showPendingRestrictionsDialog(this);
		}
	}

    @Override
	protected void onStop()
	{
		if (spiceManager.isStarted()) spiceManager.shouldStop();
		super.onStop();
	}

	// disable back button intentionally.
	@Override
	public void onBackPressed()
	{
	  //do nothing.
	}

	/**
	 * Receives the logo request result; BasePendingRequestListener gets this activity as its
	 * context.
	 */
	private class LogoRequestListener extends BasePendingRequestListener<Bitmap>
	{
		public LogoRequestListener()
		{
			super(UnlockActivity.this);
		}

		@Override
		protected void onRequestFailure(NetworkError spiceException)
		{
			//header logo is not critical to UX, only a toast is shown.
			DialogUtil.showNetworkErrorToast(spiceException, UnlockActivity.this);
		}

		@Override
		public void onRequestSuccess(Bitmap result)
		{

			// A null bitmap leaves the current logo image unchanged.
			if (result != null) {
                logo.setImageBitmap(result);
            }
		}

	}
}
