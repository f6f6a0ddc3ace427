package com.lanrorex.antispy.signature.database;

import android.content.Context;
import android.database.Cursor;

import b.r.i;
import b.r.l;
import b.r.r.d_2;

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
	private volatile SignatureDao _signatureDao;

	private volatile UserAppDao _userAppDao;

	/**
	 * Must not run on the main thread. Both tables are emptied in one transaction; the checkpoint
	 * and VACUUM come after it ends, because SQLite rejects VACUUM inside a transaction.
	 */
	@Override
	public void clearAllTables() {
		super.assertNotMainThread();
		final b.t.a.b_2 _db = super.getOpenHelper().T();
		try {
			super.beginTransaction();
			_db.t("DELETE FROM `UserApp`");
			_db.t("DELETE FROM `Signature`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			_db.X("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.d0()) {
				_db.t("VACUUM");
			}
		}
	}

	@Override
	public i createInvalidationTracker() {
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// Only UserApp and Signature are tracked; there are no shadow tables or views.
		return new i(this, _shadowTablesMap, _viewTables, "UserApp", "Signature");
	}

	@Override
	public b.t.a.c_2 createOpenHelper(b.r.c_2 _configuration) {
		final l _openCallback = new l(_configuration, new l.a_2(1) {
			@Override
			public void createAllTables(b.t.a.b_2 _db) {
				// package_name and sha256 are primary keys, so there is one UserApp row per
				// package and one Signature row per hash. Only the hash columns may be null.
				_db.t("CREATE TABLE IF NOT EXISTS `UserApp` (`package_name` TEXT NOT NULL, `package_sha1` TEXT, `package_sha256` TEXT, `last_update` INTEGER NOT NULL, PRIMARY KEY(`package_name`))");
				_db.t("CREATE TABLE IF NOT EXISTS `Signature` (`sha256` TEXT NOT NULL, `malware` TEXT, PRIMARY KEY(`sha256`))");
				_db.t("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				// Keep this value identical to the first hash string passed to the callback
				// constructor below.
				_db.t("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3bab3f814a60a3ad027add97b23be8c')");
			}

			@Override
			public void dropAllTables(b.t.a.b_2 _db) {
				_db.t("DROP TABLE IF EXISTS `UserApp`");
				_db.t("DROP TABLE IF EXISTS `Signature`");
				// Each callback is only touched with getClass(), so a null entry throws
				// NullPointerException and nothing else runs.
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).getClass();
					}
				}
			}

			@Override
			public void onCreate(b.t.a.b_2 _db) {
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).getClass();
					}
				}
			}

			@Override
			public void onOpen(b.t.a.b_2 _db) {
				// The handle is stored before the invalidation tracker is initialised on it.
				mDatabase = _db;
				internalInitInvalidationTracker(_db);
				if (mCallbacks != null) {
					for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
						mCallbacks.get(_i).getClass();
					}
				}
			}

			@Override
			public void onPreMigrate(b.t.a.b_2 _db) {
				final ArrayList<String> _tableNames = new ArrayList<String>();
				// Trigger names are collected and the cursor closed before any DROP runs. Only
				// triggers prefixed room_fts_content_sync_ are removed.
				final Cursor _cursor = _db.X("SELECT name FROM sqlite_master WHERE type = 'trigger'");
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
						_db.t("DROP TRIGGER IF EXISTS " + _tableName);
					}
				}
			}

			@Override
			public l.b_2 onValidateSchema(b.t.a.b_2 _db) {
				// These flags mirror the NOT NULL and PRIMARY KEY clauses of the CREATE TABLE
				// statements above, so change both together. UserApp is checked first, and the
				// first mismatch returns false with the expected and found layouts.
				final HashMap<String, d_2.a_2> _columnsUserApp = new HashMap<String, d_2.a_2>(4);
				_columnsUserApp.put("package_name", new d_2.a_2("package_name", "TEXT", true, 1, null, 1));
				_columnsUserApp.put("package_sha1", new d_2.a_2("package_sha1", "TEXT", false, 0, null, 1));
				_columnsUserApp.put("package_sha256", new d_2.a_2("package_sha256", "TEXT", false, 0, null, 1));
				_columnsUserApp.put("last_update", new d_2.a_2("last_update", "INTEGER", true, 0, null, 1));
				final HashSet<d_2.b_2> _foreignKeysUserApp = new HashSet<d_2.b_2>(0);
				final HashSet<d_2.d_3> _indicesUserApp = new HashSet<d_2.d_3>(0);
				final d_2 _infoUserApp = new d_2("UserApp", _columnsUserApp, _foreignKeysUserApp, _indicesUserApp);
				final d_2 _existingUserApp = d_2.a(_db, "UserApp");
				if (!_infoUserApp.equals(_existingUserApp)) {
					return new l.b_2(false, "UserApp(com.lanrorex.antispy.signature.database.userapps.UserApp).\n"
							+ " Expected:\n" + _infoUserApp + "\n"
							+ " Found:\n" + _existingUserApp);
				}
				final HashMap<String, d_2.a_2> _columnsSignature = new HashMap<String, d_2.a_2>(2);
				_columnsSignature.put("sha256", new d_2.a_2("sha256", "TEXT", true, 1, null, 1));
				_columnsSignature.put("malware", new d_2.a_2("malware", "TEXT", false, 0, null, 1));
				final HashSet<d_2.b_2> _foreignKeysSignature = new HashSet<d_2.b_2>(0);
				final HashSet<d_2.d_3> _indicesSignature = new HashSet<d_2.d_3>(0);
				final d_2 _infoSignature = new d_2("Signature", _columnsSignature, _foreignKeysSignature, _indicesSignature);
				final d_2 _existingSignature = d_2.a(_db, "Signature");
				if (!_infoSignature.equals(_existingSignature)) {
					return new l.b_2(false, "Signature(com.lanrorex.antispy.signature.database.signatures.Signature).\n"
							+ " Expected:\n" + _infoSignature + "\n"
							+ " Found:\n" + _existingSignature);
				}
				return new l.b_2(true, null);
			}

			@Override
			public void onPostMigrate(b.t.a.b_2 _db) {
			}
		}, "b3bab3f814a60a3ad027add97b23be8c", "0da5acff2e097997834cd9fc67562768");
		final Context _context = _configuration.b;
		final String _name = _configuration.c;
		// A missing context fails here with IllegalArgumentException.
		if (_context == null) {
			throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
		}
		final b.t.a.g.c_2 _factory = (b.t.a.g.c_2) _configuration.a;
		return new b.t.a.g.b_2(_context, _name, _openCallback, false);
	}

	@Override
	public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
		_typeConvertersMap.put(UserAppDao.class, UserAppDao_Impl.getRequiredConverters());
		_typeConvertersMap.put(SignatureDao.class, SignatureDao_Impl.getRequiredConverters());
		return _typeConvertersMap;
	}

	@Override
	public SignatureDao signatureDao() {
		// Created lazily under this instance's lock. The volatile field lets other threads see the
		// finished object.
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
