/*
 * Sends usage events to Google Analytics through one shared instance from getInstance(). Callers
 * pass category, action and label joined by a separator to sendEvent, which splits them, builds an
 * event hit with value 1 and sends it through a Tracker created on first use. That Tracker uses
 * the context stored by setApplicationContext, so the context should be set before the first
 * event. Errors while parsing or sending are printed and swallowed, so tracking never throws to
 * the caller.
 */
package com.ralvelor.nfclib.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.StringTokenizer;

public class AnalyticsTracker {
	private static AnalyticsTracker instance = null;
	
	private Context applicationContext = null;

	private Tracker tracker = null;
	
	/**
	 * Default Constructor
	 */
	private AnalyticsTracker() {
	}

	/**
	 * Creates the tracker once and caches it; later calls ignore their context argument. Local
	 * hits are dispatched every 30 seconds.
	 */
	private synchronized Tracker getTracker(Context context) {
		if (tracker == null) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
			tracker = ga.newTracker("UA-00000000-0");
			tracker.enableAutoActivityTracking(false);
			ga.setLocalDispatchPeriod(30);
		}
		return this.tracker;
	}

	public void setApplicationContext(Context context) {
		// Only read when the tracker is first built, so replacing it later has no effect on an
		// existing tracker.
		applicationContext = context;
	}

	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}

	/*
	 * Format of the event string is
	 * catergory!@#$%^&*!@#$%^&*action!@#$%^&*!@#$%^&*label
	 * The event is only sent when more than 2 tokens are present.
	 */

	public void sendEvent(String argEvent) {
		if (argEvent == null) {
			return;
		}
		try {
			final String catergory;
			final String action;
			final String lable;
			final String seperatorValue = "!@#$%^&*!@#$%^&*";
			// StringTokenizer treats each character of the separator as a delimiter, so a single
			// '!' or '#' inside a field also splits it; runs of delimiters produce no empty
			// tokens.
			StringTokenizer stringTokens = new StringTokenizer(argEvent,
					seperatorValue);
			// Two or fewer tokens means no label, so nothing is sent; with three or more, the
			// first three become category, action and label, and any extra tokens are ignored.
			if (stringTokens.countTokens() <= 2) {
				return;
			}

			if (stringTokens.hasMoreElements())
				catergory = (String) stringTokens.nextElement();
			else
				catergory = null;

			if (stringTokens.hasMoreElements())
				action = (String) stringTokens.nextElement();
			else
				action = null;

			if (stringTokens.hasMoreElements())
				lable = (String) stringTokens.nextElement();
			else
				lable = null;

			if (catergory != null && action != null && catergory != null
					&& action != null) {
				try {
					Tracker gaTracker = this.getTracker(this.applicationContext);
					HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
					builder.setCategory(catergory);
					builder.setAction(action);
					if(lable != null) {
						builder.setLabel(lable);
					}
					builder.setValue(1L);
					gaTracker.send(builder.build());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
