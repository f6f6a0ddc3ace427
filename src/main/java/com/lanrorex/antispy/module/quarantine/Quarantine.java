/*
 * Stores scan matches, routing app matches to an AppQuarantine and every other match to a
 * FileQuarantine, and sorts each into threats, suspicious or warnings. The constructor starts a
 * background load from TinyDB that migrates older app-only lists to the newer per-category keys
 * and drops apps no longer installed; fullyLoaded turns true only once the UI callback runs. put
 * skips whitelisted matches and matches already stored with the same fingerprint, then rewrites
 * the changed category in storage; the query methods merge both sides according to a Type.
 */
package com.lanrorex.antispy.module.quarantine;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrorex.antispy.DeviceStatus;
import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.TinyDB;
import com.lanrorex.antispy.utility.Utility;
import com.lanrorex.antispy.utility.adapter.DetailsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

public class Quarantine {
	/**
	 * The three newer keys each hold one category's Match list; the two older keys hold AppMatch
	 * lists that the load reads once and then deletes.
	 */
	private static final String SAVE_KEY_FOUND_THREATS_NEW = "found_matches_threats";
	private static final String SAVE_KEY_FOUND_SUSPICIOUS_NEW = "found_matches_suspicious";
	private static final String SAVE_KEY_FOUND_WARNINGS_NEW = "found_matches_warnings";
	private static final String SAVE_KEY_FOUND_THREATS = "found_threats";
	private static final String SAVE_KEY_FOUND_WARNINGS = "found_warnings";
	private final Context context;
	private final AppQuarantine appQuarantine;
	private final FileQuarantine fileQuarantine;
	private final TinyDB tinyDB;
	private final QuarantineListener listener;
	/**
	 * Set on the first load and never reset in this class, so each instance runs the load task
	 * once; loadedQuarantine stays false until that task's UI callback.
	 */
	private boolean loadingQuarantine = false;
	private boolean loadedQuarantine = false;

	public Quarantine(Context context, QuarantineListener listener) {
		this.context = context;
		appQuarantine = new AppQuarantine(context);
		fileQuarantine = new FileQuarantine(context);
		tinyDB = new TinyDB(context);
		this.listener = listener;
		loadQuarantine(context);
	}

	private void loadQuarantine(Context context) {
		if(!loadingQuarantine) {
			loadingQuarantine = true;
			loadedQuarantine = false;
			// A one-thread pool for this task type makes load tasks of that type run one after
			// another.
			Needle.onBackgroundThread().withTaskType("load-quarantine")
					.withThreadPoolSize(1)
					.execute(new UiRelatedTask<Void>() {
						@Override
						public Void doWork() {
							PackageManager pm = context.getPackageManager();
							ArrayList<Object> list = tinyDB.getListObject(SAVE_KEY_FOUND_THREATS, AppMatch.class);
							// Legacy threats and warnings are read into one list; put decides each
							// category again from the match's own flags, and apps no longer
							// installed are dropped.
							list.addAll(tinyDB.getListObject(SAVE_KEY_FOUND_WARNINGS, AppMatch.class));
							if(!list.isEmpty()) {
								for(Object object : list)
									if(object instanceof AppMatch) {
										AppMatch match = (AppMatch) object;
										if(!Utility.isPackageInstalled(match.getPkgName(), pm))
											continue;
										// Each migrated match is saved at once under its new
										// category key.
										put(new Match(match), true);
									}
								// All three new lists are written before the old keys are removed,
								// so later loads find the migrated matches only under the new
								// keys.
								saveMatches();
								// Cleanup storage
								tinyDB.removeKey(SAVE_KEY_FOUND_THREATS);
								tinyDB.removeKey(SAVE_KEY_FOUND_WARNINGS);
							}
							list = tinyDB.getListObject(SAVE_KEY_FOUND_THREATS_NEW, Match.class);
							list.addAll(tinyDB.getListObject(SAVE_KEY_FOUND_SUSPICIOUS_NEW, Match.class));
							list.addAll(tinyDB.getListObject(SAVE_KEY_FOUND_WARNINGS_NEW, Match.class));
							for(Object object : list) {
								if(object instanceof Match) {
									Match match = (Match) object;
									// File matches are always restored; app matches only while
									// their package is installed.
									if(match.isAppMatch() && !Utility.isPackageInstalled(match.getAppMatch().getPkgName(), pm))
										continue;
									// Matches read from storage are not written back, since the
									// stored lists already hold them.
									put(match, false);
								}
							}
							return null;
						}

						@Override
						public void thenDoUiRelatedWork(Void result) {
							loadedQuarantine = true;
						}
					});
		}
	}

