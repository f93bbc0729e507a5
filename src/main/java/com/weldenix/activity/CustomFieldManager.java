/*
 * Builds the views that show and edit custom fields: a small gray all-caps label, a read-only
 * value on a spinner-style background, and an EditText whose line count and keyboard follow the
 * field type. Each builder makes a fresh view from the stored Context and picks a font through
 * TypefaceCache. It converts every padding and width from dp to pixels with ViewHelper.dpToPixels,
 * so sizes scale with screen density. The GridLayout given to the constructor is stored alongside
 * the context.
 */
package com.weldenix.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.TypefaceCache;
import com.weldenix.activity.widgets.WeldenixEditText;
import com.weldenix.activity.widgets.WeldenixTextView;

public class CustomFieldManager {

  private GridLayout gridLayout;
  private Context mContext;

  public CustomFieldManager(Context context, GridLayout gridlayout) {
    mContext = context;
    gridLayout = gridlayout;
  }

  public void addValue(CustomField field) {

  }

  /**
   * The label width is bounded between 50 and 80 dp after conversion, so a long name wraps rather
   * than widening the label.
   */
  private TextView createLabel(String labelName) {
    WeldenixTextView labelTV = new WeldenixTextView(mContext);
    labelTV.setTypeface(TypefaceCache.getTypeface(mContext, Typeface.NORMAL, 3));
    labelTV.setText(labelName);
    labelTV.setTextColor(mContext.getResources().getColor(R.color.gray_text_label));
    labelTV.setGravity(Gravity.LEFT);
    // setTextSize(float) takes scaled pixels, so a size of 10 follows the user's font scale
    // setting.
    labelTV.setTextSize(10);
    labelTV.setAllCaps(true);
    labelTV.setPadding(
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3)
    );
    labelTV.setMaxWidth(ViewHelper.dpToPixels(mContext, 80));
    labelTV.setMinWidth(ViewHelper.dpToPixels(mContext, 50));

    return labelTV;
  }

  private TextView createValue(String value) {

    TextView valueTV = new WeldenixTextView(mContext);

    // TextUtils.isEmpty is true for both null and an empty string, so either one leaves the text
    // unset.
    if (!TextUtils.isEmpty(value)) {
      valueTV.setText(value);
    }
    valueTV.setTypeface(TypefaceCache.getTypeface(mContext, Typeface.NORMAL, 1));
    valueTV.setPadding(
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3)
    );
    valueTV.setTextColor(mContext.getResources().getColor(R.color.dimgray_darker));
    valueTV.setTextSize(16);

    valueTV.setBackground(mContext.getResources().getDrawable(R.drawable.spinner_background_holo_light));
    valueTV.setWidth(0);
    valueTV.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    valueTV.setPadding(
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3)
    );
    return valueTV;
  }

  /**
   * Returns a new field prefilled with value when value is non-empty; type chooses the line count
   * and the keyboard.
   */
  private EditText createEditableValue(String value, int id, int type) {
    EditText editText = new WeldenixEditText(mContext);

    if (!TextUtils.isEmpty(value)) {
      editText.setText(value);
    }
    editText.setTypeface(TypefaceCache.getTypeface(mContext, Typeface.NORMAL, 1));
    editText.setPadding(
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3)
    );
    editText.setTextColor(mContext.getResources().getColor(R.color.dimgray_darker));
    editText.setTextSize(16);
    editText.setWidth(0);
    editText.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    editText.setPadding(
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 8),
      ViewHelper.dpToPixels(mContext, 3),
      ViewHelper.dpToPixels(mContext, 3)
    );

    // type 1 is multi-line; the other types get a single line with a matching input type
    if (type == CustomField.TYPE_MULTI_LINE) {
      editText.setSingleLine(false);
      // setMinLines(5) keeps the box at least five lines tall even when it holds no text.
      editText.setMinLines(5);
    } else {
      editText.setSingleLine(true);
      editText.setMinLines(1);
      // Any other single-line type keeps the EditText's default input type. For example,
      // TYPE_NUMBER gives one line with TYPE_CLASS_NUMBER, which selects a numeric keyboard.
      if (type == CustomField.TYPE_EMAIL) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      } else if (type == CustomField.TYPE_NUMBER) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (type == CustomField.TYPE_WEBSITE_URL) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
      }
    }



    return editText;

  }
}
