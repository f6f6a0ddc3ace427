/*
 * Wraps a whitelisted match with the local time it was added, stored as a yyyyMMddHHmmss string,
 * and Gson serializes it under fixed field names. Two entries are equal when their matches share
 * an id.
 */
package com.lanrorex.antispy.module.whitelist;

import com.lanrorex.antispy.signature.scan.match.Match;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WhitelistedMatch
{
	@SerializedName(value = "match")
	private final Match match;
	@SerializedName(value = "addedTime")
	private final String addedTime;
	
	public WhitelistedMatch(Match m)
	{
		match = m;
		addedTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Any object that is not a WhitelistedMatch falls to identity comparison, so it never
		// compares equal.
		if (obj instanceof WhitelistedMatch) return getId().equals(((WhitelistedMatch) obj).getId());
		return super.equals(obj);
	}
	
	public String getAddedTime()
	{
		return addedTime;
	}
	
	public String getId()
	{
		return match.getId();
	}
	
	public Match getMatch()
	{
		return match;
	}
}