	private boolean put(Match match, boolean saveMatches) {
		// Anything that is not an app match goes to the file quarantine.
		return put(match, saveMatches, match.isAppMatch() ? getAppQuarantine() : getFileQuarantine());
	}

	private boolean put(Match match, boolean saveMatches, QuarantineExtension quarantine) {
		if(listener.isWhitelisted(match))
			return false;
		// A match already stored with an equal fingerprint is left alone and put returns false; a
		// new id or a changed fingerprint stores the match and returns true.
		Match old = get(match, true);
		if(old == null || old.fingerprint() != match.fingerprint()) {
			// Malware wins over suspicious, so a match flagged both lands only in threats.
			if(match.isMalware())
				quarantine.putThreat(match);
			else if(match.isSuspicious())
				quarantine.putSuspicious(match);
			else
				quarantine.putWarning(match);
			// Only the list for this match's category is rewritten, not all three.
			if(saveMatches)
				saveMatches(match);
			return true;
		}
		return false;
	}

	/**
	 * A null type clears nothing, but all three lists are still rewritten.
	 */
	public void clear(Type type) {
		if(type == Type.Both) {
			getAppQuarantine().clear();
			getFileQuarantine().clear();
		} else if(type == Type.Apps)
			getAppQuarantine().clear();
		else if(type == Type.Files)
			getFileQuarantine().clear();
		saveMatches();
	}

	public boolean contains(Match match) {
		if(match.isAppMatch())
			return getAppQuarantine().contains(match);
		else if(match.isFileMatch())
			return getFileQuarantine().contains(match);
		// A match that is neither an app nor a file match is never reported as contained.
		return false;
	}

	public boolean fullyLoaded() {
		return loadedQuarantine;
	}

	public Match get(Match match, boolean realPath) {
		if(match.isAppMatch())
			return getAppQuarantine().get(match, realPath);
		else if(match.isFileMatch())
			return getFileQuarantine().get(match, realPath);
		return null;
	}

	public Map<String, Match> getAll() {
		return getAll(Type.Both);
	}

	/**
	 * Later putAll calls win on equal keys, so a key present in several categories keeps its
	 * warnings entry over suspicious, and suspicious over threats.
	 */
	public Map<String, Match> getAll(Type type) {
		HashMap<String, Match> map = new HashMap<>();
		map.putAll(getThreats(type));
		map.putAll(getSuspicious(type));
		map.putAll(getWarnings(type));
		return map;
	}

	public int getAllSize() {
		return getAllSize(Type.Both);
	}

	public int getAllSize(Type type) {
		return getWarningsSize(type) + getSuspiciousSize(type) + getThreatsSize(type);
	}

	public AppQuarantine getAppQuarantine() {
		return appQuarantine;
	}

	public FileQuarantine getFileQuarantine() {
		return fileQuarantine;
	}

	public ArrayList<DetailsAdapter.Items> getItems() {
		return getItems(Type.Both);
	}

	/**
	 * For Both, threats and suspicious items of apps then files come before all warnings, apps
	 * first; a single type lists threats, suspicious, then warnings.
	 */
	public ArrayList<DetailsAdapter.Items> getItems(Type type) {
		QuarantineExtension quarantine;
		if(type == Type.Both) {
			AppQuarantine apps = getAppQuarantine();
			FileQuarantine files = getFileQuarantine();
			ArrayList<DetailsAdapter.Items> items = new ArrayList<>();
			items.addAll(apps.getThreatItems().values());
			items.addAll(apps.getSuspiciousItems().values());
			items.addAll(files.getThreatItems().values());
			items.addAll(files.getSuspiciousItems().values());
			items.addAll(apps.getWarningItems().values());
			items.addAll(files.getWarningItems().values());
			return items;
		} else if(type == Type.Apps)
			quarantine = getAppQuarantine();
		else quarantine = getFileQuarantine();
		ArrayList<DetailsAdapter.Items> items = new ArrayList<>();
		items.addAll(quarantine.getThreatItems().values());
		items.addAll(quarantine.getSuspiciousItems().values());
		items.addAll(quarantine.getWarningItems().values());
		return items;
	}

	public DeviceStatus.Status getStatus() {
		return getStatus(Type.Both);
	}

