/*
 * Keeps app matches in the three categories of QuarantineExtension. A new match whose id is
 * already stored in its category takes over the old match's nested files before replacing it. The
 * two setting ids skip that path and also fill a separate ordered map of setting items, which
 * getWarningItems lists first and which clear and remove keep in step.
 */
package com.lanrorex.antispy.module.quarantine;

import android.content.Context;

import com.lanrorex.antispy.DeviceStatus;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.adapter.DetailsAdapter;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class AppQuarantine extends QuarantineExtension {
	public final static String PKG_NEVER_SCANNED = "com.lanrorex.antispy.never_scanned";
	public final static String PKG_CLOUD_OUTDATED = "com.lanrorex.antispy.cloud_outdated";
	public final static String[] settingPackages = {PKG_NEVER_SCANNED, PKG_CLOUD_OUTDATED};
	private final LinkedHashMap<String, DetailsAdapter.Items> warningSettingsItems = new LinkedHashMap<>();
	private Context context;

	public AppQuarantine(Context context) {this.context = context;}

	@Override
	public void clear() {
		warningSettingsItems.clear();
		super.clear();
	}

	@Override
	public LinkedHashMap<String, DetailsAdapter.Items> getWarningItems() {
		// Seeding the copy with setting items puts them first; with settings {never_scanned} and
		// parent items {a, b}, the order is never_scanned, a, b.
		LinkedHashMap<String, DetailsAdapter.Items> warningItems = new LinkedHashMap<>(warningSettingsItems);
		warningItems.putAll(super.getWarningItems());
		return warningItems;
	}

	@Override
	public void putSuspicious(Match match) {
		Match old = getSuspicious().get(match.getId());
		if(old != null)
			match.getAppMatch().addNestedFiles(old.getAppMatch().getNestedFiles());
		super.putSuspicious(match);
	}

	@Override
	public void putThreat(Match match) {
		Match old = getThreats().get(match.getId());
		if(old != null)
			match.getAppMatch().addNestedFiles(old.getAppMatch().getNestedFiles());
		super.putThreat(match);
	}

	@Override
	public void putWarning(Match match) {
		// Setting warnings go straight into the inherited warnings map, with status and
		// warningSize updated here instead of through the parent putWarning.
		if(Arrays.asList(settingPackages).contains(match.getId())) {
			warnings.put(match.getId(), match);
			warningSettingsItems.put(match.getId(), DetailsAdapter.Items.createSetting(match));
			setStatus(DeviceStatus.Status.Warning, false);
			warningSize.set(warnings.size());
			return;
		}
		Match old = getWarnings().get(match.getId());
		if(old != null)
			match.getAppMatch().addNestedFiles(old.getAppMatch().getNestedFiles());
		super.putWarning(match);
	}

	@Override
	public Match remove(String key) {
		warningSettingsItems.remove(key);
		return super.remove(key);
	}
}
