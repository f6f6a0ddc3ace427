/*
 * Holds one process-wide state, built by init from the application context: the signature
 * database, the whitelist, the quarantine and the real-time watch, which starts as soon as it is
 * built. The object is itself the listener of both the quarantine and the watch. Matches found in
 * the background reach the quarantine through matchDetected, whitelist checks go through
 * isWhitelisted, and removed packages leave the quarantine through packageRemoved. The overall
 * status shown to the user is read from the quarantine.
 */
package com.lanrorex.antispy;

import android.content.Context;

import com.lanrorex.antispy.module.quarantine.Quarantine;
import com.lanrorex.antispy.module.quarantine.QuarantineListener;
import com.lanrorex.antispy.module.realtime.RealTime;
import com.lanrorex.antispy.module.realtime.RealTimeListener;
import com.lanrorex.antispy.module.whitelist.Whitelist;
import com.lanrorex.antispy.signature.database.Database;
import com.lanrorex.antispy.signature.scan.AI;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.fcm.BaseFirebaseMessaging;

/**
 * The app's one state: signature database, whitelist, quarantine and the real-time watch.
 */
public class DeviceStatus implements QuarantineListener, RealTimeListener {
	private static DeviceStatus instance;
	private final Database database;
	private final Whitelist whitelist;
	private final Quarantine quarantine;
	private final RealTime realTime;

	/**
	 * Quarantine and RealTime receive this object as their listener while it is still being built,
	 * and the watch starts listening before the constructor returns.
	 */
	private DeviceStatus(Context context) {
		database = new Database(context);
		whitelist = new Whitelist(context);
		quarantine = new Quarantine(context, this);
		realTime = new RealTime(context, this);
		realTime.start();
		BaseFirebaseMessaging.register(context);
	}

	/**
	 * Runs once; later calls keep the first state. Synchronized with getInstance, so a background
	 * task started while the state is built waits for it.
	 */
	public static synchronized void init(Context context) {
		// The application context is kept rather than the activity passed in, so the long-lived
		// state does not hold on to a screen.
		if (instance == null)
			instance = new DeviceStatus(context.getApplicationContext());
	}

	public static synchronized DeviceStatus getInstance() {
		return instance;
	}

	public Database database() {
		return database;
	}

	public Quarantine quarantine() {
		return quarantine;
	}

	public Whitelist whitelist() {
		return whitelist;
	}

	public boolean whitelistContains(String id) {
		return whitelist.contains(id);
	}

	public Status getStatus() {
		return quarantine.getStatus();
	}

	@Override
	public boolean isWhitelisted(Match m) {
		return whitelist.contains(m);
	}

	@Override
	public void matchDetected(Match m) {
		// Only matches riskier than AI.Type.NONE are quarantined; a match of type NONE, or of any
		// type whose risk is not higher, is dropped.
		if (m.getType().risk() > AI.Type.NONE.risk())
			quarantine.put(m);
	}

	@Override
	public void packageRemoved(String id) {
		quarantine.remove(id);
	}

	public enum Status {
		/**
		 * A higher risk value marks a worse state, from Safe at 0 to Threat at 2.
		 */
		Safe(0), Warning(1), Threat(2);

		private final int risk;

		Status(int risk) {
			this.risk = risk;
		}

		public int risk() {
			return risk;
		}
	}
}
