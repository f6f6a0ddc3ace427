/*
 * Holds a kind code and a target object. On each detected match it casts the target to the
 * listener type that kind selects and passes the match to that type's static handler.
 */
package com.lanrorex.antispy.module.realtime;

import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Listener;

// Forwards a detected match to one of the two real-time listeners, chosen by kind
public final class RealTimeMatchDispatcher implements
	Listener.PackageChanged, Listener.FileChanged
{
	/**
	 * 0 routes to the package listener, and every other value routes to the download observer.
	 */
	public final int kind;
	public final Object target;

	public RealTimeMatchDispatcher(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void detectedMatch(Match m)
	{
		// The cast throws ClassCastException if target is not the type that kind selects.
		switch (kind)
		{
			case 0: {RealTime.PackageListener.handleDetectedMatch((RealTime.PackageListener) target, m); break;}
			default: {RealTime.DownloadObserver.handleDetectedMatch((RealTime.DownloadObserver) target, m); break;}
		}
	}
}
