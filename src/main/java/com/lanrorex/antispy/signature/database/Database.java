package com.lanrorex.antispy.signature.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanrorex.antispy.signature.database.signatures.Signature;
import com.lanrorex.antispy.signature.database.signatures.SignatureDao;
import com.lanrorex.antispy.signature.database.userapps.UserApp;
import com.lanrorex.antispy.signature.database.userapps.UserAppDao;
import com.lanrorex.antispy.signature.server.Server;
import com.lanrorex.antispy.utility.TinyDB;
import com.lanrorex.antispy.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Database {
	public static final String KEY_SIGNATURE_VERSION = "signature_version", KEY_SIGNATURE_LAST_CHECK = "signature_last_check", DEFAULT_VERSION =
			"cb-0";
	private UserAppDao userAppDao;
	private SignatureDao signatureDao;

	/**
	 * userAppDao must be assigned before updateUserAppDatabase, because the background task reads
	 * it.
	 */
	public Database(Context context) {
		DatabaseChooser db = DatabaseChooser.getDatabase(context);
		this.userAppDao = db.userAppDao();
		updateUserAppDatabase(context);
		this.signatureDao = db.signatureDao();
	}

	/**
	 * Example: 120 items with size 50 give ceil(2.4) = 3 chunks of 50, 50 and 20. Input no longer
	 * than chunkSize is returned wrapped as the same array, and empty input gives one empty chunk.
	 */
	private String[][] chunkArray(String[] array, int chunkSize) {
		// if the array can be contained in a chunk, do nothing
		if (array.length <= chunkSize) {
			return new String[][]{array};
		}

		int total = (int) Math.ceil(array.length / (double) (chunkSize));
		String[][] chunks = new String[total][];
		int start, length;
		for (int i = 0; i < total; i++) {
			start = i * chunkSize;

			length = Math.min(array.length - start, chunkSize);
			String[] temp = new String[length];

			System.arraycopy(array, start, temp, 0, length);
			chunks[i] = temp;
		}
		return chunks;
	}

	public static String getVersion(Context context) {
		// Returns "cb-0" when no version has been stored yet.
		return new TinyDB(context).getString(Database.KEY_SIGNATURE_VERSION, Database.DEFAULT_VERSION);
	}

	/**
	 * Runs on the shared write executor. It hashes an APK only for a new package or a newer
	 * lastUpdateTime, and a failure on one package skips only that package.
	 */
	private void updateUserAppDatabase(final Context context) {
		DatabaseChooser.databaseWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				PackageManager pm = context.getPackageManager();

				// get all installed packages
				final int flags = PackageManager.GET_META_DATA;
				List<ApplicationInfo> packages = Utility.getInstalledPackages(context, flags);

				// schedule a single insert
				final List<UserApp> toInsert = new ArrayList<>();
				final List<UserApp> toUpdate = new ArrayList<>();

				// iterate through user apps and check their signatures
				for (ApplicationInfo applicationInfo : packages) {
					try {
						// attempt to fetch the package name from the database, creating a new entry otherwise
						final UserApp currentDatabaseEntry = getUserApp(applicationInfo.packageName);
						final UserApp currentApp = new UserApp(applicationInfo.packageName, pm.getPackageInfo(applicationInfo.packageName, 0).lastUpdateTime);

						// update the package in the database if the last update time has changed
						if (currentDatabaseEntry == null || currentDatabaseEntry.lastUpdate < currentApp.lastUpdate) {
							// get the file
							File file = new File(applicationInfo.publicSourceDir);

							// we do not need to keep track of sha1
							currentApp.packageSha1 = "";

							// calculate and set sha256 to the current app
							currentApp.packageSha256 = Utility.calculateSHA("SHA-256", file);

							// check if the app is requested to be added or updated
							if (currentDatabaseEntry == null) {
								toInsert.add(currentApp);
							} else {
								toUpdate.add(currentApp);
							}
						}
					} catch (Exception e) {
						// ignore
					}
				}

				// insert the table
				if (!toInsert.isEmpty()) {
					userAppDao.insert(toInsert.toArray(new UserApp[0]));
				}

				// update entries in the table
				if (!toUpdate.isEmpty()) {
					userAppDao.update(toUpdate.toArray(new UserApp[0]));
				}

				// update the signature database
				Server.loadEntries(context, false, true, true, true, null);
			}
		});
	}

	public void addSignature(Signature signature) {
		signatureDao.insert(signature);
	}

	public void addUserApp(UserApp userApp) {
		// Writes only when the stored sha256 differs. A newer lastUpdate with the same hash leaves
		// the row as it is. Runs on the caller's thread.
		UserApp existingUserApp = userAppDao.getUserApp(userApp.packageName);
		if (existingUserApp == null) {
			userAppDao.insert(userApp);
		} else if (!existingUserApp.packageSha256.equals(userApp.packageSha256)) {
			userAppDao.update(userApp);
		}
	}

	/**
	 * Check if a user app has an associated signature in the database.
	 *
	 * @param userApp The user app to check.
	 */
	public Signature containsSignatureFor(UserApp userApp) {
		return signatureDao.getSignature(userApp.packageName, userApp.packageSha256);
	}

	public List<String> getAllPackageNames() {
		return userAppDao.getAllPackageNames();
	}

	public List<String> getAllPackageSha() {
		return userAppDao.getAllPackageSha256();
	}

	public List<UserApp> getAllUserApp() {
		return userAppDao.getAllUserApp();
	}

	public List<String> getMissingPackageNames(long lastSync) {
		return userAppDao.getAllMissingPackageNames(lastSync);
	}

	public List<String> getMissingPackageSha(long lastSync) {
		return userAppDao.getAllMissingPackageSha256(lastSync);
	}

	public List<Signature> getSignatures() {
		return signatureDao.getAllSignatures();
	}

	public UserApp getUserApp(String packageName) {
		return userAppDao.getUserApp(packageName);
	}

	public void removeSignature(String sha256) {
		signatureDao.delete(sha256);
	}

	/**
	 * Remove a list of signatures from the database.
	 *
	 * @param sha256 The list of signatures to delete.
	 */
	public void removeSignatures(List<String> sha256) {
		// A null list deletes nothing.
		if (sha256 == null) return;

		// split the array into chunks of 50 items
		if (sha256.size() > 50) {
			// Lists over 50 are deleted in batches. For example, 130 hashes become three deletes
			// of 50, 50 and 30.
			String[][] chunks = chunkArray(sha256.toArray(new String[0]), 50);

			// delete
			for (String[] sha256List : chunks) {
				signatureDao.delete(sha256List);
			}
		} else {
			signatureDao.delete(sha256);
		}
	}

	/**
	 * Remove an app from the UserApp list in the database.
	 *
	 * @param packageName The app to remove.
	 */
	public void removeUserApp(final String packageName) {
		// Asynchronous: this returns before the row is deleted.
		DatabaseChooser.databaseWriteExecutor.execute(new Runnable() {
			@Override
			public void run() {
				userAppDao.delete(packageName);
			}
		});
	}
}
