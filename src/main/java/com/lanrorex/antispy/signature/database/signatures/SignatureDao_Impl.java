/*
 * Runs SignatureDao on a Room database. Inserts go through an EntityInsertionAdapter whose INSERT
 * OR REPLACE overwrites any row that has the same key. Every delete overload funnels into the List
 * version, which writes one IN placeholder per key. Both reads share __querySignatures, which maps
 * each cursor row to a Signature through __entityCursorConverter. Each write first asserts it is
 * not inside a suspending transaction, then runs in its own transaction, so a failure part way
 * leaves the table unchanged.
 */
package com.lanrorex.antispy.signature.database.signatures;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SignatureDao_Impl implements SignatureDao {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<Signature> __insertionAdapterOfSignature;

	// The adapter is built once and reused. It binds sha256 to the first placeholder and malware
	// to the second, using NULL for a null field.
	public SignatureDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfSignature = new EntityInsertionAdapter<Signature>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `Signature` (`sha256`,`malware`) VALUES (?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Signature value) {
				if (value.sha256 == null) {
					stmt.bindNull(1);
				} else {
					stmt.bindString(1, value.sha256);
				}
				if (value.malware == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.malware);
				}
			}
		};
	}

	@Override
	public void insert(final Signature... signatures) {
		__db.assertNotSuspendingTransaction();
		// All rows of one call commit together; if any insert throws, endTransaction runs without
		// setTransactionSuccessful and rolls every row back.
		__db.beginTransaction();
		try {
			__insertionAdapterOfSignature.insert(signatures);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(final String sha256) {
		// Wraps the key in a one-element list so all three overloads share the same statement
		// builder.
		delete(Collections.singletonList(sha256));
	}

	@Override
	public void delete(final String[] sha256) {
		delete(Arrays.asList(sha256));
	}

	@Override
	public void delete(final List<String> sha256) {
		__db.assertNotSuspendingTransaction();
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("DELETE FROM Signature WHERE sha256 IN (");
		final int _inputSize = sha256.size();
		// One placeholder per key: three keys give DELETE FROM Signature WHERE sha256 IN (?,?,?),
		// bound at indices 1 to 3 in list order.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		// Compiled on every call because the statement text depends on how many keys there are.
		final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
		int _argIndex = 1;
		for (String _item : sha256) {
			// A null key binds NULL, which equals no row under SQL comparison, so it deletes
			// nothing.
			if (_item == null) {
				_stmt.bindNull(_argIndex);
			} else {
				_stmt.bindString(_argIndex, _item);
			}
			_argIndex++;
		}
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public Signature getSignature(final String packageName, final String sha256) {
		final String _sql = "SELECT * FROM Signature WHERE sha256 = ? OR sha256 = ? LIMIT 1";
		// Two bind slots, filled in order: the package name at 1 and the hash at 2.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		// A null argument binds NULL and matches no row, so getSignature(name, null) looks up by
		// the package name alone.
		if (packageName == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, packageName);
		}
		_argIndex = 2;
		if (sha256 == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, sha256);
		}
		final List<Signature> _result = __querySignatures(_statement);
		// The query has no ORDER BY, so if the two keys match different rows it does not fix which
		// one is returned; no match gives null.
		return _result.isEmpty() ? null : _result.get(0);
	}

	@Override
	public List<Signature> getAllSignatures() {
		final String _sql = "SELECT * FROM Signature";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		return __querySignatures(_statement);
	}

	// No type converters are needed, because both columns are plain strings.
	public static List<Class<?>> getRequiredConverters() {
		return Collections.emptyList();
	}

	/**
	 * Runs a Signature query and returns its rows in order. Releases the statement.
	 */
	private List<Signature> __querySignatures(final RoomSQLiteQuery _statement) {
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
			// throws if the result lacks the column.
			final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
			final int _cursorIndexOfMalware = CursorUtil.getColumnIndexOrThrow(_cursor, "malware");
			final List<Signature> _result = new ArrayList<Signature>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final Signature _item = __entityCursorConverter(_cursor, _cursorIndexOfSha256, _cursorIndexOfMalware);
				_result.add(_item);
			}
			return _result;
		} finally {
			// Closing the cursor and releasing the statement in finally hands the query back to
			// RoomSQLiteQuery's pool even when reading fails, so the statement must not be used
			// afterwards.
			_cursor.close();
			_statement.release();
		}
	}

	private Signature __entityCursorConverter(final Cursor _cursor, final int _cursorIndexOfSha256,
			final int _cursorIndexOfMalware) {
		final Signature _entity;
		final String _tmpSha256;
		if (_cursor.isNull(_cursorIndexOfSha256)) {
			_tmpSha256 = null;
		} else {
			_tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
		}
		final String _tmpMalware;
		if (_cursor.isNull(_cursorIndexOfMalware)) {
			_tmpMalware = null;
		} else {
			_tmpMalware = _cursor.getString(_cursorIndexOfMalware);
		}
		_entity = new Signature(_tmpSha256, _tmpMalware);
		return _entity;
	}
}
