package com.lanrorex.antispy.signature.database.userapps;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface UserAppDao {
	// an existing row with the same package name is replaced
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	void insert(UserApp... userApps);

	// rows are matched by package name; apps not in the table are left out
	@Update
	void update(UserApp... userApps);

	// null when the package is not in the table
	@Query("SELECT * FROM UserApp WHERE package_name = :name")
	UserApp getUserApp(String name);

	@Query("SELECT package_name FROM UserApp")
	List<String> getAllPackageNames();

	@Query("SELECT package_sha256 FROM UserApp")
	List<String> getAllPackageSha256();

	@Query("SELECT * FROM UserApp")
	List<UserApp> getAllUserApp();

	// apps updated after lastSync (strictly later)
	@Query("SELECT package_name FROM UserApp WHERE last_update > :lastSync")
	List<String> getAllMissingPackageNames(long lastSync);

	@Query("SELECT package_sha256 FROM UserApp WHERE last_update > :lastSync")
	List<String> getAllMissingPackageSha256(long lastSync);

	@Query("DELETE FROM UserApp WHERE package_name = :packageName")
	void delete(String packageName);
}
