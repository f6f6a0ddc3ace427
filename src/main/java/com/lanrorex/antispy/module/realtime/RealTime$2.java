package com.lanrorex.antispy.module.realtime;

import android.os.Environment;
import android.os.FileObserver;

import com.lanrorex.antispy.signature.scan.Scan;
import com.lanrorex.antispy.signature.scan.match.Match;

import java.io.File;

/**
 * Scans each file written or moved into the primary storage's Download folder.
 */
public final class RealTime$2 extends FileObserver
{
	private final RealTime realTime;
	private final File folder;
	
	RealTime$2(RealTime realTime)
	{
		this(realTime, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS));
	}
	
	private RealTime$2(RealTime realTime, File folder)
	{
		super(folder.getAbsolutePath(), CLOSE_WRITE | MOVED_TO);
		this.realTime = realTime;
		this.folder = folder;
	}
	
	public static void handleDetectedMatch(RealTime$2 self, Match m)
	{
		self.realTime.listener.matchDetected(m);
	}
	
	@Override
	public void onEvent(int event, String path)
	{
		if (path == null || (event & (CLOSE_WRITE | MOVED_TO)) == 0) return;
		Scan.file(realTime.context, new File(folder, path), new RealTimeMatchDispatcher(1, this));
	}
}
