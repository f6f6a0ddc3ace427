package com.lanrorex.antispy.signature.database.userapps;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An installed app as last seen on the device: one row per package name. The hashes are those of
 * the APK file and may be null; lastUpdate is the package's lastUpdateTime in milliseconds.
 */
@Entity(tableName = "UserApp")
public class UserApp {
	@PrimaryKey
	@NonNull
	@ColumnInfo(name = "package_name")
	public String packageName;

	@ColumnInfo(name = "package_sha1")
	public String packageSha1;

	@ColumnInfo(name = "package_sha256")
	public String packageSha256;

	@ColumnInfo(name = "last_update")
	public long lastUpdate;

	public UserApp(@NonNull String packageName, long lastUpdate) {
		this.packageName = packageName;
		this.lastUpdate = lastUpdate;
	}
}
