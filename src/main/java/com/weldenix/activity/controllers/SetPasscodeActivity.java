/*
 * Collects a PIN from a keypad grid, asks for it twice and stores it in the default shared
 * preferences when both entries match. Each tap edits mInputCode and redraws the four pin squares.
 * At four digits it hands off to onCodeEntered, which remembers the first entry, saves on a match,
 * or starts over on a mismatch.
 */
package com.weldenix.activity.controllers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PinUnlockAdapter;

/**
 * Sets the PIN on the keypad of {@link UnlockActivity}: four digits, then the same four again.
 * Cancelling while no passcode is stored turns the PIN lock off.
 */
public class SetPasscodeActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = 4;
    private static final int POSITION_CANCEL = 9;

    private ImageView[] mPins;
    private String mInputCode = "";
    /**
     * Null while the first entry is awaited; holds that entry during confirmation.
     */
    private String mFirstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock);
        setTitle(R.string.passcode_new);

        // One square per digit, in order; showInputLength fills the first mInputCode.length() of
        // them.
        mPins = new ImageView[]{
                (ImageView) findViewById(R.id.pin1),
                (ImageView) findViewById(R.id.pin2),
                (ImageView) findViewById(R.id.pin3),
                (ImageView) findViewById(R.id.pin4)};

        PinUnlockAdapter adapter = new PinUnlockAdapter(this, R.layout.unlock_button);
        adapter.setValues(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9",
                getString(R.string.cancel), "0", "Delete"});

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position == POSITION_CANCEL) {
                    cancel();
                } else if (position == UnlockActivity.POSITION_DELETE) {
                    if (mInputCode.length() > 0) {
                        mInputCode = mInputCode.substring(0, mInputCode.length() - 1);
                    }
                } else {
                    // Positions 0 to 8 are digits 1 to 9, e.g. position 4 adds "5"; position 10 is
                    // the 0 key beside the cancel key.
                    mInputCode += position == 10 ? "0" : String.valueOf(position + 1);
                }
                showInputLength();
                // The check runs after every tap, so the fourth digit triggers it at once and a
                // fifth is never appended.
                if (mInputCode.length() == PIN_LENGTH) {
                    onCodeEntered();
                }
            }
        });
    }

    private void onCodeEntered() {
        if (mFirstCode == null) {
            mFirstCode = mInputCode;
            setTitle(R.string.passcode_confirm);
        } else if (mFirstCode.equals(mInputCode)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(Constants.USER_SETTING_PASSCODE, mInputCode).apply();
            Toast.makeText(this, R.string.passcode_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // A mismatch drops the first entry too, so both must be typed again.
            mFirstCode = null;
            setTitle(R.string.passcode_new);
            Toast.makeText(this, R.string.passcode_mismatch, Toast.LENGTH_SHORT).show();
        }
        // Cleared on every path, so the next round starts with empty squares.
        mInputCode = "";
        showInputLength();
    }

    private void showInputLength() {
        for (int i = 0; i < mPins.length; i++) {
            mPins[i].setImageResource(i < mInputCode.length()
                    ? R.drawable.unlock_square_active : R.drawable.unlock_square_inactive);
        }
    }

    private void cancel() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An existing passcode stays in force. The lock switch is turned off only when no passcode
        // is stored, since SecuritySingleton treats the lock as on only when both are set.
        if (TextUtils.isEmpty(prefs.getString(Constants.USER_SETTING_PASSCODE, ""))) {
            prefs.edit().putBoolean(Constants.USER_SETTING_ENABLE_PINUNLOCK, false).apply();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the cancel key.
        cancel();
    }
}
