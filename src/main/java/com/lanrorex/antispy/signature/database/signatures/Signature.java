package com.lanrorex.antispy.signature.database.signatures;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A known malware entry. The key is what the signature server keys its answer by: a SHA-256, an
 * MD5 or a package name, despite the column name. malware is the name of the detection.
 */
@Entity(tableName = "Signature")
public class Signature {
	@PrimaryKey
	@NonNull
	@ColumnInfo(name = "sha256")
	public String sha256;

	@ColumnInfo(name = "malware")
	public String malware;

	public Signature(@NonNull String sha256, String malware) {
		this.sha256 = sha256;
		this.malware = malware;
	}
}
