/*
 * Keeps scan results in three buckets: warnings, suspicious and threats. Each bucket has a map of
 * matches by id, a map of display items in insertion order, and an atomic count set to that map's
 * size. The put methods add to one bucket and can only raise the device status. Remove and clear
 * recompute or reset the status. The status follows the bucket contents only when changes go
 * through these methods.
 */
package com.lanrorex.antispy.module.quarantine;

import com.lanrorex.antispy.DeviceStatus;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.adapter.DetailsAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class QuarantineExtension
{
	/**
	 * Starts Safe and is written only through setStatus. It is volatile, so getStatus sees the
	 * latest write made on any thread.
	 */
	private volatile DeviceStatus.Status status = DeviceStatus.Status.Safe;
	
	/**
	 * Each count is set to its bucket's map size after every change, so the size getters read it
	 * without touching the map.
	 */
	protected AtomicInteger warningSize = new AtomicInteger(0);
	protected AtomicInteger suspiciousSize = new AtomicInteger(0);
	protected AtomicInteger threatsSize = new AtomicInteger(0);
	protected final HashMap<String, Match> warnings = new HashMap<>();
	protected final HashMap<String, Match> suspicious = new HashMap<>();
	protected final HashMap<String, Match> threats = new HashMap<>();
	/**
	 * Insertion-ordered, so display items come out in the order matches were put. Re-putting an
	 * existing id replaces the item but keeps its place.
	 */
	protected final LinkedHashMap<String, DetailsAdapter.Items> warningItems = new LinkedHashMap<>();
	protected final LinkedHashMap<String, DetailsAdapter.Items> suspiciousItems = new LinkedHashMap<>();
	protected final LinkedHashMap<String, DetailsAdapter.Items> threatItems = new LinkedHashMap<>();
	
	/**
	 * Rebuilds the status from scratch with force: any threat gives Threat, else any warning gives
	 * Warning, else Safe. Suspicious matches never affect the result.
	 */
	private void determineStatus()
	{
		if (threats.size() > 0)
		{
			setStatus(DeviceStatus.Status.Threat, true);
		}
		else if (warnings.size() > 0)
		{
			setStatus(DeviceStatus.Status.Warning, true);
		}
		else
		{
			setStatus(DeviceStatus.Status.Safe, true);
		}
	}
	
	/**
	 * Empties all three buckets and their counts, then forces Safe, because a non-forced set could
	 * not lower the status.
	 */
	public void clear()
	{
		warnings.clear();
		warningItems.clear();
		warningSize.set(0);
		suspicious.clear();
		suspiciousItems.clear();
		suspiciousSize.set(0);
		threats.clear();
		threatItems.clear();
		threatsSize.set(0);
		
		setStatus(DeviceStatus.Status.Safe, true);
	}
	
	/**
	 * Looks only in the bucket chosen by the match's own type: warning first, then suspicious, and
	 * any other match is checked among threats.
	 */
	public boolean contains(Match match)
	{
		if (match.isWarning()) return warnings.containsKey(match.getId());
		if (match.isSuspicious()) return suspicious.containsKey(match.getId());
		return threats.containsKey(match.getId());
	}
	
	/**
	 * With anyType the id is searched in warnings, then threats, then suspicious, and the first
	 * hit or null is returned. Without it, only the bucket chosen by the match's type is checked,
	 * as in contains.
	 */
	public Match get(Match match, boolean anyType)
	{
		if (anyType)
		{
			Match m = warnings.get(match.getId());
			if (m == null)
			{
				m = threats.get(match.getId());
				if (m == null) return suspicious.get(match.getId());
			}
			return m;
		}
		
		if (match.isWarning()) return warnings.get(match.getId());
		if (match.isSuspicious()) return suspicious.get(match.getId());
		return threats.get(match.getId());
	}
	
	public DeviceStatus.Status getStatus()
	{
		return status;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it bypass the counts, items and
	 * status.
	 */
	public HashMap<String, Match> getSuspicious()
	{
		return suspicious;
	}
	
	public LinkedHashMap<String, DetailsAdapter.Items> getSuspiciousItems()
	{
		return suspiciousItems;
	}
	
	public int getSuspiciousSize()
	{
		return suspiciousSize.get();
	}
	
	public LinkedHashMap<String, DetailsAdapter.Items> getThreatItems()
	{
		return threatItems;
	}
	
	public HashMap<String, Match> getThreats()
	{
		return threats;
	}
	
	public int getThreatsSize()
	{
		return threatsSize.get();
	}
	
	public LinkedHashMap<String, DetailsAdapter.Items> getWarningItems()
	{
		return warningItems;
	}
	
	public int getWarningSize()
	{
		return warningSize.get();
	}
	
	public HashMap<String, Match> getWarnings()
	{
		return warnings;
	}
	
	/**
	 * Unlike warnings and threats, adding a suspicious match leaves the status unchanged.
	 */
	public void putSuspicious(Match match)
	{
		suspicious.put(match.getId(), match);
		suspiciousItems.put(match.getId(), DetailsAdapter.Items.createMatch(match));
		suspiciousSize.set(suspicious.size());
	}
	
	public void putThreat(Match match)
	{
		threats.put(match.getId(), match);
		threatItems.put(match.getId(), DetailsAdapter.Items.createMatch(match));
		// Not forced, so the status becomes Threat only when Threat's risk is above the current
		// one, and it is never lowered here.
		setStatus(DeviceStatus.Status.Threat, false);
		threatsSize.set(threats.size());
	}
	
	public void putWarning(Match match)
	{
		warnings.put(match.getId(), match);
		warningItems.put(match.getId(), DetailsAdapter.Items.createMatch(match));
		setStatus(DeviceStatus.Status.Warning, false);
		warningSize.set(warnings.size());
	}
	
	/**
	 * Removes the id only from the first bucket holding it, checking threats, then warnings, then
	 * suspicious. The status is recomputed only when something was removed. An unknown id returns
	 * null and changes nothing.
	 */
	public Match remove(String id)
	{
		Match found = threats.remove(id);
		if (found == null)
		{
			found = warnings.remove(id);
			if (found == null)
			{
				found = suspicious.remove(id);
				if (found != null)
				{
					suspiciousItems.remove(id);
					suspiciousSize.set(suspicious.size());
				}
			}
			else
			{
				warningItems.remove(id);
				warningSize.set(warnings.size());
			}
		}
		else
		{
			threatItems.remove(id);
			threatsSize.set(threats.size());
		}
		
		if (found != null) determineStatus();
		
		return found;
	}
	
	/**
	 * Without force, the new status is taken only if its risk is strictly higher. For example,
	 * current risk 2, new risk 2 and force false keeps the current status.
	 */
	public void setStatus(DeviceStatus.Status status, boolean force)
	{
		if (force || this.status.risk() < status.risk()) this.status = status;
	}
}
