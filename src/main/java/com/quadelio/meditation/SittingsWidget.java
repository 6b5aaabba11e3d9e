/*
 * Draws the home-screen widget showing progress toward the daily target. Each update reads
 * sittings data, builds Statistics and renders a bitmap through WidgetUIProvider into every widget
 * instance; tapping a widget opens TimerActivity. Updates come from the system's widget updates,
 * from SITTINGS_CHANGED broadcasts and from an overnight alarm. This class schedules that alarm
 * when the widget is first enabled and again after each midnight refresh.
 */
package com.quadelio.meditation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.SequenceData;
import com.quadelio.meditation.widget.KnightRiderWidgetProvider;
import com.quadelio.meditation.widget.WidgetUIProvider;

public class SittingsWidget extends AppWidgetProvider {

	private WidgetUIProvider widgetUIProvider;
	
	public final static String MIDNIGHT_REFRESH_INTENT = "com.pelretor.meditation.MIDNIGHT_REFRESH";
	
	public SittingsWidget() {
		super();
		
		// Every instance of this provider renders with the KnightRiderWidgetProvider style.
		widgetUIProvider = new KnightRiderWidgetProvider();
		
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		Log.v("SittingsWidget enabled - setting alarm to refresh at midnight");
		
		StaticUtils.createOvernightRefreshAlarm(
				context, 
				MIDNIGHT_REFRESH_INTENT);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateSittings(context, appWidgetManager, appWidgetIds);
	}
	
	/** 
	 * Refreshes the widgets when the sittings change or at midnight.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Calling super first lets AppWidgetProvider dispatch the standard widget actions to
		// onUpdate and onEnabled before the custom actions below are checked.
		super.onReceive(context, intent);

		String intentAction = intent.getAction();
		
		// Response to a change to the sittings DB
		if(intentAction.equals(TimerActivity.SITTINGS_CHANGED)) {
			updateSittings(context);
		}
		else if(intentAction.equals(MIDNIGHT_REFRESH_INTENT)) {
			updateSittings(context);
			
			// Schedules the next overnight refresh, so the widget keeps updating each night.
			StaticUtils.createOvernightRefreshAlarm(
					context, 
					MIDNIGHT_REFRESH_INTENT);
		}

	}

	/**
	 * Update all sittings information for all widget instances
	 */
	public void updateSittings(Context context){

		Log.v("Updating the sittings widget...");

		ComponentName thisWidget = new ComponentName(context, SittingsWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);            
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

		updateSittings(context, manager, appWidgetIds);

	}

	/**
	 * Update all sittings information for all widget instances
	 */
	public void updateSittings(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		
		// With no widgets placed, appWidgetIds is empty and the loop does nothing.
		final int N = appWidgetIds.length;

		for(int i = 0; i < N; i++){

			int appWidgetId = appWidgetIds[i];

			RemoteViews views = new RemoteViews(
					context.getPackageName(), 
					R.layout.widget);        

			// Data and statistics are recomputed for each widget id, and all instances show the
			// same figures.
			DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(context);
			SequenceData[] period = dbAdapter.getSittingsDao().getSequenceData(
					StaticUtils.getDayStartTimeFromPreferences(context));

			int dailyTargetInSeconds = PrefsUtils.getInstance(context).getDailyTargetInSeconds();
			Statistics stats = new Statistics(period, dailyTargetInSeconds, StaticUtils.getDayStartTimeFromPreferences(context));

			Intent intent = new Intent(context, TimerActivity.class);

			// Request code 0 with no flags; tapping any instance opens TimerActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			views.setImageViewBitmap(R.id.sittingsWidgetImageView, widgetUIProvider.createUI(dailyTargetInSeconds, stats));
			views.setOnClickPendingIntent(R.id.sittingsWidgetImageView, pendingIntent);

			manager.updateAppWidget(appWidgetId, views);

		}
	}

}
