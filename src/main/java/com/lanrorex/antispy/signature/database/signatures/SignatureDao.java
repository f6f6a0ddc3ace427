package com.lanrorex.antispy.signature.database.signatures;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SignatureDao {
	// an existing row with the same key is replaced
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(Signature... signatures);

	// the row keyed by the package name or by the APK hash, null when neither is present
	@Query("SELECT * FROM Signature WHERE sha256 = :packageName OR sha256 = :sha256 LIMIT 1")
	Signature getSignature(String packageName, String sha256);

	@Query("SELECT * FROM Signature")
	List<Signature> getAllSignatures();

	@Query("DELETE FROM Signature WHERE sha256 = :sha256")
	void delete(String sha256);

	@Query("DELETE FROM Signature WHERE sha256 IN (:sha256)")
	void delete(String[] sha256);

	@Query("DELETE FROM Signature WHERE sha256 IN (:sha256)")
	void delete(List<String> sha256);
}
