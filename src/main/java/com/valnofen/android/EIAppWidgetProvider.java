/*
 * Drives a home-screen widget that pages through a list of titles, shows a subtitle for the
 * current one, shows an alert-count badge and opens the login page. onUpdate wires the two widget
 * buttons to broadcasts that come back to onReceive, which dispatches on the intent action. The
 * title list and current index are static, so they persist across receiver instances for as long
 * as the process lives. set_title_items replaces them, set_title and button 1 move the index, and
 * button 2 and subtitle requests read them. Subtitles are requested by broadcasting the current
 * title to EIBroadcastReceiver.
 */
package com.valnofen.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * This class provides the implementation for the user interface and its callbacks for
 * the App Widget
 */
public class EIAppWidgetProvider extends AppWidgetProvider {

    private static final String CLASS = "EIAppWidgetProvider";
    /**
     * Position in mTitleList of the title on display. Index 0 gets the app version as its subtitle
     * instead of a fetched one.
     */
    private static int    mTitleIndex = 0;
    /**
     * Null until a set_title_items broadcast arrives. While it is null, button 1 shows the fixed
     * product name and button 2 sends no title.
     */
    private static String[]  mTitleList = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        try {
            EILogger.logDebugMessage(CLASS, "onUpdate", "Entered.");

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);

