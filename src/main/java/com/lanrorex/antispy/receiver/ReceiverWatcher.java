package com.lanrorex.antispy.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lanrorex.antispy.DeviceStatus;
import com.lanrorex.antispy.signature.scan.Scan;
import com.lanrorex.antispy.signature.server.Server;
import com.lanrorex.antispy.utility.Listener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * Create receivers for:
 * <p>Schedule signature update checks at four random hours of the day</p>
 * <p>Scan newly installed apps and forget removed ones</p>
 */
public class ReceiverWatcher extends Listener {
	private BroadcastReceiver receiverPackageChanged, receiverSignatureUpdate;
	private static final String INTENTFILTER_SIGNATURE_UPDATE = "signature_update";
	private static int[] everyHour = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
	private Context context;
	private Random generator = new Random();

	public ReceiverWatcher(Context context) {
		this.context = context;
	}

	/**
	 * Schedules one alarm at the first hour in hours that is strictly later than the current hour,
	 * so hours must be sorted ascending and non-empty. Example: with [3, 9, 14, 21], 14:30 gives
	 * 21:xx today and 22:10 gives 03:xx tomorrow.
	 */
	private void createJob(ArrayList<Integer> hours) {
		// The same action and request code 0 give an equal PendingIntent each time, so a new alarm
		// replaces the previous one instead of adding another.
		try {
			// unique intent
			PendingIntent pendingIntent =
					PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + "_" + INTENTFILTER_SIGNATURE_UPDATE),
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// get date and hour
			// if no later hour can be found today, add one day and take the first hour
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			boolean alreadyAdded = false;
			for (int hour : hours) {
				if (currentHour < hour) {
					calendar.set(Calendar.HOUR_OF_DAY, hour);
					alreadyAdded = true;
					break;
				}
			}
			if (!alreadyAdded) {
				// Adding to DAY_OF_MONTH also rolls the month and year at their ends.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, hours.get(0));
			}

			// add a random minute value between 00 and 59
			Calendar randomCalendar = Calendar.getInstance();
			// Built from the chosen day and hour, so the day rollover above carries over. Seconds
			// are 0 and the minute is random in 0..59.
			randomCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
					new Random().nextInt(60), 0);

			// set the alarm and allow it to be triggered during idle (Doze mode)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, randomCalendar.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, randomCalendar.getTimeInMillis(), pendingIntent);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Picks four distinct hours in 0..23 by redrawing duplicates. The loop ends because 24 values
	 * exceed 4. The result is sorted, as createJob requires.
	 */
	private ArrayList<Integer> randomHours() {
		ArrayList<Integer> hours = new ArrayList<>();
		int total = 0;
		while (total < 4) {
			int index = generator.nextInt(everyHour.length);
			int hour = everyHour[index];
			if (!hours.contains(hour)) {
				// no duplicates
				total += 1;
				hours.add(hour);
			}
		}

		// sort the hours
		Collections.sort(hours);
		return hours;
	}

	private void unregisterNewPackages() {
		try {
			// If the receiver is not registered, the exception is swallowed and the field keeps
			// its old value.
			context.unregisterReceiver(receiverPackageChanged);
			receiverPackageChanged = null;
		} catch (IllegalArgumentException ignored) {
		}
	}

	private void unregisterUpdates() {
		try {
			context.unregisterReceiver(receiverSignatureUpdate);
			receiverSignatureUpdate = null;
		} catch (IllegalArgumentException ignored) {
		}
	}

	/**
	 * Register a receiver to detect new packages.
	 */
	public void registerPackageChanges(PackageChanged listener) {
		// unregister previous receiver if one exists
		if (receiverPackageChanged != null) {
			unregisterNewPackages();
		}
		receiverPackageChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null) {
					// check if the data is valid
					if (intent.getData() == null) return;

					String action = intent.getAction();

					// format the package name into a string
					String packageName = intent.getData().getEncodedSchemeSpecificPart();

					// ACTION_PACKAGE_ADDED is not filtered on EXTRA_REPLACING, so an app update is
					// scanned again, while the matching REMOVED broadcast is skipped below.
					if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
						// check app signature to find malware
						// do no scan whitelisted entries
						if (!DeviceStatus.getInstance().whitelistContains(packageName)) {
							Scan.app(context, packageName, listener);
						}
					} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						// remove app from the database and notify the listener
						// skip this if the package is being updated (replacing its old version with a new one)
						if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
							// remove the app
							DeviceStatus.getInstance().database().removeUserApp(packageName);

							// callback
							if (listener != null) {
								listener.packageRemoved(packageName);
							}
						}
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		// Package broadcasts carry a "package:" data URI; without this scheme the filter matches
		// nothing.
		context.registerReceiver(receiverPackageChanged, intentFilter);
	}

	/**
	 * Schedule an update job.
	 */
	public void registerUpdates(ServerResponse listener) {
		// get a random set of hours of the day
		ArrayList<Integer> hoursOfDay = randomHours();

		// unregister previous receiver if one exists
		if (receiverSignatureUpdate != null) {
			unregisterUpdates();
		}

		// Each alarm fires once, so both callbacks schedule the next one with the same hours. The
		// chain of checks continues only if loadEntries calls one of them.
		receiverSignatureUpdate = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Server.loadEntries(context, false, new ServerResponse() {
					@Override
					public void onError() {
						if (listener != null) listener.onError();

						// schedule a new job
						createJob(hoursOfDay);
					}

					@Override
					public void onSuccess(String version, boolean isUpdated, boolean emptyResponse) {
						if (listener != null) listener.onSuccess(version, isUpdated, emptyResponse);

						// schedule a new job
						createJob(hoursOfDay);
					}
				});
			}
		};
		// This action must equal the Intent built in createJob, package name plus
		// "_signature_update", or the alarm never reaches this receiver.
		context.registerReceiver(receiverSignatureUpdate, new IntentFilter(context.getPackageName() + "_" + INTENTFILTER_SIGNATURE_UPDATE));
		createJob(hoursOfDay);
	}

	public void release() {
		unregisterUpdates();
		unregisterNewPackages();
	}
}
