/*
 * Watches for package changes through a ReceiverWatcher and for finished files in the Download
 * folder through a FileObserver. Each match goes to the RealTimeListener given at construction.
 * start builds both watchers and stop releases them. PackageListener forwards package matches and
 * removals, and DownloadObserver runs Scan.file on each new file.
 */
package com.lanrorex.antispy.module.realtime;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import com.lanrorex.antispy.receiver.ReceiverWatcher;
import com.lanrorex.antispy.signature.scan.Scan;
import com.lanrorex.antispy.signature.scan.match.Match;
import com.lanrorex.antispy.utility.Listener;

import java.io.File;

/**
 * The real-time watch: new and removed apps, scheduled signature updates and new files in the
 * Download folder.
 */
public class RealTime
{
	final Context context;
	final RealTimeListener listener;
	private ReceiverWatcher receiverWatcher;
	private DownloadObserver downloadObserver;
	
	public RealTime(Context context, RealTimeListener listener)
	{
		this.context = context;
		this.listener = listener;
	}
	
	public void start()
	{
		// Earlier watchers are released first, so calling start twice leaves a single
		// registration, not two.
		stop();
		receiverWatcher = new ReceiverWatcher(context);
		receiverWatcher.registerPackageChanges(new PackageListener(this));
		receiverWatcher.registerUpdates(null);
		downloadObserver = new DownloadObserver(this);
		// The field keeps the observer reachable; a FileObserver that is garbage collected stops
		// delivering events.
		downloadObserver.startWatching();
	}
	
	public void stop()
	{
		if (receiverWatcher != null) receiverWatcher.release();
		if (downloadObserver != null) downloadObserver.stopWatching();
		// Cleared so that a second stop does nothing and start can build fresh watchers.
		receiverWatcher = null;
		downloadObserver = null;
	}
	
	/**
	 * Receives the scan of a newly installed app and the removal of one.
	 */
	static final class PackageListener implements Listener.PackageChanged
	{
		private final RealTime realTime;
	
		PackageListener(RealTime realTime)
		{
			this.realTime = realTime;
		}
	
		public static void handleDetectedMatch(PackageListener self, Match m)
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
	
	/**
	 * Scans each file written or moved into the primary storage's Download folder.
	 */
	static final class DownloadObserver extends FileObserver
	{
		private final RealTime realTime;
		private final File folder;
	
		DownloadObserver(RealTime realTime)
		{
			// The folder is Download under the primary external storage directory; event paths are
			// resolved against this same File.
			this(realTime, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS));
		}
	
		private DownloadObserver(RealTime realTime, File folder)
		{
			// Only finished writes and moves into the folder are asked for, so a file still being
			// written raises nothing until it is closed.
			super(folder.getAbsolutePath(), CLOSE_WRITE | MOVED_TO);
			this.realTime = realTime;
			this.folder = folder;
		}
	
		public static void handleDetectedMatch(DownloadObserver self, Match m)
		{
			self.realTime.listener.matchDetected(m);
		}
	
		@Override
		public void onEvent(int event, String path)
		{
			// path is relative to the folder and may be null for events on the folder itself; the
			// mask drops any event bits that were not asked for. For example, CLOSE_WRITE (0x8) &
			// 0x88 is non-zero and starts a scan, while DELETE (0x200) & 0x88 is 0 and returns.
			if (path == null || (event & (CLOSE_WRITE | MOVED_TO)) == 0) return;
			// The scan's results are handed to a RealTimeMatchDispatcher built with this observer.
			Scan.file(realTime.context, new File(folder, path), new RealTimeMatchDispatcher(1, this));
		}
	}
}
