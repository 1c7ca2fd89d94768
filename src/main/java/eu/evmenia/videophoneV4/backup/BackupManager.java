package eu.evmenia.videophoneV4.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.VPMainActivity;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;

public class BackupManager extends Object {
	public static final char CELL_SEPARATOR = ';';

	// Names and paths of backup files
	public static final String PATH_INTERNAL_UNITS = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/VP_backup_internal.csv";
	public static final String PATH_EXTERNAL_UNITS = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/VP_backup_external.csv";
	public static final String PATH_PREFERENCES = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/VP_backup_settings.csv";
	
	public static final String[] EXTERNAL_UNITS_BACKUP_HEADER = {"eu_voipID","eu_unitType","eu_displayName",
		"eu_ringtone","eu_quickDial","eu_dtmfAccept","eu_dtmfHangup","eu_dtmfDooropener","eu_dtmfAuxiliary",
		"eu_camera1Type","eu_camera1Url","eu_camera1RemoteUrl","eu_camera1Username","eu_camera1Password",
		"eu_camera2Type","eu_camera2Url","eu_camera2RemoteUrl","eu_camera2Username","eu_camera2Password",
		"eu_personalRingtone","eu_Config","eu_camera1ArchiveWait","eu_camera2ArchiveWait","eu_camera1Overlay",
		"eu_camera2Overlay"};
	
	public BackupManager() {}
	
