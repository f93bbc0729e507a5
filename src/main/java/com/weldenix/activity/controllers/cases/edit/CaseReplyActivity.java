/*
 * Screen for composing a reply to a support case whose id arrives in the intent extra
 * "primary_key". On each start it starts the SpiceManager and, if the case is not loaded yet and
 * the id is nonzero, requests the "SupportCase" stage list and the detailed case in parallel. When
 * the case arrives, a CaseReplyFragment is built from the case, the stage list and the activity's
 * message. Save validates that message, attaches any picked bitmap and posts it; success returns
 * RESULT_OK with a toast. Any network failure shows an error dialog and cancels every pending
 * request.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.SecureFragmentActivity;
import com.weldenix.activity.controllers.SpicedActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.MessageAttachment;
import com.weldenix.activity.models.SupportCaseMessage;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.requests.SetMessageAgainstEntryRequest;
import com.weldenix.activity.network.requests.SupportCaseRequest;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class CaseReplyActivity extends SecureFragmentActivity implements SpicedActivity {

	public static final String KEY_RESULT_MESSAGE = "message";
	private static final String TAG = "CaseReplyActivity";
	/**
	 * Case id from the intent; 0 means none was given, and then no request is ever issued, so the
	 * progress bar keeps spinning.
	 */
	protected int mId;

	private int getTitleResId() {
		return R.string.reply;
	}

    private int getIconResId() {
        return R.drawable.ic_action_reply;
    }

    private int getColorResId() {
        return R.color.dashboard_primary;
    }

	protected ProgressDialogFragment mProgressDialogFragment;
	protected ProgressBar mProgressBar;
	protected ErrorDialogFragment mErrorDialogFragment;

	private SupportCase mCase;
	private SupportCaseMessage mSupportMessage;
	private ArrayList<EntryCustomStage> mStatusList;
	private CountDownLatch latch;

    protected SpiceManager spiceManager = new SpiceManager(RestService.class);
	private int mEntityId;
	private EntrySearchResponse mParentEntry;
	private LeadResponse mParentLead;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.module_edit_simple);

		mId = getIntent().getIntExtra("primary_key", 0);
		// A fresh, empty message is created here; initFragment swaps it for the restored
		// fragment's copy after a configuration change.
		mSupportMessage = new SupportCaseMessage();

		initUIComponents();
	}

	/**
	 * Holds the toast text from saveToServer so it can be shown once the post succeeds.
	 */
	private class SetMessageAgainstEntryRequestListener extends BasePendingRequestListener<SupportCaseMessage> {

		private String mMessage;

		public SetMessageAgainstEntryRequestListener(String message) {
			super(CaseReplyActivity.this);
			mMessage = message;
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			handleRequestFailure(networkError);
		}

		@Override
		public void onRequestSuccess(SupportCaseMessage supportCaseMessage) {
			dismissProgressDialog();
			finishScreenAndNotify(mMessage, null);
		}
	}

	private void initUIComponents() {
		mProgressBar = (ProgressBar) findViewById(R.id.pbar);
		// Stays visible until the case request succeeds and initFragment hides it.
		mProgressBar.setVisibility(View.VISIBLE);

		ActionBar actionBar = this.getSupportActionBar();
		ViewHelper.configureActionBar(this, actionBar, getString(getTitleResId()));
	}

	protected void setupDataAndInitializeUI() {
            // onStart runs every time the screen returns to the foreground. Once a case has
            // loaded, mCase is set and nothing is fetched again. With mId 0 the call is skipped
            // entirely.
            if (mCase == null && mId != 0) performRequests();
	}

	@Override
	public void onStart() {
		// The manager must be running before setupDataAndInitializeUI below, because
		// performRequests executes on it.
		if(!spiceManager.isStarted()) {
			spiceManager.start(this);
		}

		super.onStart();

		setupDataAndInitializeUI();
	}

	@Override
	public void onStop() {
		if(spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	private void performRequests() {
		// A new latch is made on every fetch. It goes to the case request and is counted down only
		// by the stage-list listener.
		latch = new CountDownLatch(1);

		//Request List
		final EntryCustomStageRequest request = new EntryCustomStageRequest("SupportCase");
		request.setPriority(0);
		// The stage list is cached under the request's own key and duration.
		spiceManager.execute(request, request.getCacheKey(), request.getCacheDuration(), new ListSupportCaseStatusListener());

		//Request supportcase object
		SupportCaseRequest caseRequest = new SupportCaseRequest(mId, latch);
		caseRequest.setDetailed(true);
		// The cache key is built from the id, e.g. id 42 gives "case-42".
		spiceManager.execute(caseRequest, "case-" + mId, -1L, new SupportCaseRequestListener());
	}

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

	/**
	 * Runs when the case request succeeds. mStatusList is still null if the stage-list listener
	 * has not run yet, and it is put in the arguments as it stands.
	 */
	private void initFragment() {
		mProgressBar.setVisibility(View.GONE);

		final Bundle args = new Bundle();
			args.putParcelable("supportcase-object", mCase);
			args.putParcelableArrayList("status-list", mStatusList);
			args.putParcelable("support-message", mSupportMessage);


		FragmentManager fm = getSupportFragmentManager();
		Fragment contentFragment = fm.findFragmentById(R.id.content_frame);
		// No fragment in the frame means a first launch, so a new one is added with the arguments
		// above.
		if (contentFragment == null) {
			contentFragment = new CaseReplyFragment();
			contentFragment.setArguments(args);
			fm.beginTransaction().add(R.id.content_frame, contentFragment).commit();
		} else {
			// A restored fragment edits the message held in its own arguments, so that one is used.
			mSupportMessage = contentFragment.getArguments().getParcelable("support-message");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_edit, menu);
		// The shared task-edit menu has a delete action that has no use when replying.
		menu.removeItem(R.id.delete);
		
		return true;
	}

	protected void showDiscardDialog() {
		ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance("Discard changes?", "Discard", "Cancel");
		confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
			@Override
			public void onOkay() {
				// Leaving through the home button discards the draft and reports RESULT_CANCELED
				// to the caller.
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onCancel() {
			}
		});
		confirmDialogFragment.show(getSupportFragmentManager(), "dialog-discard");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			showDiscardDialog();
			break;

		case R.id.save:
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Focus is cleared from the form's views before the message fields are checked.
			if (fragment instanceof EditFormFragment) {
				((EditFormFragment) fragment).removeFocusFromViews();
			}
			boolean formValid = validateForm();
			if (formValid) {
				// The string passed here is the toast text shown after a successful send.
				saveToServer("Reply Sent");
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	private void saveToServer(String message) {
		final String title = getResources().getString(R.string.loading);
		final String textMessage = getResources().getString(R.string.save_to_server);
		mProgressDialogFragment = ProgressDialogFragment.newInstance(title, textMessage);
		mProgressDialogFragment.show(getSupportFragmentManager(), "progress-dialog");

		// Called before the attachment is added, so the bitmap attachment is appended to the
		// already prepared message.
		mSupportMessage.prepareForServerTransfer();
		final NamedBitmap namedBitmap = mSupportMessage.getNamedBitmap();
		// An attachment is made only when a named bitmap with actual bitmap data is present.
		if (namedBitmap != null && namedBitmap.getBitmap() != null) {
			final MessageAttachment messageAttachment = MessageAttachment.createNewFromNamedBitmap(namedBitmap);
			mSupportMessage.addAttachment(messageAttachment);
		}
		
		final SetMessageAgainstEntryRequest request = new SetMessageAgainstEntryRequest(mSupportMessage);
		spiceManager.execute(request, new SetMessageAgainstEntryRequestListener(message));
	}

	private class ListSupportCaseStatusListener extends BasePendingRequestListener<EntryCustomStage.List> {
		public ListSupportCaseStatusListener() {
			super(CaseReplyActivity.this);
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			handleRequestFailure(networkError);
		}

		@Override
		public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
			// Each success replaces the list. A null response yields an empty list rather than
			// null.
			mStatusList = new ArrayList<EntryCustomStage>();
			if (entryCustomStages != null) {
				mStatusList.addAll(entryCustomStages);
			}
			latch.countDown();
		}
	}

	protected void handleRequestFailure(NetworkError networkError) {
		dismissProgressDialog();

        if (mErrorDialogFragment != null) {
            mErrorDialogFragment.dismiss();
        }
	    DialogUtil.showNetworkErrorDialog(networkError, this);

		// One failure cancels the other outstanding request too; for example, a stage-list failure
		// also stops the case fetch, so the fragment never appears.
		spiceManager.cancelAllRequests();
	}

	protected void dismissProgressDialog() {
		if (mProgressDialogFragment != null) {
			mProgressDialogFragment.dismiss();
		}
	}

	protected void finishScreenAndNotify(String message, Intent data) {
		// The listener passes null, so the caller gets RESULT_OK with no extras.
		setResult(RESULT_OK, data);
		finish();
		// The toast is shown after finish() has been called.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private class SupportCaseRequestListener extends BasePendingRequestListener<SupportCase> {
		public SupportCaseRequestListener() {
			super(CaseReplyActivity.this);
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			handleRequestFailure(networkError);
		}

		@Override
		public void onRequestSuccess(SupportCase supportCase) {
			mCase = supportCase;
			initFragment();
		}
	}

	/**
	 * Fields are checked in order (body, recipient, subject) and only the first empty one is
	 * reported. An empty body and an empty subject give just "Message is required".
	 */
	private boolean validateForm() {
		boolean formValid = false;

		if (TextUtils.isEmpty(mSupportMessage.getBody())) {
			Crouton.makeText(this, "Message is required", Style.ALERT).show();
		} else if (TextUtils.isEmpty(mSupportMessage.getTo())) {
			Crouton.makeText(this, "Recipient is required", Style.ALERT).show();
		} else if (TextUtils.isEmpty(mSupportMessage.getSubject())) {
			Crouton.makeText(this, "Subject is required", Style.ALERT).show();
		} else {
			formValid = true;
		}

		return formValid;
	}
}
