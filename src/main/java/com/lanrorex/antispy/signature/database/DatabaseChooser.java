package com.lanrorex.antispy.signature.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.lanrorex.antispy.signature.database.signatures.SignatureDao;
import com.lanrorex.antispy.signature.database.userapps.UserAppDao;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DatabaseChooser extends RoomDatabase {
	// store installed user apps
	public abstract UserAppDao userAppDao();

	// store signatures (used for malware recognition)
	public abstract SignatureDao signatureDao();

	// run queries on another thread
	private static final int NUMBER_OF_THREADS = 4;
	/**
	 * Four threads run submitted tasks concurrently, so writes from different callers have no
	 * guaranteed order.
	 */
	public static final ExecutorService databaseWriteExecutor =
			Executors.newFixedThreadPool(NUMBER_OF_THREADS);

	// allow only one instance of this database
	private static volatile DatabaseChooser INSTANCE;

	/**
	 * @param context The application context.
	 * @return Create or return the database.
	 */
	public static DatabaseChooser getDatabase(final Context context) {
		// Double-checked locking on a volatile field. The first context passed opens the database,
		// and later contexts are ignored.
		if (INSTANCE == null) {
			synchronized (DatabaseChooser.class) {
				if (INSTANCE == null) {
					INSTANCE = Room.databaseBuilder(context, DatabaseChooser.class, "mobile_anti_spy_db")
							.allowMainThreadQueries()
							.build();
				}
			}
		}
		return INSTANCE;
	}
}
