package com.lanrorex.antispy.module.realtime;

import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Listener;

/**
 * Receives the scan of a newly installed app and the removal of one.
 */
public final class RealTime$1 implements Listener.PackageChanged
{
	private final RealTime realTime;
	
	RealTime$1(RealTime realTime)
	{
		this.realTime = realTime;
	}
	
	public static void handleDetectedMatch(RealTime$1 self, Match m)
	{
		self.realTime.listener.matchDetected(m);
	}
	
	@Override
	public void detectedMatch(Match match)
	{
		handleDetectedMatch(this, match);
	}
	
	@Override
	public void packageRemoved(String id)
	{
		realTime.listener.packageRemoved(id);
	}
}