            // register button 1 as clickable
            Intent intent1 = new Intent();
            intent1.setAction("com.valnofen.button1_pressed");
            // Both PendingIntents use request code 0 but differ in action, so they stay distinct.
            // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
            PendingIntent pending1 = PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.appwidget_button1, pending1);

            // register button 2 as clickable
            Intent intent2 = new Intent();
            intent2.setAction("com.valnofen.button2_pressed");
            PendingIntent pending2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.appwidget_button2, pending2);

            // register the app widget with the manager
            appWidgetManager.updateAppWidget(appWidgetIds, remoteView);

        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onUpdate", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            super.onReceive(context, intent);

            // Every branch pushes its partial RemoteViews to all instances of this widget through
            // this component name.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), EIAppWidgetProvider.class.getName());
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);

            if (intent.getAction().equals("com.valnofen.set_title")) {
                EILogger.logDebugMessage(CLASS, "onReceive", "Set title");

                // Mark the matching title as the current one if it is in the list
                String title    = intent.getStringExtra("com.valnofen.title");
                String subtitle = intent.getStringExtra("com.valnofen.subtitle");
                if(mTitleList != null) {
                    // If the title is not in the list, the index is left unchanged and the
                    // previously shown title stays. Example: with list [A,B,C] at index 2, title B
                    // gives index 1 and shows B.
                    for(int i=0; i < mTitleList.length; i++) {
                        if(title.equals(mTitleList[i])) {
                            mTitleIndex = i;
                            break;
                        }
                    }
                    remoteView.setTextViewText(R.id.appwidget_text_title, mTitleList[mTitleIndex]);
                } else
                    remoteView.setTextViewText(R.id.appwidget_text_title, title);
                // A missing subtitle clears the old one so it does not stay paired with a
                // different title.
                if(subtitle != null)
                    remoteView.setTextViewText(R.id.appwidget_text_subtitle, subtitle);
                else
                    remoteView.setTextViewText(R.id.appwidget_text_subtitle, "");
                AppWidgetManager.getInstance(context).updateAppWidget(thisAppWidget, remoteView);

            } else if (intent.getAction().equals("com.valnofen.set_title_items")) {
                EILogger.logDebugMessage(CLASS, "onReceive", "Set title items");

                // Check if passed items match the current array
                String[] titleList = intent.getStringArrayExtra("com.valnofen.set_titles");
                // The current list and its index are kept only if the new list has the same length
                // and equal items in the same order. Any difference drops the list, so the block
                // below adopts the new one at index 0. Resending the same list therefore leaves
                // the widget as it is.
                if(mTitleList != null) {
                    if(mTitleList.length == titleList.length) {
                       for(int i=0; i < mTitleList.length; i++) {
                           if(!mTitleList[i].equals(titleList[i])) {
                               mTitleList = null;
                               break;
                           }
                       }
                    } else
                        mTitleList = null;
                }

                // No match. Set the new array with title index 0 as the marked item
                if(mTitleList == null) {
                    mTitleList = titleList;
                    mTitleIndex = 0;

                    remoteView.setTextViewText(R.id.appwidget_text_title, mTitleList[mTitleIndex]);
                    remoteView.setTextViewText(R.id.appwidget_text_subtitle, "");
                    AppWidgetManager.getInstance(context).updateAppWidget(thisAppWidget, remoteView);

                    // Update the subtitle
                    Intent new_intent = new Intent (context, EIBroadcastReceiver.class);
                    new_intent.putExtra("com.valnofen.get_subtitle_for_title", mTitleList[mTitleIndex]);
                    context.sendBroadcast(new_intent);
                }

            } else if (intent.getAction().equals("com.valnofen.button1_pressed")) {
                EILogger.logDebugMessage(CLASS, "onReceive", "Button 1 pressed.");
                if(mTitleList == null) {
                    // no title items to page through
                    remoteView.setTextViewText(R.id.appwidget_text_title, "EXTENSION Mobile");
                    remoteView.setTextViewText(R.id.appwidget_text_subtitle, context.getString(R.string.app_version));
                    AppWidgetManager.getInstance(context).updateAppWidget(thisAppWidget, remoteView);
                } else {
                    // The index wraps around: with 3 titles, index 2 goes to 0. Index 0 gets the
                    // app version as its subtitle at once. Other titles show a blank subtitle
                    // until the requested one arrives.
                    mTitleIndex  = (mTitleIndex + 1) % mTitleList.length;
                    remoteView.setTextViewText(R.id.appwidget_text_title, mTitleList[mTitleIndex]);
                    if(mTitleIndex == 0)
                        remoteView.setTextViewText(R.id.appwidget_text_subtitle, context.getString(R.string.app_version));
                    else {
                        remoteView.setTextViewText(R.id.appwidget_text_subtitle, "");
                        // Update the subtitle
                        Intent new_intent = new Intent (context, EIBroadcastReceiver.class);
                        new_intent.putExtra("com.valnofen.get_subtitle_for_title", mTitleList[mTitleIndex]);
                        context.sendBroadcast(new_intent);
                    }
                    AppWidgetManager.getInstance(context).updateAppWidget(thisAppWidget, remoteView);
                }

            } else if (intent.getAction().equals("com.valnofen.button2_pressed")) {
                EILogger.logDebugMessage(CLASS, "onReceive", "Button 2 pressed.");

                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity
                // task to start into.
                Intent new_intent = new Intent(context, EILoginPage.class);
                new_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(mTitleList != null)
                     new_intent.putExtra("com.valnofen.title", mTitleList[mTitleIndex]);
                context.startActivity(new_intent);

            } else if (intent.getAction().equals("com.valnofen.update_subtitle")) {
                EILogger.logDebugMessage(CLASS, "onReceive", "Update Subtitle");

                // Update the subtitle for the non-EXTENSION Mobile titles
                if(mTitleList != null && mTitleIndex>0) {
                    Intent new_intent = new Intent (context, EIBroadcastReceiver.class);
                    new_intent.putExtra("com.valnofen.get_subtitle_for_title", mTitleList[mTitleIndex]);
                    context.sendBroadcast(new_intent);
                }

            } else if (intent.getAction().equals("com.valnofen.set_badge_number")) {
                String num = intent.getStringExtra("com.valnofen.badge_number");
                try {
                    EILogger.logDebugMessage(CLASS, "updateBadgeNumber", "update");

                    // Go get the badge count if it does not come with the intent.
                    if(num == null || num.length() == 0) {
                        // Without a count in the intent, the count is fetched over HTTP from the
                        // configured server by device number. URLEncoder.encode escapes the number
                        // for the query string.
                        String addr = "http://"+EIPreferences.getServerAddress(context)+"/alert_count?device-number="+URLEncoder.encode(EIPreferences.getPhoneNumber(context));
                        InputStream stream = EIURLConnection.sendSynchronousRequest(context, addr, false, true).getInputStream();
                        num = EIURLConnection.Stream2String(stream);
                    }

                    Integer total;
                    try {
                        // A count that does not parse, such as a non-numeric server reply, is
                        // treated as 0, which hides the badge, and the session cookie is dropped.
                        total = Integer.parseInt(num);
                    } catch (Exception e) {
                        total = 0;
                        EIURLConnection.removeSessionCookie(context);
                    }

                    // set the badge icon
                    remoteView.setViewVisibility(R.id.appwidget_badge_small, View.INVISIBLE);
                    remoteView.setViewVisibility(R.id.appwidget_badge_medium, View.INVISIBLE);
                    remoteView.setViewVisibility(R.id.appwidget_badge_large, View.INVISIBLE);
                    if(total.intValue() > 0) {
                        if(total.intValue() <= 9) {
                            remoteView.setTextViewText(R.id.appwidget_badge_small, num);
                            remoteView.setViewVisibility(R.id.appwidget_badge_small, View.VISIBLE);
                        } else  if(total.intValue() <= 99) {
                            remoteView.setTextViewText(R.id.appwidget_badge_medium, num);
                            remoteView.setViewVisibility(R.id.appwidget_badge_medium, View.VISIBLE);
                        } else  {
                            remoteView.setTextViewText(R.id.appwidget_badge_large, num);
                            remoteView.setViewVisibility(R.id.appwidget_badge_large, View.VISIBLE);
                        }
                    }
                    AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(thisAppWidget, remoteView);

                } catch (Exception e) {
                    EILogger.logErrorMessage(CLASS, "updateBadgeNumber", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            EILogger.logErrorMessage(CLASS, "onReceive", "Cause: "+e.getCause()+" Message: "+e.getMessage(), e);
        }
    }
 }
