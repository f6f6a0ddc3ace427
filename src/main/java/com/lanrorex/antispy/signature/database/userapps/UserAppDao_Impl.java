/*
 * Runs UserAppDao on a Room database that keeps one row per package name. Inserts use INSERT OR
 * REPLACE and updates use UPDATE OR ABORT keyed by package name. Both bind the four table columns
 * through __bindColumns, and the update adds the key as a fifth argument. Deletes reuse a
 * SharedSQLiteStatement that is acquired and released around each call. Reads build a
 * RoomSQLiteQuery on each call and share two helpers, one for whole rows and one for single string
 * columns; both close the cursor and release the statement, and every write runs in its own
 * transaction.
 */
package com.lanrorex.antispy.signature.database.userapps;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserAppDao_Impl implements UserAppDao {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<UserApp> __insertionAdapterOfUserApp;

	// handleMultiple runs this adapter's statement once for each entity passed to update.
	private final EntityDeletionOrUpdateAdapter<UserApp> __updateAdapterOfUserApp;

	// Kept for the object's life so the delete statement can be reused across calls instead of
	// being compiled each time.
	private final SharedSQLiteStatement __preparedStmtOfDelete;

	public UserAppDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfUserApp = new EntityInsertionAdapter<UserApp>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `UserApp` (`package_name`,`package_sha1`,`package_sha256`,`last_update`) VALUES (?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, UserApp value) {
				__bindColumns(stmt, value);
			}
		};
		this.__updateAdapterOfUserApp = new EntityDeletionOrUpdateAdapter<UserApp>(__db) {
			@Override
			public String createQuery() {
				// package_name is both set and matched: binding the same name at slots 1 and 5
				// leaves the key unchanged, and an entity whose name has no row updates nothing.
				// OR ABORT makes a constraint conflict throw and undo that statement.
				return "UPDATE OR ABORT `UserApp` SET `package_name` = ?,`package_sha1` = ?,`package_sha256` = ?,`last_update` = ? WHERE `package_name` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, UserApp value) {
				// Slots 1 to 4 come from the shared binder; slot 5 is the WHERE key, taken from
				// the same packageName.
				__bindColumns(stmt, value);
				if (value.packageName == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.packageName);
				}
			}
		};
		this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM UserApp WHERE package_name = ?";
				return _query;
			}
		};
	}

	@Override
	public void insert(final UserApp... userApps) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfUserApp.insert(userApps);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final UserApp... userApps) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// All entities are updated in one transaction, so a throw on any of them also rolls
			// back the ones before it.
			__updateAdapterOfUserApp.handleMultiple(userApps);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(final String packageName) {
		__db.assertNotSuspendingTransaction();
		// acquire hands out the shared statement. It is released in finally after the transaction
		// ends, so it stays reusable even when the delete throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
		int _argIndex = 1;
		if (packageName == null) {
			_stmt.bindNull(_argIndex);
		} else {
			_stmt.bindString(_argIndex, packageName);
		}
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDelete.release(_stmt);
		}
	}

	@Override
	public UserApp getUserApp(final String name) {
		final String _sql = "SELECT * FROM UserApp WHERE package_name = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		if (name == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, name);
		}
		final List<UserApp> _result = __queryUserApps(_statement);
		// package_name is the primary key, so at most one row comes back; none gives null.
		return _result.isEmpty() ? null : _result.get(0);
	}

	@Override
	public List<String> getAllPackageNames() {
		final String _sql = "SELECT package_name FROM UserApp";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		return __queryStringList(_statement);
	}

	@Override
	public List<String> getAllPackageSha256() {
		final String _sql = "SELECT package_sha256 FROM UserApp";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		// Apps stored without a SHA-256 show up as null entries in this list.
		return __queryStringList(_statement);
	}

	@Override
	public List<UserApp> getAllUserApp() {
		final String _sql = "SELECT * FROM UserApp";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		return __queryUserApps(_statement);
	}

	@Override
	public List<String> getAllMissingPackageNames(final long lastSync) {
		// Strictly later: with lastSync 1000, an app whose last_update is 1000 is left out and one
		// at 1001 is returned.
		final String _sql = "SELECT package_name FROM UserApp WHERE last_update > ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, lastSync);
		return __queryStringList(_statement);
	}

	@Override
	public List<String> getAllMissingPackageSha256(final long lastSync) {
		final String _sql = "SELECT package_sha256 FROM UserApp WHERE last_update > ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, lastSync);
		return __queryStringList(_statement);
	}

	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	/**
	 * Runs a single-column query and returns its values in row order (SQL NULL stays null).
	 * Releases the statement.
	 */
	private List<String> __queryStringList(final RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// These selects return a single column, so it is read by position 0 rather than by
			// name.
			final List<String> _result = new ArrayList<String>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final String _item;
				if (_cursor.isNull(0)) {
					_item = null;
				} else {
					_item = _cursor.getString(0);
				}
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Runs a UserApp query and returns its rows in order. Releases the statement.
	 */
	private List<UserApp> __queryUserApps(final RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Indices are resolved by name once, outside the row loop; a missing column throws
			// here before any row is read.
			final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
			final int _cursorIndexOfPackageSha1 = CursorUtil.getColumnIndexOrThrow(_cursor, "package_sha1");
			final int _cursorIndexOfPackageSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "package_sha256");
			final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
			final List<UserApp> _result = new ArrayList<UserApp>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final UserApp _item = __entityCursorConverter(_cursor, _cursorIndexOfPackageName, _cursorIndexOfPackageSha1,
						_cursorIndexOfPackageSha256, _cursorIndexOfLastUpdate);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Binds the four columns in table order: all of the insert, the first four of the update.
	 */
	private static void __bindColumns(SupportSQLiteStatement stmt, UserApp value) {
		// The order must match the column list of both the INSERT and the UPDATE SET clause:
		// package_name, package_sha1, package_sha256, last_update.
		if (value.packageName == null) {
			stmt.bindNull(1);
		} else {
			stmt.bindString(1, value.packageName);
		}
		if (value.packageSha1 == null) {
			stmt.bindNull(2);
		} else {
			stmt.bindString(2, value.packageSha1);
		}
		if (value.packageSha256 == null) {
			stmt.bindNull(3);
		} else {
			stmt.bindString(3, value.packageSha256);
		}
		// lastUpdate is a primitive long, so it is always bound and never NULL.
		stmt.bindLong(4, value.lastUpdate);
	}

	private UserApp __entityCursorConverter(final Cursor _cursor, final int _cursorIndexOfPackageName,
			final int _cursorIndexOfPackageSha1, final int _cursorIndexOfPackageSha256, final int _cursorIndexOfLastUpdate) {
		final UserApp _entity;
		final String _tmpPackageName;
		if (_cursor.isNull(_cursorIndexOfPackageName)) {
			_tmpPackageName = null;
		} else {
			_tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
		}
		final long _tmpLastUpdate;
		_tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
		// The constructor takes only the key and the time; the two hashes are set afterwards from
		// their columns and stay null when the column is NULL.
		_entity = new UserApp(_tmpPackageName, _tmpLastUpdate);
		if (_cursor.isNull(_cursorIndexOfPackageSha1)) {
			_entity.packageSha1 = null;
		} else {
			_entity.packageSha1 = _cursor.getString(_cursorIndexOfPackageSha1);
		}
		if (_cursor.isNull(_cursorIndexOfPackageSha256)) {
			_entity.packageSha256 = null;
		} else {
			_entity.packageSha256 = _cursor.getString(_cursorIndexOfPackageSha256);
		}
		return _entity;
	}
}
