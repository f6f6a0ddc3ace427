/*
 * Backs the database with two tables, UserApp and Signature. It creates them on first open, checks
 * on later opens that their columns match the expected layout, wipes both on request, and lazily
 * builds one DAO per table. Opening goes through createOpenHelper, whose delegate Room calls to
 * create, open, migrate and validate. onOpen stores the database and starts change tracking on
 * both tables.
 */
package com.lanrorex.antispy.signature.database;

import android.content.Context;
import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanrorex.antispy.signature.database.signatures.SignatureDao;
import com.lanrorex.antispy.signature.database.signatures.SignatureDao_Impl;
import com.lanrorex.antispy.signature.database.userapps.UserAppDao;
import com.lanrorex.antispy.signature.database.userapps.UserAppDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DatabaseChooser_Impl extends DatabaseChooser {
	/**
	 * Built on the first call to signatureDao(); volatile so the double-checked lock there
	 * publishes a fully built DAO to other threads.
	 */
	private volatile SignatureDao _signatureDao;

	private volatile UserAppDao _userAppDao;

	@Override
	public void clearAllTables() {
		// Throws on the main thread unless main-thread queries were allowed, which
		// DatabaseChooser's builder does.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// Both deletes share one transaction; endTransaction commits only because
			// setTransactionSuccessful ran first, otherwise it rolls both back.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `UserApp`");
			_db.execSQL("DELETE FROM `Signature`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// A full WAL checkpoint flushes the deletes into the main file before VACUUM reclaims
			// the freed space; VACUUM cannot run inside a transaction, so it is skipped while an
			// outer transaction is still open.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public InvalidationTracker createInvalidationTracker() {
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// Naming both tables lets observers of UserApp or Signature be notified when rows change;
		// there are no shadow tables or views, so those maps are empty.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UserApp", "Signature");
	}

	@Override
	public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _configuration) {
		// Delegate(1) fixes the schema version at 1; the two strings after the delegate are
		// identity hashes compared with room_master_table to detect a changed schema.
		final RoomOpenHelper _openCallback = new RoomOpenHelper(_configuration, new RoomOpenHelper.Delegate(1) {
			@Override
			public void createAllTables(SupportSQLiteDatabase _db) {
				// package_name is the primary key, so there is one row per package; last_update is
				// NOT NULL while both hash columns may be null.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `UserApp` (`package_name` TEXT NOT NULL, `package_sha1` TEXT, `package_sha256` TEXT, `last_update` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS `Signature` (`sha256` TEXT NOT NULL, `malware` TEXT, PRIMARY KEY(`sha256`))");
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// Records the identity hash so later opens can confirm the stored schema matches
				// this one.
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3bab3f814a60a3ad027add97b23be8c')");
			}

			@Override
			public void dropAllTables(SupportSQLiteDatabase _db) {
				_db.execSQL("DROP TABLE IF EXISTS `UserApp`");
				_db.execSQL("DROP TABLE IF EXISTS `Signature`");
				// mCallbacks holds callbacks added on the builder and is null when none were
				// added.
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).onDestructiveMigration(_db);
					}
				}
			}

			@Override
			public void onCreate(SupportSQLiteDatabase _db) {
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).onCreate(_db);
					}
				}
			}

			@Override
			public void onOpen(SupportSQLiteDatabase _db) {
				// Stores the opened database and sets up change tracking on it before any
				// registered onOpen callback runs.
				mDatabase = _db;
				internalInitInvalidationTracker(_db);
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).onOpen(_db);
					}
				}
			}

			@Override
			public void onPreMigrate(SupportSQLiteDatabase _db) {
				final ArrayList<String> _tableNames = new ArrayList<String>();
				// Trigger names are collected first and dropped only after the cursor is closed;
				// only names starting with room_fts_content_sync_ are dropped.
				final Cursor _cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
				try {
					while (_cursor.moveToNext()) {
						final String _name = _cursor.getString(0);
						_tableNames.add(_name);
					}
				} finally {
					_cursor.close();
				}
				for (String _tableName : _tableNames) {
					if (_tableName.startsWith("room_fts_content_sync_")) {
						_db.execSQL("DROP TRIGGER IF EXISTS " + _tableName);
					}
				}
			}

			@Override
			public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsUserApp = new HashMap<String, TableInfo.Column>(4);
				// Column arguments are name, type, not-null flag, primary-key position (1 for the
				// key, 0 otherwise), default value and a source flag.
				_columnsUserApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, 1));
				_columnsUserApp.put("package_sha1", new TableInfo.Column("package_sha1", "TEXT", false, 0, null, 1));
				_columnsUserApp.put("package_sha256", new TableInfo.Column("package_sha256", "TEXT", false, 0, null, 1));
				_columnsUserApp.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysUserApp = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesUserApp = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoUserApp = new TableInfo("UserApp", _columnsUserApp, _foreignKeysUserApp, _indicesUserApp);
				final TableInfo _existingUserApp = TableInfo.read(_db, "UserApp");
				// A mismatch returns false with the expected and found layouts, and Room then
				// refuses to open rather than use a differently shaped table.
				if (!_infoUserApp.equals(_existingUserApp)) {
					return new RoomOpenHelper.ValidationResult(false, "UserApp(com.lanrorex.antispy.signature.database.userapps.UserApp).\n"
							+ " Expected:\n" + _infoUserApp + "\n"
							+ " Found:\n" + _existingUserApp);
				}
				final HashMap<String, TableInfo.Column> _columnsSignature = new HashMap<String, TableInfo.Column>(2);
				_columnsSignature.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 1, null, 1));
				_columnsSignature.put("malware", new TableInfo.Column("malware", "TEXT", false, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysSignature = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesSignature = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoSignature = new TableInfo("Signature", _columnsSignature, _foreignKeysSignature, _indicesSignature);
				final TableInfo _existingSignature = TableInfo.read(_db, "Signature");
				if (!_infoSignature.equals(_existingSignature)) {
					return new RoomOpenHelper.ValidationResult(false, "Signature(com.lanrorex.antispy.signature.database.signatures.Signature).\n"
							+ " Expected:\n" + _infoSignature + "\n"
							+ " Found:\n" + _existingSignature);
				}
				// Reached only when both UserApp and Signature match.
				return new RoomOpenHelper.ValidationResult(true, null);
			}

			@Override
			public void onPostMigrate(SupportSQLiteDatabase _db) {
			}
		}, "b3bab3f814a60a3ad027add97b23be8c", "0da5acff2e097997834cd9fc67562768");
		final Context _context = _configuration.context;
		final String _name = _configuration.name;
		// The context is required because the factory builds the SQLite helper from it and the
		// configured database name.
		if (_context == null) {
			throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
		}
		return _configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).build());
	}

	@Override
	public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		// Maps each DAO interface to the type converters its implementation needs.
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
		_typeConvertersMap.put(UserAppDao.class, UserAppDao_Impl.getRequiredConverters());
		_typeConvertersMap.put(SignatureDao.class, SignatureDao_Impl.getRequiredConverters());
		return _typeConvertersMap;
	}

	@Override
	public SignatureDao signatureDao() {
		// The unlocked read serves the common case; the second check under the lock stops two
		// threads from each building a SignatureDao_Impl.
		if (_signatureDao != null) {
			return _signatureDao;
		} else {
			synchronized (this) {
				if (_signatureDao == null) {
					_signatureDao = new SignatureDao_Impl(this);
				}
				return _signatureDao;
			}
		}
	}

	@Override
	public UserAppDao userAppDao() {
		// Same double-checked locking as signatureDao, for the UserApp DAO.
		if (_userAppDao != null) {
			return _userAppDao;
		} else {
			synchronized (this) {
				if (_userAppDao == null) {
					_userAppDao = new UserAppDao_Impl(this);
				}
				return _userAppDao;
			}
		}
	}
}
