/*
 * Edits an HTML description received in the intent under KEY_CONTENT and hands the edited HTML
 * back through setResult. Three toolbar toggles drive the styling. With a selection, clicking a
 * toggle applies or removes that effect on the selection. While typing, afterTextChanged styles
 * each new character with every toggle that is checked. onSelectionChanged sets the toggles to
 * match the effects at the new selection. A SpiceManager is started in onStart, passed to the
 * editor when the HTML is loaded, and stopped in onStop.
 */
package com.weldenix.activity.presentation;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.controllers.selectors.SelectorActionBar;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.CustomRTE;
import com.weldenix.activity.widgets.TypefaceCache;

import java.util.List;

public class RichtextEditorActivity extends SecureFragmentActivity implements View.OnTouchListener, CustomRTE.KeyboardHiddenListener, TextWatcher, RichEditText.OnSelectionChangedListener {

    private static final String TAG = RichtextEditorActivity.class.getSimpleName();
    /**
     * The same extra key carries the incoming description and the edited text that is returned.
     */
    public static final String KEY_CONTENT = "edit_description";
    private CustomRTE mEditor;
    private ToggleButton mBold;
    private ToggleButton mItalic;
    private ToggleButton mUnderline;
    private LinearLayout mToolbar;
    private String mDescription;
    /**
     * Set once the description has been loaded into the editor.
     */
    private boolean mContentLoaded;
    /**
     * Set in beforeTextChanged and read in afterTextChanged, so that deletions are not styled.
     */
    private boolean mIsBackspace;
    /**
     * Set when afterTextChanged adds a span, so the next onSelectionChanged keeps the toggles as
     * they are; that call clears it again.
     */
    private boolean mIsStyling;
    /**
     * Style codes passed to onToolBarButtonClick, each mapped there to one RichEditText effect.
     */
    public final static int STYLE_BOLD = 1;
    public final static int STYLE_ITALIC = 2;
    public final static int STYLE_UNDERLINE = 3;