	/**
	 * Method to check if external storage is writeable
	 * @return true if writable, false otherwise
	 */
	public boolean externalStorageIsWritable(){
		boolean writable = false;
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	writable = true;
	    	return writable;
	    }
	    return writable;
	}
	
	/**
	 * Method to check if external storage is readable
	 * @return true if readable, false otherwise
	 */
	public boolean externalStorageIsReadable(){
		boolean readable = false;
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can at least read the media
	        readable = true;
	        return readable;
	    }
		return readable;
	}
	
	/**
	 * Checks if a Backup of internal units exists
	 * @return true if exists, false otherwise
	 */
	public boolean existsInternalUnitsBackup(){
		boolean exists = false;
		File internalBackup = new File(PATH_INTERNAL_UNITS);
		if(internalBackup.exists()) exists = true;
		return exists;
	}
	
	/**
	 * Checks if a Backup of external units exists
	 * @return true if exists, false otherwise
	 */
	public boolean existsExternalUnitsBackup(){
		boolean exists = false;
		File externalBackup = new File(PATH_EXTERNAL_UNITS);
		if(externalBackup.exists()) exists = true;
		return exists;
	}
	
	/**
	 * Checks if a Backup of application preferences exists
	 * @return true if exists, false otherwise
	 */
	public boolean existsPreferencesBackup(){
		boolean exists = false;
		File preferencesBackup = new File(PATH_PREFERENCES);
		if(preferencesBackup.exists()) exists = true;
		return exists;
	}
	
	/**
	 * Backup external units and stores the file onto external SD
	 * @param header iOS format specifies a header line
	 * @param overwrite specifies if existing backup file should be overwritten
	 * @return true if backup file was created, false otherwise
	 */
	public boolean backupExternalUnits(Context appContext, boolean header, boolean overwrite){
		boolean backupSuccess = false;
		boolean backup = false;
		try{
			if(externalStorageIsWritable()){
				if(overwrite && existsExternalUnitsBackup()){
					 File externalBackup = new File(PATH_EXTERNAL_UNITS);
					 if(externalBackup.delete()) backup = true;
				}else if(!existsExternalUnitsBackup()){
					backup = true;
				}
			}	
			
			if(backup){
				 CSVWriter writer = new CSVWriter(new FileWriter(PATH_EXTERNAL_UNITS), CELL_SEPARATOR);
				 
				 if(header) writer.writeNext(EXTERNAL_UNITS_BACKUP_HEADER);
				 
				 VPExternalUnitDB[] units = VPMainActivity.dbHandler.getAllExternalUnits();
				 
				 if(units!=null){
					 for(int u=0;u<units.length;u++){
						 VPExternalUnitDB currentRow = units[u];
						 
						 String ringtoneImport = "";
						 String personalRingtone = "";
						 String[] parsedRingtone = parseRingtoneForBackup(currentRow.getRingtone());
						 ringtoneImport = parsedRingtone[0];
						 personalRingtone = parsedRingtone[1];
						 
						 //Parse information
						 String[] row = {currentRow.getVoipID(), "0", currentRow.getDisplayName(),
								 ringtoneImport, String.valueOf(currentRow.isQuickDial()),
								 currentRow.getDtmfAccept(), currentRow.getDtmfHangup(),
								 currentRow.getDtmfDooropener(), currentRow.getDtmfAuxiliary(),
								 currentRow.getCamera1Type(), currentRow.getCamera1Url(), currentRow.getCamera1RemoteUrl(),
								 currentRow.getCamera1Username(), currentRow.getCamera1Password(),
								 currentRow.getCamera2Type(), currentRow.getCamera2Url(), currentRow.getCamera2RemoteUrl(),
								 currentRow.getCamera2Username(), currentRow.getCamera2Password(),
								 personalRingtone, String.valueOf(currentRow.getUnitType()),
								 String.valueOf(currentRow.getCamera1ArchiveWait()), String.valueOf(currentRow.getCamera2ArchiveWait()),
								 String.valueOf(currentRow.getCamera1Overlay()), String.valueOf(currentRow.getCamera2Overlay())
								 };
						 
						 //Write each line
						 writer.writeNext(row);
					 }
				 }
				 writer.close();
				 
				 MediaScannerConnection.scanFile(appContext, new String[]{PATH_EXTERNAL_UNITS}, null, null);
				 backupSuccess = true;
			}
		}catch(Exception e){

		}
		return backupSuccess;
	}
	
	/**
	 * Backup internal units and stores the file onto external SD
	 * @param header iOS format specifies a header line
	 * @param overwrite specifies if existing backup file should be overwritten
	 * @return true if backup file was created, false otherwise
	 */
	public boolean backupInternalUnits(Context appContext, boolean header, boolean overwrite){
		boolean backupSuccess = false;
		boolean backup = false;
		try{
			if(externalStorageIsWritable()){
				if(overwrite && existsInternalUnitsBackup()){
					 File internalBackup = new File(PATH_INTERNAL_UNITS);
					 if(internalBackup.delete()) backup = true;
				}else if(!existsInternalUnitsBackup()){
					backup = true;
				}
			}	
			
			if(backup){
				 CSVWriter writer = new CSVWriter(new FileWriter(PATH_INTERNAL_UNITS), CELL_SEPARATOR);
				 
				 if(header){
					 String[] headerDB = VPMainActivity.dbHandler.getInternalUnitsColumns();
					 if(headerDB!=null){
						 String[] hdr = new String[headerDB.length+1];
						 for(int h=0;h<headerDB.length;h++) hdr[h]=headerDB[h];
						 hdr[headerDB.length] = "iu_personalRingtone";
						 writer.writeNext(hdr);
					 }
				 }
				 
				 VPInternalUnitDB[] units = VPMainActivity.dbHandler.getAllInternalUnits();
				 
				 if(units!=null){
					 for(int u=0;u<units.length;u++){
						 VPInternalUnitDB currentRow = units[u];
						 
						 String ringtoneImport = "";
						 String personalRingtone = "";
						 String[] parsedRingtone = parseRingtoneForBackup(currentRow.getRingtone());
						 ringtoneImport = parsedRingtone[0];
						 personalRingtone = parsedRingtone[1];
						 
						 //Parse information
						 String[] row = {currentRow.getVoipID(), currentRow.getImageFile(), currentRow.getDisplayName(),
								 ringtoneImport, String.valueOf(currentRow.isQuickDial()),
								 personalRingtone
								 };
						 
						 //Write each line
						 writer.writeNext(row);
					 }
				 }
				 writer.close();
				 MediaScannerConnection.scanFile(appContext, new String[]{PATH_INTERNAL_UNITS}, null, null);
				 backupSuccess = true;
			}
		}catch(Exception e){

		}
		return backupSuccess;
	}
	
	/**
	 * Backup application preferences and stores the file onto external SD
	 * @param preferences SharedPreferences
	 * @param overwrite specifies if existing backup file should be overwritten
	 * @return true if backup file was created, false otherwise
	 */
	public boolean backupPreferences(Context appContext, SharedPreferences preferences, boolean overwrite){
		boolean backupSuccess = false;
		boolean backup = false;
		try{
			if(externalStorageIsWritable()){
				if(overwrite && existsPreferencesBackup()){
					 File preferencesBackup = new File(PATH_PREFERENCES);
					 if(preferencesBackup.delete()) backup = true;
				}else if(!existsPreferencesBackup()){
					backup = true;
				}
			}	
			
			if(backup){
				CSVWriter writer = new CSVWriter(new FileWriter(PATH_PREFERENCES), CELL_SEPARATOR);
				Map<String,?> prefs = preferences.getAll();
				
				for(Map.Entry<String, ?> entry : prefs.entrySet()){
					String storageType = entry.getValue().getClass().getSimpleName();
					
					if(entry.getKey().contentEquals("defaultRingtone")){
						String[] splitRingtone = parseRingtoneForBackup(entry.getValue().toString());
						//write two lines and store information
						String[] row1 = {entry.getKey(), "String", splitRingtone[0]};
						writer.writeNext(row1);
						String[] row2 = {"personalRingtone", "Boolean", splitRingtone[1]};
						writer.writeNext(row2);
					}
					//parse other information
					else{
						String[] row = {entry.getKey(), storageType, entry.getValue().toString()};
						//write each line
						writer.writeNext(row);
					}
				}
				writer.close();
				backupSuccess = true;
				
				MediaScannerConnection.scanFile(appContext, new String[]{PATH_PREFERENCES}, null, null);
			}
		}catch(Exception e){
			//Do nothing
		}
		return backupSuccess;
	}
	
	/**
	 * Restores external units from the backup file
	 * @param skipFirstLine the first line is a header line and is skipped
	 * @return true if restore was successful, false otherwise
	 */
	public boolean restoreExternalUnits(boolean skipFirstLine){
		boolean restoreSuccess = false;
		boolean restore = false;
		
		if(externalStorageIsReadable()){
			if(existsExternalUnitsBackup()) restore = true;
		}
		
		try{
			if(restore){
				CSVReader reader = new CSVReader(new FileReader(PATH_EXTERNAL_UNITS), CELL_SEPARATOR);
				boolean iOS = false;
				String[] nextLine;//Buffer
				ArrayList<VPExternalUnitDB> units = new ArrayList<VPExternalUnitDB>();
				
				//Determine iOS or Android
				if(skipFirstLine){
					//If the external unit table has 21 columns it is an iOS backup;
					nextLine = reader.readNext();
					if(nextLine!=null){
						if(nextLine.length>=21) iOS = true;
					}
				}
				
				while ((nextLine = reader.readNext()) != null) {
					//Create the ExternalUnit object and keep it for the database
					VPExternalUnitDB unit;
					
					if(!iOS){
						String ringtone = nextLine[3];
						//Retrieve the ringtone type if the backup contains it
						if(nextLine.length>17) ringtone = parseRingtoneFromImport(nextLine[3], nextLine[17]);
						
						unit = new VPExternalUnitDB(nextLine[0], Integer.valueOf(nextLine[1]), nextLine[2], ringtone, parseBoolean(nextLine[4]),
								 nextLine[5], nextLine[6], nextLine[7],
								 nextLine[8],
								 nextLine[9], nextLine[10], nextLine[11], nextLine[12], nextLine[13],
								 nextLine[14], nextLine[15], nextLine[16], "", "",
								 0,0,1,1);
					}
					//iOS
					else{
						//Parse ringtone to restore ringtones that came from VP V4
						String ringtone = parseRingtoneFromImport(nextLine[3], nextLine[19]);
						int cam1snd = 0;
						int cam2snd = 0;
						int cam1ovl = 1;
						int cam2ovl = 1;
						//Camera archive delay
						if(nextLine.length>=22){
							cam1snd = Integer.valueOf(nextLine[21]);
							cam2snd = Integer.valueOf(nextLine[22]);
						}
						//Camera overlay
						if(nextLine.length>=24){
							cam1ovl = Integer.valueOf(nextLine[23]);
							cam2ovl = Integer.valueOf(nextLine[24]);
						}
						
						unit = new VPExternalUnitDB(nextLine[0], Integer.valueOf(nextLine[20]), nextLine[2], ringtone, parseBoolean(nextLine[4]),
								 nextLine[5], nextLine[6], nextLine[7],
								 nextLine[8],
								 nextLine[9], nextLine[10], nextLine[12], nextLine[13], nextLine[14],
								 nextLine[15], nextLine[17], nextLine[18],
								 nextLine[11], nextLine[16],
								 cam1snd, cam2snd, cam1ovl, cam2ovl);
					}
					units.add(unit);
				}
				reader.close();
				//Replace the units only once the whole file was read
				VPMainActivity.dbHandler.deleteAllExternalUnits();
				for(VPExternalUnitDB u : units) VPMainActivity.dbHandler.addExternalUnit(u);
				restoreSuccess = true;
			}
		}catch(Exception e){
			//Do nothing
		}
		return restoreSuccess;
	}
	
	/**
	 * Restores Internal units from the backup file
	 * @param skipFirstLine the first line is a header line and is skipped
	 * @return true if restore was successful, false otherwise
	 */
	public boolean restoreInternalUnits(boolean skipFirstLine){
		boolean restoreSuccess = false;
		boolean restore = false;
		
		if(externalStorageIsReadable()){
			if(existsInternalUnitsBackup()) restore = true;
		}
		
		try{
			if(restore){
				CSVReader reader = new CSVReader(new FileReader(PATH_INTERNAL_UNITS), CELL_SEPARATOR);
				boolean iOS = false;
				String[] nextLine;//Buffer
				ArrayList<VPInternalUnitDB> units = new ArrayList<VPInternalUnitDB>();
				
				//Determine iOS or Android
				if(skipFirstLine){
					//If the internal unit table has 6 columns it is an iOS backup;
					nextLine = reader.readNext();
					if(nextLine!=null){
						if(nextLine.length>=6) iOS = true;
					}
				}
				
				while ((nextLine = reader.readNext()) != null) {
					//Create the InternalUnit object and keep it for the database
					VPInternalUnitDB unit;
					
					if(!iOS) unit = new VPInternalUnitDB(nextLine[0], nextLine[1], nextLine[2], nextLine[3], parseBoolean(nextLine[4]));
					else{
						String ringtone = parseRingtoneFromImport(nextLine[3], nextLine[5]);
						unit = new VPInternalUnitDB(nextLine[0], nextLine[1], nextLine[2], ringtone, parseBoolean(nextLine[4]));
					}
					units.add(unit);
				}
				reader.close();
				//Replace the units only once the whole file was read
				VPMainActivity.dbHandler.deleteAllInternalUnits();
				for(VPInternalUnitDB u : units) VPMainActivity.dbHandler.addInternalUnit(u);
				restoreSuccess = true;
			}
		}catch(Exception e){
			//Do nothing
		}
		return restoreSuccess;
	}
	
	/**
	 * Restores preferences from the backup file; affects all settings
	 * @param preferences SharedPreferences
	 * @return true if restore was successful, false otherwise
	 */
	public boolean restorePreferences(SharedPreferences preferences){
		boolean restoreSuccess = false;
		boolean restore = false;
		
		if(externalStorageIsReadable()){
			if(existsPreferencesBackup()) restore = true;
		}
		
		try{
			if(restore){
				CSVReader reader = new CSVReader(new FileReader(PATH_PREFERENCES), CELL_SEPARATOR);
				String[] nextLine;//Buffer
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				while ((nextLine = reader.readNext()) != null) {
					String key = nextLine[0];
					String type = nextLine[1];
					String value = nextLine[2];

					//Retrieve the default ringtone
					if(key.contentEquals("defaultRingtone")){
						String ringtone = parseRingtoneFromImport(value);
						editor.putString("defaultRingtone", ringtone);
					}
					
					//Skip the personal ringtone information
					else if(key.contentEquals("personalRingtone")) continue;
					
					//Write all other preferences
					else{
						if(type.equals("String")) editor.putString(key, value);
						else if(type.equals("Boolean")) editor.putBoolean(key,  parseBoolean(value));
						else if(type.equals("Float")) editor.putFloat(key, Float.parseFloat(value));
						else if(type.equals("Integer")) editor.putInt(key, Integer.parseInt(value));
						else if(type.equals("Long")) editor.putLong(key, Long.parseLong(value));
					}
				}
				editor.commit();
				reader.close();
				restoreSuccess = true;
			}
		}catch(Exception e){
			//Do nothing
		}
		return restoreSuccess;
	}
	
    /**
     * Helper method to determine what representation of a
     * boolean was used in the import file
     * @param source
     * @return
     */
	private boolean parseBoolean(String source){
		boolean value = false;
		if(source.equalsIgnoreCase("0")|| source.equalsIgnoreCase("false"))
			value = false;
		else if(source.equalsIgnoreCase("1")|| source.equalsIgnoreCase("true"))
			value = true; 
		return value;
	}

	/**
	 * Parses a ringtone from Android format to an appropriate format for backup
	 * @param ringtoneAndroid
	 * @return ringtone non-android ringtone name 
	 * split[0] is the customized string of the ringtone
	 * split[1] specifies if it is a personal ringtone (1) or not (0)
	 */
	public String[] parseRingtoneForBackup(String ringtoneAndroid){
		String[] split = new String[2];
		String ringtone = ringtoneAndroid;
		String personalRingtone = "1";
		
		//If ringtone is a Evmenia ringtone store file name w/.mp3 extension
		if(ringtone.contains("android.resource://eu.evmenia.videophoneV4/raw/")){
			ringtone = ringtone.replace("android.resource://eu.evmenia.videophoneV4/raw/", "");
			ringtone = ringtone.substring(0,1).toUpperCase()+ringtone.substring(1);
			ringtone = ringtone+".mp3";
			personalRingtone = "0";
		}
		
		//If ringtone is 'default', mark as 'default'
		else if(ringtone.contentEquals(VPMainActivity.context.getString(R.string.default_ringtone))){
			ringtone = "default";
			personalRingtone = "0";
		}
		split[0] = ringtone;
		split[1] = personalRingtone;
		return split;
	}

	/**
	 * Parse a ringtone from import file to log in database
	 * @param ringtoneImport 
	 * @param personalRingtoneImport file is a personal ringtone (1) or an Evmenia or default one (0)
	 * @return ringtone
	 */
	public String parseRingtoneFromImport(String ringtoneImport, String personalRingtoneImport){
		String ringtone = ringtoneImport;
		
		//If the imported ringtone is a evmenia ringtone
		if(personalRingtoneImport.contentEquals("0")){
			//If the ringtone contains 'default' word, assign it as 'default' ringtone
			if(ringtoneImport.contentEquals("default")){
				ringtone = VPMainActivity.context.getString(R.string.default_ringtone);
			}else ringtone = "android.resource://eu.evmenia.videophoneV4/raw/"+ringtoneImport.toLowerCase().replace(".mp3", "");
		}
		
		return ringtone;
	}
	
	/**
	 * Parse a ringtone from import file to log in database
	 * @param ringtoneImport 
	 * @return ringtone
	 */
	public String parseRingtoneFromImport(String ringtoneImport){
		String ringtone = ringtoneImport;
		String[] evmeniaRingtoneFiles = VPMainActivity.context.getResources().getStringArray(R.array.evmenia_ringtones);
		String compareString;
		boolean evmeniaRingtone = false;
		
		//If the import file contains 'default', store 'default' ringtone
		if(ringtoneImport.equals("default")){
			ringtone = VPMainActivity.context.getString(R.string.default_ringtone);
		//Otherwise check if this is a evmenia ringtone or standard Android ringtone
		}else{
			for(int r=0;r<evmeniaRingtoneFiles.length;r++){
				//Build the file name of ringtone: 'RingtoneName.mp3'
				compareString = evmeniaRingtoneFiles[r];
				compareString = compareString.toLowerCase();//Everything lowercase
				compareString = compareString.replaceAll(" ", "");//No spaces
				compareString = compareString+".mp3";//.mp3 extension
				
				//If the current ringtone name equals the current ringtone file, it is a evmenia ringtone
				if(compareString.contentEquals(ringtoneImport.toLowerCase())) evmeniaRingtone = true;
			}
			
			//If it is a Evmenia ringtone, parse the file name
			if(evmeniaRingtone){
				ringtone = "android.resource://eu.evmenia.videophoneV4/raw/"+ringtoneImport.toLowerCase().replace(".mp3", "");
			}
		}
		
		return ringtone;
	}
}
