/*
 * Single check telling whether a given match is whitelisted.
 */
package com.lanrorex.antispy.module.quarantine;

import com.lanrorex.antispy.signature.scan.match.Match;

public interface QuarantineListener
{
	boolean isWhitelisted(Match m);
}
