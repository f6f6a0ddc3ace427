/*
 * Keeps file matches in the three categories of QuarantineExtension. A match whose id is already
 * stored in its category is combined into the stored one, and that stored object is passed on, so
 * the first instance stays and collects later file results.
 */
package com.lanrorex.antispy.module.quarantine;

import android.content.Context;

import com.lanrorex.antispy.signature.scan.match.Match;

public class FileQuarantine extends QuarantineExtension {
	private final Context context;

	public FileQuarantine(Context context) {this.context = context;}

	@Override
	public void putThreat(Match match) {
		Match found = getThreats().get(match.getId());
		if(found != null) {
			found.getFileMatch().combine(match.getFileMatch());
			match = found;
		}
		super.putThreat(match);
	}

	@Override
	public void putSuspicious(Match match) {
		Match found = getSuspicious().get(match.getId());
		if(found != null) {
			found.getFileMatch().combine(match.getFileMatch());
			match = found;
		}
		super.putSuspicious(match);
	}

	@Override
	public void putWarning(Match match) {
		Match found = getWarnings().get(match.getId());
		if(found != null) {
			found.getFileMatch().combine(match.getFileMatch());
			match = found;
		}
		super.putWarning(match);
	}
}
