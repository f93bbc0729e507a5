/*
 * Horizontal bar that shows one Timer's title and elapsed time, with play/pause and stop buttons.
 * A Handler re-posts a runnable every 100 ms that redraws the elapsed time while the timer runs,
 * from construction until prepareForStop or a confirmed save removes it. Stop pauses the timer and
 * asks whether to save: Save writes hours and minutes into the timer's timesheet and opens
 * TimesheetAddEditActivity for a result, while Cancel resumes a timer that had been running.
 * Button presses also reach an optional OnSingleTimerClickListener; calls with shouldNotifyService
 * false change only the view and the timer.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.timesheets.Timer;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.presentation.dialogs.ConfirmDialogFragment;
import com.weldenix.activity.util.TimerUtils;
import com.weldenix.activity.util.ViewHelper;

public class TimerView extends LinearLayout {
    /**
     * Redraw period in milliseconds for the elapsed time text.
     */
    private final int REFRESH_RATE = 100; // ms

    private Timer mTimer;
    /**
     * Whether the timer was running when stop was pressed; read later by the dialog's Cancel.
     */
    private boolean mWasRunningBeforeStop;
    private TextView mName, mAttachedTo, mDuration;
    private ImageView mPlayOrPause, mStop;

    /* HANDLER */
    private Handler mHandler;

    /* LISTENER */
    private OnSingleTimerClickListener mSingleTimerListener;


    /* UI UPDATE CALLBACK */
    private Runnable startTimer = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself every time, so the loop keeps ticking while paused and
            // ends only when the callback is removed.
            if (mTimer.isRunning())
                updateTimer(mTimer.getElapsedTime());
            mHandler.postDelayed(this, REFRESH_RATE);
        }
    };

    public interface OnSingleTimerClickListener {
        public void playOrPause();
        public void stop();
    }

    private void updateTimer(long milliseconds) {
        mDuration.setText(TimerUtils.getDisplayDuration2(milliseconds));
    }

    public TimerView(Context context, Timer timer) {
        super(context);
        mTimer = timer;
        init();
        // The handler must exist before the first post because run re-posts itself through it; the
        // first tick has no delay.
        mHandler = new Handler();
        mHandler.postDelayed(startTimer, 0);
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // 8dp padding on every side, converted to pixels.
        int padding = ViewHelper.dpToPixels(getContext(), 8);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.dimgray_darker));

        LayoutInflater.from(getContext()).inflate(R.layout.timer, this);
        mName = (TextView) findViewById(R.id.name);

        mName.setText(mTimer.getTitle());
        mAttachedTo = (TextView) findViewById(R.id.attached_to);
        mDuration = (TextView) findViewById(R.id.duration);
        mPlayOrPause = (ImageView) findViewById(R.id.action1);
        mStop = (ImageView) findViewById(R.id.action2);

        // Shows the current elapsed time at once instead of waiting for the first tick.
        mDuration.setText(TimerUtils.getDisplayDuration2(mTimer.getElapsedTime()));

        // The button shows play while paused and pause while running.
        setPausedState(!mTimer.isRunning());

        mPlayOrPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button presses pass true so the listener hears about them; callers syncing from
                // elsewhere can pass false.
                playOrPause(true);
            }
        });

        mStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop(true);
            }
        });
    }

    public void stop(boolean shouldNotifyService) {
        // Stop only pauses the timer; the dialog decides whether it is saved. Cancel resumes it
        // through playOrPause(true) only if it was running before stop.
        mWasRunningBeforeStop = mTimer.isRunning();
        // pause runs even when already paused, so a paused timer stays paused and Cancel will not
        // resume it.
        mTimer.pause();
        setPausedState(!mTimer.isRunning());
        showStopTimerDialog();

        // The listener is told only after the dialog has been requested, and only when
        // shouldNotifyService is true.
        if (shouldNotifyService && mSingleTimerListener != null)
            mSingleTimerListener.stop();
    }

    public void playOrPause(boolean shouldNotifyService) {
        // Toggles from the timer's own state, then sets the icon from the result.
        if (mTimer.isRunning()) {
            mTimer.pause();
        } else {
            mTimer.resume();
        }
        setPausedState(!mTimer.isRunning());

        if (shouldNotifyService && mSingleTimerListener != null)
            mSingleTimerListener.playOrPause();
    }

    public void prepareForStop() {
        // Ends the redraw loop only; the timer keeps its state.
        mHandler.removeCallbacks(startTimer);
    }

    protected void showStopTimerDialog() {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance("Stop timer",
                "Do you want to save the timesheet to server?", "Save", "Cancel");
        confirmDialogFragment.setListener(new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onOkay() {
                // Stops the redraw loop before handing off to the edit screen.
                mHandler.removeCallbacks(startTimer);

                // Elapsed milliseconds become whole hours and leftover minutes, dropping seconds;
                // for example 5,430,000 ms gives 1 h 30 min.
                int[] hoursAndMins = getDuration(mTimer.getElapsedTime());
                Duration duration = new Duration();
                duration.setMinutes(hoursAndMins[1]);
                duration.setHours(hoursAndMins[0]);

                Event timesheet = mTimer.getTimesheet();
                timesheet.setDuration(duration);

                Intent intent = new Intent(getContext(), TimesheetAddEditActivity.class);
                // The timesheet and the timer id travel as extras, with request code 1.
                intent.putExtra(Constants.PREFERENCE_TASK, timesheet);
                intent.putExtra("timer-id", mTimer.getId());

                if (getContext() instanceof FragmentActivity) {
                    FragmentActivity fragAct = (FragmentActivity) getContext();
                    fragAct.startActivityForResult(intent, 1);
                }
            }

            @Override
            public void onCancel() {
                if (mWasRunningBeforeStop)
                    playOrPause(true);
            }
        });

        // The dialog is only shown from a FragmentActivity context; otherwise no dialog appears
        // and the timer stays paused.
        if (getContext() instanceof FragmentActivity) {
            FragmentActivity fragAct = (FragmentActivity) getContext();
            confirmDialogFragment.show(fragAct.getSupportFragmentManager(), "dialog-stop-timer");
        }
    }

    public void setPausedState(boolean isPaused) {
        // Both icons are platform media drawables.
        int iconRes = isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
        mPlayOrPause.setImageDrawable(getResources().getDrawable(iconRes));
    }

    /**
     * time is in milliseconds; minutes are taken modulo 60 so they stay at most 59, and hours are
     * not capped, for example 90,000,000 ms gives 25 h 0 min.
     */
    public int[] getDuration(float time) {
        long mins = (long) ((time/1000)/60) % 60;
        long hrs = (long) ((time/1000)/60/60);

        int[] hoursAndMins = {(int) hrs, (int)  mins};
        return hoursAndMins;
    }

    public Timer getTimer() {
        return mTimer;
    }

    public void setOnSingleTimerClickListener(OnSingleTimerClickListener listener) {
        this.mSingleTimerListener = listener;
    }
}