	public DeviceStatus.Status getStatus(Type type) {
		if(type == Type.Apps)
			return appQuarantine.getStatus();
		else if(type == Type.Files)
			return fileQuarantine.getStatus();
		// With equal risk the file status is returned; for example app risk 2 and file risk 2
		// yield the file status.
		DeviceStatus.Status appStatus = appQuarantine.getStatus();
		DeviceStatus.Status fileStatus = fileQuarantine.getStatus();
		if(appStatus.risk() > fileStatus.risk()) return appStatus;
		else return fileStatus;
	}

	public Map<String, Match> getSuspicious() {
		return getSuspicious(Type.Both);
	}

	/**
	 * File entries are added after app entries, so on an equal key the file match wins.
	 */
	public Map<String, Match> getSuspicious(Type type) {
		HashMap<String, Match> map = new HashMap<>();
		if(type == Type.Both || type == Type.Apps)
			map.putAll(appQuarantine.getSuspicious());
		if(type == Type.Both || type == Type.Files)
			map.putAll(fileQuarantine.getSuspicious());
		return map;
	}

	public int getSuspiciousSize() {
		return getSuspiciousSize(Type.Both);
	}

	public int getSuspiciousSize(Type type) {
		int suspicious = 0;
		if(type == Type.Both || type == Type.Apps)
			suspicious += appQuarantine.getSuspiciousSize();
		if(type == Type.Both || type == Type.Files)
			suspicious += fileQuarantine.getSuspiciousSize();
		return suspicious;
	}

	public Map<String, Match> getThreats() {
		return getThreats(Type.Both);
	}

	public Map<String, Match> getThreats(Type type) {
		HashMap<String, Match> map = new HashMap<>();
		if(type == Type.Both || type == Type.Apps)
			map.putAll(appQuarantine.getThreats());
		if(type == Type.Both || type == Type.Files)
			map.putAll(fileQuarantine.getThreats());
		return map;
	}

	public int getThreatsSize() {
		return getThreatsSize(Type.Both);
	}

	public int getThreatsSize(Type type) {
		int threats = 0;
		if(type == Type.Both || type == Type.Apps)
			threats += appQuarantine.getThreatsSize();
		if(type == Type.Both || type == Type.Files)
			threats += fileQuarantine.getThreatsSize();
		return threats;
	}

	public Map<String, Match> getWarnings() {
		return getWarnings(Type.Both);
	}

	public Map<String, Match> getWarnings(Type type) {
		HashMap<String, Match> map = new HashMap<>();
		if(type == Type.Both || type == Type.Apps)
			map.putAll(appQuarantine.getWarnings());
		if(type == Type.Both || type == Type.Files)
			map.putAll(fileQuarantine.getWarnings());
		return map;
	}

	public int getWarningsSize() {
		return getWarningsSize(Type.Both);
	}

	public int getWarningsSize(Type type) {
		int warnings = 0;
		if(type == Type.Both || type == Type.Apps)
			warnings += appQuarantine.getWarningSize();
		if(type == Type.Both || type == Type.Files)
			warnings += fileQuarantine.getWarningSize();
		return warnings;
	}

	public boolean put(Match match) {
		return put(match, true);
	}

	public Match remove(String key) {
		return remove(key, true);
	}

	public Match remove(String key, boolean saveMatches) {
		// The app quarantine is tried first; a key found there leaves any file entry with the same
		// key untouched.
		Match match = getAppQuarantine().remove(key);
		if(match == null)
			match = getFileQuarantine().remove(key);
		// When no match was removed, saveMatches gets null and writes nothing.
		if(saveMatches)
			saveMatches(match);
		return match;
	}

	public void saveMatches() {
		tinyDB.putListObject(SAVE_KEY_FOUND_THREATS_NEW, getThreats().values());
		tinyDB.putListObject(SAVE_KEY_FOUND_SUSPICIOUS_NEW, getSuspicious().values());
		tinyDB.putListObject(SAVE_KEY_FOUND_WARNINGS_NEW, getWarnings().values());
	}

	public void saveMatches(Match match) {
		// The match's category picks which list to rewrite, and the list is taken from the current
		// state, so after a removal it no longer contains that match.
		if(match != null) {
			if(match.isMalware())
				tinyDB.putListObject(SAVE_KEY_FOUND_THREATS_NEW, getThreats().values());
			else if(match.isSuspicious())
				tinyDB.putListObject(SAVE_KEY_FOUND_SUSPICIOUS_NEW, getSuspicious().values());
			else if(match.isWarning())
				tinyDB.putListObject(SAVE_KEY_FOUND_WARNINGS_NEW, getWarnings().values());
		}
	}

	public enum Type {
		Apps, Files, Both
	}
}
