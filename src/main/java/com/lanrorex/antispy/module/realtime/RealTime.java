package com.lanrorex.antispy.module.realtime;

import android.content.Context;

import com.lanrorex.antispy.receiver.ReceiverWatcher;

/**
 * The real-time watch: new and removed apps, scheduled signature updates and new files in the
 * Download folder.
 */
public class RealTime
{
	final Context context;
	final RealTimeListener listener;
	private ReceiverWatcher receiverWatcher;
	private RealTime$2 downloadObserver;
	
	public RealTime(Context context, RealTimeListener listener)
	{
		this.context = context;
		this.listener = listener;
	}
	
	public void start()
	{
		stop();
		receiverWatcher = new ReceiverWatcher(context);
		receiverWatcher.registerPackageChanges(new RealTime$1(this));
		receiverWatcher.registerUpdates(null);
		downloadObserver = new RealTime$2(this);
		downloadObserver.startWatching();
	}
	
	public void stop()
	{
		if (receiverWatcher != null) receiverWatcher.release();
		if (downloadObserver != null) downloadObserver.stopWatching();
		receiverWatcher = null;
		downloadObserver = null;
	}
}
