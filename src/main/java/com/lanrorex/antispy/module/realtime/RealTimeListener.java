/*
 * Callbacks for a newly detected match and a removed package id.
 */
package com.lanrorex.antispy.module.realtime;

import com.lanrorex.antispy.signature.scan.match.Match;

public interface RealTimeListener
{
	void matchDetected(Match m);
	
	void packageRemoved(String id);
}
