/*
 * Shows a full-screen alert built from intent extras, with Close and View buttons, and turns the
 * screen on if it is off. onCreate reads the extras into fields and builds the views. onTouch
 * handles both buttons: when a session cookie exists it reports delivery and refreshes the widget
 * title. For View only, it then opens the link, either in the existing workflow page or through
 * the login page, and in all cases closes the dialog. A wake lock taken here is released by a
 * 15-second timer or by onDestroy, whichever runs first.
 */
package com.valnofen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EIAlertDialog extends Activity implements View.OnTouchListener {

    private static final String CLASS = "EIAlertDialog";
    /**
     * Held only when the screen was off at creation. It is null otherwise and after release, so
     * the timer and onDestroy each release it at most once.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * The link, mdt and dsid extras are kept for onTouch, which uses them to build the delivery
     * report and to open the page.
     */
    private String   mURL      = null;
    private String   mMDT      = null;
    private String   mDSID     = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on so the alert is
            // seen. When the screen is already on, no lock is taken and no timer is posted.
            if(!manager.isScreenOn()){
                mWakeLock = manager.newWakeLock(PowerManager.FULL_WAKE_LOCK|
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
                mWakeLock.acquire();
            }

            if(mWakeLock != null) {

                // The handler is created on the main thread, so handleMessage runs on the same
                // thread as onDestroy and the null check cannot interleave with it.
                class WakeLockTimeoutHandler extends Handler {
                    @Override
                    public void handleMessage(Message msg) {
                        if(mWakeLock != null) {
                            mWakeLock.release();
                            mWakeLock = null;
                        }
                    }
                }

                Handler handler = new WakeLockTimeoutHandler();
                Message m = new Message();
                // Releases the lock after 15000 ms even if the dialog stays open, so the screen
                // can turn off again.
                handler.sendMessageDelayed(m, 15000);
            }

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            /*
             * Extract the Strings passed through the Intent.
             */
            Intent intent = getIntent();
            // Sound and badge are only logged, and alert becomes the message text. A missing extra
            // comes back as null.
            String alert       = intent.getStringExtra("alert");
            String sound       = intent.getStringExtra("sound");
            String badge       = intent.getStringExtra("badge");
            mURL               = intent.getStringExtra("link");
            mMDT               = intent.getStringExtra("mdt");
            mDSID              = intent.getStringExtra("dsid");

            EILogger.logDebugMessage(CLASS, "onCreate", "alert:"+alert+" sound:"+sound+" badge:"+badge+
                    " link:"+mURL+" mdt:"+mMDT+" dsid:"+mDSID);

            // Text
            TextView tv = new TextView(this);
            tv.setText(alert);
            tv.setTextSize(22);
            tv.setPadding(tv.getPaddingLeft()+10, tv.getPaddingTop(), tv.getPaddingRight()+10, tv.getPaddingBottom()+20);
            linearLayout.addView(tv);

            // Horizontal layout only for the buttons
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            linearLayout.addView(ll);

            // Cancel Button
            Button btn = new Button(this);
            btn.setText("Close");
            btn.setTextSize(22);
            // The tag tells onTouch which button fired: false only closes, true also opens the
            // link.
            btn.setTag(false);
            btn.setOnTouchListener(this);
            btn.setBackgroundResource(R.drawable.default_button);
            ll.addView(btn);

            // Ok Button
            btn = new Button(this);
            btn.setText("View");
            btn.setTextSize(22);
            btn.setTag(true);
            btn.setOnTouchListener(this);
            btn.setBackgroundResource(R.drawable.default_button);
            ll.addView(btn);

            // place the rest of the space below the buttons
            LinearLayout bottomLinearLayout = new LinearLayout(this);
            bottomLinearLayout.setOrientation(LinearLayout.VERTICAL);
            bottomLinearLayout.setPadding(linearLayout.getPaddingLeft(), linearLayout.getPaddingTop()+4,
                    linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());
            linearLayout.addView(bottomLinearLayout);

            setContentView(linearLayout);

        } catch (Exception e) {
            // A failure while building is only logged, so the activity may stay open with no
            // content set.
            EILogger.logErrorMessage(CLASS, "onCreate", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Releases the lock if the 15-second timer has not already done so.
            if(mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onDestroy", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        }
    }

    /**
     * Disable the back-button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back leaves Close or View as the only way out, since only onTouch finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // Pressing only swaps in the orange background; all actions run on release.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                v.setBackgroundResource(R.drawable.orange_button);
            } else if(event.getAction() == MotionEvent.ACTION_UP){

                // record delivery if we have a valid session cookie
                if(EIURLConnection.mCookie != null) {
                    // The delivery is recorded only while a session cookie exists. A failed result
                    // drops the cookie, so the widget update and the page load that follow
                    // see no session.
                    String recordDelivery = new String(mURL + "?mdt=" + mMDT + "&dsid=" + mDSID +
                    "&deliveryStatus=Delivered&deliveryStatusText=Notification%20Sent");

                    if(EIURLConnection.sendSynchronousRequest(this, recordDelivery).getResultCode() == EIURLResult.FAILURE)
                        EIURLConnection.removeSessionCookie(this);
                }

                // Update title widget
                if(EIURLConnection.mCookie != null) {
                    // Asks the widget to show the title tied to this link, with its subtitle when
                    // one is known. This runs only if the delivery report left the session cookie
                    // in place.
                    String title = EIBroadcastReceiver.getTitleForURL(mURL);
                    if (title != null) {
                        Intent intent = new Intent("com.valnofen.set_title");
                        intent.putExtra("com.valnofen.title", title);
                        String subtitle = EIBroadcastReceiver.getSubtitleForTitle(title);
                        if(subtitle != null)
                             intent.putExtra("com.valnofen.subtitle", subtitle);
                        this.sendBroadcast(intent);
                    }
               }

                // Open URL if "ok" button
                Boolean open = (Boolean)v.getTag();
                if(open){

                    // Without a live workflow page or a session cookie, the login page is started
                    // and handed the link as com.valnofen.url. Otherwise the existing workflow
                    // page loads the link with its current tag.
                    if(EIWorkflowPage.mEIWorkflowPage == null || EIURLConnection.mCookie == null){

                        Intent new_intent = new Intent().setClass(this, EILoginPage.class);
                        new_intent.putExtra("com.valnofen.url", mURL);
                        new_intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                        new_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(new_intent);
                    } else
                        EIWorkflowPage.mEIWorkflowPage.loadPage(mURL, EIWorkflowPage.mEIWorkflowPage.mTag, false);
                }
                // Runs for both buttons, so the dialog closes after every release that gets this
                // far without an exception.
                finish();
            }
        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onTouchListener", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        }
        // Returning true consumes every touch event, so the buttons' own click handling never
        // runs.
        return true;
    }
}