    /**
     * Created with the activity and reused across starts: it is started in onStart and asked to
     * stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(
            RestService.class);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editor_fragment);

        mEditor = (CustomRTE) findViewById(R.id.editor);
        mToolbar = (LinearLayout) findViewById(R.id.toolbar);
        mBold = (ToggleButton) findViewById(R.id.bold);
        mItalic = (ToggleButton) findViewById(R.id.italics);
        mUnderline = (ToggleButton) findViewById(R.id.underline);

        mEditor.setTypeface(TypefaceCache.getTypeface(this, Typeface.NORMAL, 1));
        mEditor.setOnTouchListener(this);
        mEditor.setOnKeyboardHiddenListener(this);
        mEditor.addTextChangedListener(this);
        mEditor.setOnSelectionChangedListener(this);
        mBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolBarButtonClick(mBold, STYLE_BOLD);
            }
        });

        mItalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolBarButtonClick(mItalic, STYLE_ITALIC);

            }
        });

        mUnderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onToolBarButtonClick(mUnderline, STYLE_UNDERLINE);
            }
        });

        if (getIntent() != null) {
            // If the extra is absent, mDescription stays null, and that null is what setHtml
            // receives.
            mDescription = getIntent().getStringExtra(KEY_CONTENT);
        }

        setActionBarTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        // Runs on every start. mDescription is set only from the intent, so it is loaded only on
        // the first start to keep the user's edits.
        if (!mContentLoaded) {
            mEditor.setHtml(mDescription, spiceManager);
            mContentLoaded = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // The toolbar appears when the finger lifts. Returning false lets the editor still handle
        // the touch itself.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            mToolbar.setVisibility(View.VISIBLE);
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.cancel:
                // Cancel finishes with RESULT_CANCELED and no data, so the caller receives no
                // text.
                setResult(RESULT_CANCELED);
                this.finish();
                result = true;
                break;

            case R.id.save:
                //hide keyboard after finishing edit
                ViewHelper.hideSoftKeyboard(mEditor, this);
                //allow click effect before going back to previous screen
                closeRTEAfterDelay();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void closeRTEAfterDelay() {
        Handler handler = new Handler();

        CloseRTERunnable runnable = new CloseRTERunnable();

        // new Handler() binds to this thread's looper, so the runnable runs on the UI thread 100
        // ms later.
        handler.postDelayed(runnable, 100);
    }

    @Override
    public void onKeyImeBack() {
        // Hides the toolbar together with the keyboard, undoing what onTouch showed.
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Deleting one character gives count 1 and after 0, which makes the flag true. Empty text
        // before the change also sets it, so afterTextChanged handles the first character through
        // its cursor-at-1 exception.
        mIsBackspace = count - after == 1 || charSequence.length() == 0;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // The character just typed is taken to sit directly before the cursor.
        int endPosition = Selection.getSelectionStart(mEditor.getText());
        // Skips styling for deletions. The exception is a cursor at 1, which covers the first
        // character typed into empty text.
        if (mIsBackspace && endPosition != 1)
            return;

        // Selection.getSelectionStart returns -1 when the text has no selection; clamping to 0
        // makes the styling block below skip.
        if (endPosition < 0) {
            endPosition = 0;
        }

        if (endPosition > 0) {


            // Styles exactly one character: typing at cursor 5 styles the range 4 to 5.
            // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing, so each typed character gets
            // its own span.
            int startPos = endPosition - 1;

            if (mBold.isChecked()) {
                editable.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIsStyling = true;
            }

            if (mItalic.isChecked()) {
                editable.setSpan(new StyleSpan(Typeface.ITALIC), startPos, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIsStyling = true;
            }


            if (mUnderline.isChecked()) {
                editable.setSpan(new UnderlineSpan(), startPos, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIsStyling = true;
            }

        }
    }

    @Override
    public void onSelectionChanged(int selectionStart, int selectionEnd, List<Effect<?>> effects) {
        // Right after a keystroke is styled, the toggles keep the user's choice. Otherwise they
        // show the effects present at the new selection.
        if (!mIsStyling) {
            mBold.setChecked(effects.contains(RichEditText.BOLD));
            mItalic.setChecked(effects.contains(RichEditText.ITALIC));
            mUnderline.setChecked(effects.contains(RichEditText.UNDERLINE));
        }
        mIsStyling = false;
    }

    /**
     * With no selection, the click only flips the toggle, and the style is applied later as text
     * is typed.
     */
    public void onToolBarButtonClick(ToggleButton button, int style) {
        Effect effect = null;

        if (style == STYLE_BOLD) {
            effect = RichEditText.BOLD;
        } else if (style == STYLE_ITALIC) {
            effect = RichEditText.ITALIC;
        } else if (style == STYLE_UNDERLINE) {
            effect = RichEditText.UNDERLINE;
        }

        int selectionStart = mEditor.getSelectionStart();
        int selectionEnd = mEditor.getSelectionEnd();


        // A selection dragged backwards can end before it starts. Swapping turns start 8 and end 3
        // into the range 3 to 8.
        if (selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }

        boolean hasSelection = selectionEnd > selectionStart;

        // An unknown style code leaves effect null, so nothing is applied.
        if (hasSelection && effect != null) {
            mEditor.applyEffect(effect, button.isChecked());
        }
    }

    private void setActionBarTitle() {
        SelectorActionBar actionBar = new SelectorActionBar(this);
        actionBar.setTitle("Edit Description");
    }

    private class CloseRTERunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent();
            // The builder holds Html.toHtml's markup as plain text, so toString gives the styled text as HTML.
            String updatedText = mEditor.getTrimmedSpannable().toString();
            intent.putExtra(KEY_CONTENT, updatedText);
            setResult(RESULT_OK, intent);
            RichtextEditorActivity.this.finish();
        }
    }
}
