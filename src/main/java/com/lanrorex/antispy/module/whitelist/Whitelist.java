/*
 * Keeps the user's whitelisted app and file matches in two maps keyed by match id. After every add
 * or remove, the changed map is written to persistent storage as a whole list. Construction first
 * migrates an older list of package names. It then reads the stored app and file lists, skipping
 * apps that are no longer installed.
 */
package com.lanrorex.antispy.module.whitelist;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrorex.antispy.signature.scan.match.AppMatch;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.TinyDB;
import com.lanrorex.antispy.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class Whitelist
{
	/**
	 * The first key holds the older plain list of package names and is deleted after migration.
	 * The other two hold the lists of wrapped matches.
	 */
	private static final String SAVE_KEY_WHITELISTED_APPS = "whitelisted_apps", SAVE_KEY_FILTERED_APPS_NEW = "whitelisted_apps_v2",
			SAVE_KEY_FILTERED_FILES_NEW = "whitelisted_files_v2";
	private final HashMap<String, WhitelistedMatch> apps = new HashMap<>();
	private final HashMap<String, WhitelistedMatch> files = new HashMap<>();
	private final TinyDB tinyDB;
	
	public Whitelist(Context context)
	{
		
		tinyDB = new TinyDB(context);
		loadWhitelist(context);
	}
	
	/**
	 * Routes by the match's type. A match that is neither an app match nor a file match is dropped
	 * without being stored. The whole bucket is rewritten to storage on each call.
	 */
	private void add(WhitelistedMatch m)
	{
		if (m.getMatch().isAppMatch())
		{
			apps.put(m.getId(), m);
			tinyDB.putListObject(SAVE_KEY_FILTERED_APPS_NEW, apps.values());
		}
		else if (m.getMatch().isFileMatch())
		{
			files.put(m.getId(), m);
			tinyDB.putListObject(SAVE_KEY_FILTERED_FILES_NEW, files.values());
		}
	}
	
	private void loadWhitelist(Context context)
	{
		PackageManager pm = context.getPackageManager();
		ArrayList<String> appListOld = tinyDB.getListString(SAVE_KEY_WHITELISTED_APPS);
		
		// Each old package name that is still installed is wrapped and added, which also writes it
		// under the new key, so the read below picks it up. The old key is then removed, so the
		// migration runs once.
		if (!appListOld.isEmpty())
		{
			for (String s : appListOld)
				if (Utility.isPackageInstalled(s, pm))
					add(new Match(new AppMatch(s)));
			
			tinyDB.removeKey(SAVE_KEY_WHITELISTED_APPS);
		}
		
		ArrayList<Object> appList = tinyDB.getListObject(SAVE_KEY_FILTERED_APPS_NEW, WhitelistedMatch.class);
		
		for (Object o : appList)
		{
			WhitelistedMatch entry = (WhitelistedMatch) o;
			// Uninstalled apps are left out of memory, and they disappear from storage the next
			// time the app list is written.
			if (Utility.isPackageInstalled(entry.getId(), pm)) apps.put(entry.getId(), entry);
		}
		
		ArrayList<Object> fileList = tinyDB.getListObject(SAVE_KEY_FILTERED_FILES_NEW, WhitelistedMatch.class);
		
		for (Object o : fileList)
		{
			WhitelistedMatch entry = (WhitelistedMatch) o;
			// File entries are loaded without any existence check.
			files.put(entry.getId(), entry);
		}
	}
	
	public void add(Match m)
	{
		add(new WhitelistedMatch(m));
	}
	
	public boolean contains(Match m)
	{
		return contains(m.getId());
	}
	
	public boolean contains(String id)
	{
		return apps.containsKey(id) || files.containsKey(id);
	}
	
	public HashMap<String, WhitelistedMatch> getApps()
	{
		return apps;
	}
	
	/**
	 * App ids come first, then file ids. An id present in both maps appears twice.
	 */
	public ArrayList<String> getBoth()
	{
		ArrayList<String> ids = new ArrayList<>(getApps().keySet());
		ids.addAll(getFiles().keySet());
		return ids;
	}
	
	public HashMap<String, WhitelistedMatch> getFiles()
	{
		return files;
	}
	
	public void remove(String id)
	{
		// Apps are checked first, and files only if the id was not an app, so at most one list is
		// rewritten. An unknown id changes nothing.
		if (apps.remove(id) != null) tinyDB.putListObject(SAVE_KEY_FILTERED_APPS_NEW, apps.values());
		else if (files.remove(id) != null)
			tinyDB.putListObject(SAVE_KEY_FILTERED_FILES_NEW, files.values());
	}
}
