/*
 * Keeps two SQLite tables of call-unit settings, InternalUnit and ExternalUnit, keyed by a voip ID
 * text column, and maps their rows to and from VPInternalUnitDB and VPExternalUnitDB objects.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * below the one passed to the constructor. Each data method opens the database itself, runs one
 * insert, delete or query, and closes it before returning, so no connection or cursor is held
 * between calls. The read methods rebuild objects by column position, so the column order in the
 * CREATE statements and in the migrations must stay the same.
 */
package eu.evmenia.videophoneV4.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One helper instance serves both tables; the callers need no other setup than the constructor.
 */
public class VPDatabaseHandler extends SQLiteOpenHelper {
	
	private final static String	DATABASE_NAME = "EvmeniaVideophoneDB";
	/**
	 * Each schema step has its own constant so onUpgrade can compare the stored version against
	 * every step; only the highest is handed to the superclass as the current version.
	 */
	private final static int	DATABASE_VERSION1 = 1;
	private final static int	DATABASE_VERSION2 = 2;	// RemoteUrl
	private final static int	DATABASE_VERSION3 = 3;	// ArchiveWait
	private final static int	DATABASE_VERSION4 = 4;	// Overlay
	
	
	/**
	 * Passing DATABASE_VERSION4 means a device whose stored version is 1, 2 or 3 gets onUpgrade on
	 * the next open, and a new device gets onCreate.
	 */
	public VPDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION4);
    }
	
	
	/**
	 * A fresh database receives the full current schema at once, with all version 2 to 4 columns
	 * already in place, so no migration step runs for it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
    	createInternalUnitTable(db);
    	createExternalUnitTable(db);
    }
	
	
	/**
	 * The checks are separate ifs, not else-ifs, so migrations cascade: with oldVersion 1 all
	 * three steps run, with oldVersion 3 only the step to version 4 runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps must run in ascending order because ALTER TABLE appends each new column at the
		// end, and the read methods depend on that final position.
		if (oldVersion < DATABASE_VERSION2) {
			upgradeDBfromVersion1toVersion2(db);
		}
		if (oldVersion < DATABASE_VERSION3) {
			upgradeDBfromVersion2toVersion3(db);
		}
		if (oldVersion < DATABASE_VERSION4) {
			upgradeDBfromVersion3toVersion4(db);
		}
	}
	
	
	/**
	 * IF NOT EXISTS lets this run against a database that already has the table without failing;
	 * iu_quickDial sits at index 4, which the readers compare with "1".
	 */
	public void createInternalUnitTable(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS InternalUnit(" +
				  "iu_voipID TEXT NOT NULL PRIMARY KEY, " +
				  "iu_imageFile TEXT, " +
				  "iu_displayName TEXT, " +
				  "iu_ringtone TEXT, " +
				  "iu_quickDial BOOLEAN" +
				  ");";
		
        db.execSQL(CREATE_TABLE);
	}
	
	
	/**
	 * The index comments record the positions that getAllExternalUnits and getExternalUnitByVoipID
	 * read; a new column must go at the end here and be added by a migration in the same order.
	 */
	public void createExternalUnitTable(SQLiteDatabase db) {
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ExternalUnit(" +
				  "eu_voipID TEXT NOT NULL PRIMARY KEY, " +		//0
				  "eu_unitType INTEGER, " +						//1
				  "eu_displayName TEXT, " +						//2
				  "eu_ringtone TEXT, " +						//3
				  "eu_quickDial BOOLEAN, " +					//4
				  "eu_dtmfAccept TEXT, " +						//5
				  "eu_dtmfHangup TEXT, " +						//6
				  "eu_dtmfDooropener TEXT, " +					//7
				  "eu_dtmfAuxiliary TEXT, " +					//8
				  "eu_camera1Type TEXT, " +						//9
				  "eu_camera1Url TEXT, " +						//10
				  "eu_camera1Username TEXT, " +					//11
				  "eu_camera1Password TEXT, " +					//12
				  "eu_camera2Type TEXT, " +						//13
				  "eu_camera2Url TEXT, " +						//14
				  "eu_camera2Username TEXT, " +					//15
				  "eu_camera2Password TEXT, " +					//16
				  "eu_camera1RemoteUrl TEXT, " +				//17
				  "eu_camera2RemoteUrl TEXT, " +				//18
				  "eu_camera1ArchiveWait INTEGER DEFAULT 0, " +	//19
				  "eu_camera2ArchiveWait INTEGER DEFAULT 0, " +	//20
				  "eu_camera1Overlay INTEGER DEFAULT 1, " +		//21
				  "eu_camera2Overlay INTEGER DEFAULT 1" +		//22
				  ");";
		
        db.execSQL(CREATE_TABLE);
	}
	
	
	/**
	 * Adds indexes 17 and 18 to an existing version 1 table; existing rows get NULL for both.
	 */
	private void upgradeDBfromVersion1toVersion2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera1RemoteUrl TEXT;");
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera2RemoteUrl TEXT;");
	}
	
	
	/**
	 * The DEFAULT 0 fills the new columns for rows that existed before the upgrade, so getInt on
	 * indexes 19 and 20 reads 0 rather than NULL.
	 */
	private void upgradeDBfromVersion2toVersion3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera1ArchiveWait INTEGER DEFAULT 0;");
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera2ArchiveWait INTEGER DEFAULT 0;");
	}
	
	
	/**
	 * Rows already stored get 1 in both overlay columns, matching what a freshly created table
	 * uses as default.
	 */
	private void upgradeDBfromVersion3toVersion4(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera1Overlay INTEGER DEFAULT 1;");
		db.execSQL("ALTER TABLE ExternalUnit ADD COLUMN eu_camera2Overlay INTEGER DEFAULT 1;");
	}
	

	/**
	 * Builds a row from separate values; any null argument is left out of the ContentValues so the
	 * column keeps its table default, usually NULL.
	 */
	public void addInternalUnit(String voipID, String imageFile, String displayName, String ringtone, boolean quickDial) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// ContentValues stores a boolean as 1 or 0, which is why the readers test the string for
		// "1"; this column is always written, so it is never NULL for rows added here.
		values.put("iu_quickDial", quickDial);
		// eu and iu voip ID columns are NOT NULL primary keys, so with a null voipID the insert
		// fails and no row is added.
		if (voipID != null) {
			values.put("iu_voipID", voipID);
        }
        if (imageFile != null) {
        	values.put("iu_imageFile", imageFile);
        }
        if (displayName != null) {
        	values.put("iu_displayName", displayName);
        }
        if (ringtone != null) {
        	values.put("iu_ringtone", ringtone);
        }
        
        // SQLiteDatabase.insert reports a constraint failure, such as a voip ID already present,
        // by returning -1 instead of throwing; the value is dropped, so the existing row stays as
        // it was.
        db.insert("InternalUnit", null, values);
        db.close();
	}
	
	
	/**
	 * Same mapping as the other addInternalUnit, with the values taken from the object's getters.
	 */
	public void addInternalUnit(VPInternalUnitDB internalUnit) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("iu_quickDial", internalUnit.isQuickDial());
        if (internalUnit.getVoipID() != null) {
			values.put("iu_voipID", internalUnit.getVoipID());
        }
        if (internalUnit.getImageFile() != null) {
        	values.put("iu_imageFile", internalUnit.getImageFile());
        }
        if (internalUnit.getDisplayName() != null) {
        	values.put("iu_displayName", internalUnit.getDisplayName());
        }
        if (internalUnit.getRingtone() != null) {
        	values.put("iu_ringtone", internalUnit.getRingtone());
        }
        
        db.insert("InternalUnit", null, values);
        db.close();
	}
	
	
	/**
	 * The ID goes in as a bound argument, so its text is compared literally; no match deletes
	 * nothing.
	 */
	public void deleteInternalUnit(String aVoipID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("InternalUnit", "iu_voipID = ?", new String[] {aVoipID});
        db.close();
    }
	
	
	/**
	 * A null where clause removes every row, but the table and its schema remain.
	 */
	public void deleteAllInternalUnits() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("InternalUnit", null, null);
        db.close();
    }
	
	
	/**
	 * Returns null, not an empty array, when the table has no rows, so callers must check for
	 * null; rows come sorted by voip ID.
	 */
	public VPInternalUnitDB[] getAllInternalUnits() {
		VPInternalUnitDB[] iu = null;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM InternalUnit ORDER BY iu_voipID";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// The array is sized from getCount before walking the cursor, so i ends equal to the row
		// count, for example 3 rows fill indexes 0 to 2.
		if (cursor.getCount() != 0) {
			iu = new VPInternalUnitDB[cursor.getCount()];
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					VPInternalUnitDB rowentry = new VPInternalUnitDB(
							cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4).equals("1")
							);
					iu[i] = rowentry;
					i++;
				} while (cursor.moveToNext());
	        }
		}
		cursor.close();
		db.close();
		return iu;
	}
	
	
	/**
	 * A null or empty voipID returns null without opening the database; the primary key means the
	 * query finds at most one row.
	 */
	public VPInternalUnitDB getInternalUnitByVoipID(String voipID) {
		VPInternalUnitDB iu = null;
		if ((voipID != null) && (voipID.length() != 0)) {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM InternalUnit WHERE iu_voipID = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {voipID});
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				iu = new VPInternalUnitDB(
							cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4).equals("1")
						);
			}
			cursor.close();
			db.close();
		}
		return iu;
	}
		
	
	/**
	 * Uses the same query as getInternalUnitByVoipID but only tests whether a row came back; a
	 * null or empty ID gives false.
	 */
	public boolean existsInternalUnitWithVoipID(String voipID) {
		boolean exists = false;
		if ((voipID != null) && (voipID.length() != 0)) {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM InternalUnit WHERE iu_voipID = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {voipID});
			if (cursor.getCount() != 0) {
				exists = true;
			}
			cursor.close();
			db.close();
		}
		return exists;
	}
	
	
	/**
	 * The column names are only returned when the table has at least one row; an empty table
	 * yields null even though its columns exist.
	 */
	public String[] getInternalUnitsColumns() {
		String[] columns = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("InternalUnit", null, null, null, null, null, null);
		if (cursor.getCount() != 0) {
			columns = cursor.getColumnNames();
		}
		cursor.close();
		db.close();
		return columns;
	}
	
	
	/**
	 * unitType arrives as text, but the column has INTEGER affinity, so SQLite stores numeric text
	 * such as "2" as the integer 2, which getInt later reads back.
	 */
	public void addExternalUnit(String voipID, String unitType, String displayName, String ringtone, boolean quickDial) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("eu_quickDial", quickDial);
		if (voipID != null) {
			values.put("eu_voipID", voipID);
        }
		if (unitType != null) {
			values.put("eu_unitType", unitType);
        }
        if (displayName != null) {
        	values.put("eu_displayName", displayName);
        }
        if (ringtone != null) {
        	values.put("eu_ringtone", ringtone);
        }
        
        db.insert("ExternalUnit", null, values);
        db.close();
	}
	
	
	/**
	 * unitType, quickDial and the four integer camera settings are always written; all text fields
	 * are written only when not null, leaving NULL otherwise.
	 */
	public void addExternalUnit(VPExternalUnitDB externalUnit) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("eu_unitType", externalUnit.getUnitType());
		values.put("eu_quickDial", externalUnit.isQuickDial());
        if (externalUnit.getVoipID() != null) {
			values.put("eu_voipID", externalUnit.getVoipID());
        }
        if (externalUnit.getDisplayName() != null) {
        	values.put("eu_displayName", externalUnit.getDisplayName());
        }
        if (externalUnit.getRingtone() != null) {
        	values.put("eu_ringtone", externalUnit.getRingtone());
        }
        if (externalUnit.getDtmfAccept() != null) {
        	values.put("eu_dtmfAccept", externalUnit.getDtmfAccept());
        }
        if (externalUnit.getDtmfHangup() != null) {
        	values.put("eu_dtmfHangup", externalUnit.getDtmfHangup());
        }
        if (externalUnit.getDtmfDooropener() != null) {
        	values.put("eu_dtmfDooropener", externalUnit.getDtmfDooropener());
        }
        if (externalUnit.getDtmfAuxiliary() != null) {
        	values.put("eu_dtmfAuxiliary", externalUnit.getDtmfAuxiliary());
        }
        if (externalUnit.getCamera1Type() != null) {
        	values.put("eu_camera1Type", externalUnit.getCamera1Type());
        }
        if (externalUnit.getCamera1Url() != null) {
        	values.put("eu_camera1Url", externalUnit.getCamera1Url());
        }
        if (externalUnit.getCamera1Username() != null) {
        	values.put("eu_camera1Username", externalUnit.getCamera1Username());
        }
        if (externalUnit.getCamera1Password() != null) {
        	values.put("eu_camera1Password", externalUnit.getCamera1Password());
        }
        if (externalUnit.getCamera2Type() != null) {
        	values.put("eu_camera2Type", externalUnit.getCamera2Type());
        }
        if (externalUnit.getCamera2Url() != null) {
        	values.put("eu_camera2Url", externalUnit.getCamera2Url());
        }
        if (externalUnit.getCamera2Username() != null) {
        	values.put("eu_camera2Username", externalUnit.getCamera2Username());
        }
        if (externalUnit.getCamera2Password() != null) {
        	values.put("eu_camera2Password", externalUnit.getCamera2Password());
        }
        if (externalUnit.getCamera1RemoteUrl() != null) {
        	values.put("eu_camera1RemoteUrl", externalUnit.getCamera1RemoteUrl());
        }
        if (externalUnit.getCamera2RemoteUrl() != null) {
        	values.put("eu_camera2RemoteUrl", externalUnit.getCamera2RemoteUrl());
        }
        // These four are put even on objects built by the shorter insert path, so the table
        // defaults of 0 and 1 apply only to rows added by the five-argument addExternalUnit or by
        // a migration.
        values.put("eu_camera1ArchiveWait", Integer.valueOf(externalUnit.getCamera1ArchiveWait()));
        values.put("eu_camera2ArchiveWait", Integer.valueOf(externalUnit.getCamera2ArchiveWait()));
        values.put("eu_camera1Overlay", Integer.valueOf(externalUnit.getCamera1Overlay()));
        values.put("eu_camera2Overlay", Integer.valueOf(externalUnit.getCamera2Overlay()));
        
        // As with the internal table, a duplicate or null voip ID makes insert return -1 and the
        // row is not stored.
        db.insert("ExternalUnit", null, values);
        db.close();
	}
	
	
	/**
	 * Deletes the one row with this primary key, if any; other tables are not touched.
	 */
	public void deleteExternalUnit(String aVoipID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("ExternalUnit", "eu_voipID = ?", new String[] {aVoipID});
        db.close();
    }
	
	
	/**
	 * Empties ExternalUnit only; InternalUnit is cleared separately by deleteAllInternalUnits.
	 */
	public void deleteAllExternalUnits() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("ExternalUnit", null, null);
        db.close();
    }
	
	
	/**
	 * Like getAllInternalUnits, gives null for an empty table and otherwise one object per row in
	 * voip ID order.
	 */
	public VPExternalUnitDB[] getAllExternalUnits() {
		VPExternalUnitDB[] eu = null;
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM ExternalUnit ORDER BY eu_voipID";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.getCount() != 0) {
			eu = new VPExternalUnitDB[cursor.getCount()];
			int i = 0;
			if (cursor.moveToFirst()) {
				do {
					// Indexes 0 to 22 follow the order in createExternalUnitTable; indexes 1 and
					// 19 to 22 are read as ints, and 4 is turned into a boolean by comparing with
					// "1".
					VPExternalUnitDB rowentry = new VPExternalUnitDB(
							cursor.getString(0),
							cursor.getInt(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4).equals("1"),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getString(10),
							cursor.getString(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getString(14),
							cursor.getString(15),
							cursor.getString(16),
							cursor.getString(17),
							cursor.getString(18),
							cursor.getInt(19),
							cursor.getInt(20),
							cursor.getInt(21),
							cursor.getInt(22)
							);
					
					eu[i] = rowentry;
					i++;
				} while (cursor.moveToNext());
	        }
		}
		cursor.close();
		db.close();
		return eu;
	}
	
	
	/**
	 * Builds the object with the same 23-column mapping as getAllExternalUnits; a null or empty
	 * ID, or no matching row, gives null.
	 */
	public VPExternalUnitDB getExternalUnitByVoipID(String voipID) {
		VPExternalUnitDB eu = null;
		if ((voipID != null) && (voipID.length() != 0)) {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM ExternalUnit WHERE eu_voipID = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {voipID});
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				eu = new VPExternalUnitDB(
							cursor.getString(0),
							cursor.getInt(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4).equals("1"),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getString(10),
							cursor.getString(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getString(14),
							cursor.getString(15),
							cursor.getString(16),
							cursor.getString(17),
							cursor.getString(18),
							cursor.getInt(19),
							cursor.getInt(20),
							cursor.getInt(21),
							cursor.getInt(22)
						);
			}
			cursor.close();
			db.close();
		}
		return eu;
	}
	
	
	/**
	 * Returns true only when a row with exactly this voip ID exists; null or empty input gives
	 * false without a query.
	 */
	public boolean existsExternalUnitWithVoipID(String voipID) {
		boolean exists = false;
		if ((voipID != null) && (voipID.length() != 0)) {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM ExternalUnit WHERE eu_voipID = ?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] {voipID});
			if (cursor.getCount() != 0) {
				exists = true;
			}
			cursor.close();
			db.close();
		}
		return exists;
	}
	
	
	/**
	 * Like getInternalUnitsColumns, returns null when ExternalUnit is empty, and otherwise the 23
	 * names from the current schema.
	 */
	public String[] getExternalUnitsColumns() {
		String[] columns = null;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query("ExternalUnit", null, null, null, null, null, null);
		if (cursor.getCount() != 0) {
			columns = cursor.getColumnNames();
		}
		cursor.close();
		db.close();
		return columns;
	}
}
