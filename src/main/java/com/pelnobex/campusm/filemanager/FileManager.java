/*
 * Keeps a local SQLite catalogue of cached files and folders. Data rows in FileData and Folder are
 * keyed by path, and FileRelation and FolderRelation rows link each child path to its parent
 * folder path. One static OpenHelper is shared, and each instance opens the writable database and
 * rewrites the "/root" folder row. Inserts write the data row first and add the relation row only
 * if that insert succeeded. Listings read the relation rows for a parent and then load each
 * child's data row, while searches and folder deletion match whole subtrees by path prefix.
 */
package com.pelnobex.campusm.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileManager {
	/**
	 * Raising this makes onUpgrade drop and recreate all four tables, which discards every cached
	 * record.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "fileContent.sqlite";
	/**
	 * Built by the first constructor call with that caller's context and reused by every later
	 * instance.
	 */
	private static OpenHelper openHelper;
	private SQLiteDatabase db;
	private static String FILE_DATA_TABLE = "FileData";
	private static String FILE_RELATION_TABLE = "FileRelation";
	private static String FOLDER_DATA_TABLE = "Folder";
	private static String FOLDER_RELATION_TABLE = "FolderRelation";
	
	/**
	 * Keys are file extensions in lower case; lookups with other casing miss.
	 */
	public static final HashMap<String, String> MIME_TABELE = new HashMap<String, String>();
	static {
		MIME_TABELE.put("pdf", "application/pdf");
		MIME_TABELE.put("rtf", "application/msword");
		MIME_TABELE.put("doc", "application/msword");
		MIME_TABELE.put("xls", "application/vnd.ms-excel");
		MIME_TABELE.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TABELE.put("gif", "image/*");
		MIME_TABELE.put("bmp", "image/*");
		MIME_TABELE.put("png", "image/*");
		MIME_TABELE.put("jpg", "image/*");
		MIME_TABELE.put("jpeg", "image/*");
		MIME_TABELE.put("txt", "image/*");
		MIME_TABELE.put("zip", "");
		MIME_TABELE.put("pages", "");
		MIME_TABELE.put("numbers", "");
		MIME_TABELE.put("keynote", "");
		MIME_TABELE.put("docx", "application/msword");
		MIME_TABELE.put("xlsx", "application/vnd.ms-excel");
		MIME_TABELE.put("pptx", "application/vnd.ms-powerpoint");
		MIME_TABELE.put("wav", "audio/*");
		MIME_TABELE.put("mp3", "audio/*");
		MIME_TABELE.put("aiff", "audio/*");
		MIME_TABELE.put("3gp", "video/*");
		MIME_TABELE.put("m4a", "audio/*");
		MIME_TABELE.put("m4c", "audio/*");
		MIME_TABELE.put("wma", "audio/*");
		MIME_TABELE.put("aac", "audio/*");
		MIME_TABELE.put("avi", "video/*");
		MIME_TABELE.put("mov", "video/*");
		MIME_TABELE.put("dv", "video/*");
		MIME_TABELE.put("h264", "video/*");
		MIME_TABELE.put("m4e", "video/*");
		MIME_TABELE.put("m4u", "video/*");
		MIME_TABELE.put("m4v", "video/*");
		MIME_TABELE.put("mp4", "video/*");
		MIME_TABELE.put("xvid", "video/*");
		// "txt" was already put above; HashMap.put overwrites, so the final mapping is text/plain.
		MIME_TABELE.put("txt", "text/plain");
	}
	
	/**
	 * The root row is written with REPLACE on every construction, so its create_time is reset to
	 * the current time each time a FileManager is made.
	 */
	public FileManager(Context context){
		if (FileManager.openHelper == null) {
			FileManager.openHelper = new OpenHelper(context);
		}
		db = FileManager.openHelper.getWritableDatabase();
		//Ensure that the root folder exists
		createRootFolder();
	}
	
	/**
	 * REPLACE on the path primary key overwrites an existing record. Because filePath is UNIQUE in
	 * FileRelation, the second REPLACE re-parents the file instead of adding a second link.
	 * bindString throws IllegalArgumentException on null, so path, name, cache path and icon must
	 * all be non-null.
	 */
	public void insertFileDataToFileManager(FileData fileData, String parenetFolderPath){
		String insertFileDateSqlString = "REPLACE INTO  FileData (path,file_name,cachePath,file_modify_time,permission,file_size,file_icon,has_uploaded) VALUES (?,?,?,?,?,?,?,?)";		
		SQLiteStatement sqlStatemet = db.compileStatement(insertFileDateSqlString);
		sqlStatemet.bindString(1, fileData.getPath());	
		sqlStatemet.bindString(2, fileData.getFileName());
		sqlStatemet.bindString(3, fileData.getCachePath());
		sqlStatemet.bindLong(4,fileData.getFileMadifyTime());
		sqlStatemet.bindLong(5,fileData.getPermission());
		sqlStatemet.bindLong(6,fileData.getFileSize());
		sqlStatemet.bindString(7,fileData.getFileIcon());
		sqlStatemet.bindLong(8,fileData.isHasUploaded()?1:0);
		if(sqlStatemet.executeInsert()!= -1){
			String insertFileRelationString = "REPLACE INTO FileRelation (parentFolder, filePath) VALUES(?,?)";
			SQLiteStatement insertFileStmt = db.compileStatement(insertFileRelationString);
			insertFileStmt.bindString(1, parenetFolderPath);
			insertFileStmt.bindString(2, fileData.getPath());
			insertFileStmt.executeInsert();
		}
		
	}
	
	/**
	 * Matches on the path key; if no row has that path, nothing changes.
	 */
	public void updateFileData(boolean hasUpload,String filePath){
		ContentValues value = new ContentValues();
		value.put("has_uploaded", hasUpload);
		db.update(FILE_DATA_TABLE, value, "path=?", new String[]{filePath});
	}
	
	/**
	 * The relation is removed first; the data row is then read to learn the cache path before it
	 * is deleted. If no data row exists, only the relation goes and no file is touched.
	 */
	public void deleteFile(String filePath){
		db.delete(FILE_RELATION_TABLE, "filePath = ?", new String[]{filePath});
		FileData tmp = getFile(filePath);
		if(tmp!=null){
			db.delete(FILE_DATA_TABLE,"path = ?",new String[]{tmp.getPath()});		
			deleteCacheFile(tmp.getCachePath());
		}
	}
	
	/**
	 * File.delete returns false rather than throwing when the file is missing; that result is
	 * ignored.
	 */
	public void deleteCacheFile(String cacheFilePath){
		File file = new File(cacheFilePath);
		file.delete();
	}
	
	/**
	 * Only the display name changes; the path key and every relation row that points at it stay as
	 * they are.
	 */
	public void renameFile(String fileID,String newName){
		
		ContentValues value = new ContentValues();
		value.put("file_name", newName);
		db.update(FILE_DATA_TABLE, value, "path=?", new String[]{fileID});
	}
	
	/**
	 * The stored name is the last path segment, e.g. "/root/Docs/Notes" gives "Notes"; split drops
	 * trailing empty strings, so "/root/Docs/" gives "Docs". The return value is false on every
	 * path.
	 */
	public boolean createFolder(String folderPath, String parenetFolderPath, boolean isMoodel){
		String[] tmp = folderPath.split("/");
		String insertFolderSqlString = "REPLACE INTO Folder (Path,Name,create_time,isRoot,isMoodel) VALUES (?,?,?,?,?);";
		SQLiteStatement sqlStatemet = db.compileStatement(insertFolderSqlString);
		sqlStatemet.bindString(1, folderPath);	
		sqlStatemet.bindString(2, tmp[tmp.length-1]);
		sqlStatemet.bindLong(3, System.currentTimeMillis());
		sqlStatemet.bindLong(4, 0);		
		sqlStatemet.bindLong(5, isMoodel?1:0);
		if(sqlStatemet.executeInsert() != -1){
			String insertFolderRelationString = "REPLACE INTO FolderRelation (parentFolder,subFolder) VALUES (?,?)";
			SQLiteStatement folderInsertStmt = db.compileStatement(insertFolderRelationString);
			folderInsertStmt.bindString(1, parenetFolderPath);
			folderInsertStmt.bindString(2, folderPath);
			folderInsertStmt.executeInsert();
		}
		return false;
	}
	
	/**
	 * The root folder gets isRoot 1 and no FolderRelation row, so it is never listed as anyone's
	 * subfolder.
	 */
	public void createRootFolder(){
		String insertFolderSqlString = "REPLACE INTO Folder (Path,Name,create_time,isRoot,isMoodel) VALUES (?,?,?,?,?);";
		SQLiteStatement sqlStatemet = db.compileStatement(insertFolderSqlString);
		sqlStatemet.bindString(1, "/root");	
		sqlStatemet.bindString(2, "root");
		sqlStatemet.bindLong(3, System.currentTimeMillis());
		sqlStatemet.bindLong(4, 1);		
		sqlStatemet.bindLong(5, 0);
		sqlStatemet.executeInsert();
	}
	
	/**
	 * The search uses the prefix folderPath + "/", so it reaches nested folders and files at every
	 * depth, not just direct children. The folder's own row is removed first, and the prefix does
	 * not match it anyway. Each matched file also has its cache file deleted from disk.
	 */
	public void deleteFolder(String folderPath){
		db.delete(FOLDER_DATA_TABLE, "Path=?", new String[]{folderPath});
		db.delete(FOLDER_RELATION_TABLE, "subFolder=?", new String[]{folderPath});
		ArrayList<FolderData> subFolderList = searchFolderByCondition("", folderPath);
		if(subFolderList!=null){
			for(FolderData sub:subFolderList){
				db.delete(FOLDER_DATA_TABLE, "Path=?", new String[]{sub.getPath()});
				db.delete(FOLDER_RELATION_TABLE, "subFolder=?", new String[]{sub.getPath()});
			}
		}
		db.delete(FILE_RELATION_TABLE, "filePath=?", new String[]{folderPath});
		ArrayList<FileData> fileList = searchFileByCondition("", folderPath);
		if(fileList!=null){
			for(FileData tmp:fileList){
				db.delete(FILE_DATA_TABLE, "Path = ?", new String[]{tmp.getPath()});
				deleteCacheFile(tmp.getCachePath());
			}
		}
		
	}
	
	/**
	 * True when at least one Folder row has exactly this path.
	 */
	public boolean checkFolderExists(String path){
		boolean out = false;
		String[] columns = {"Path"};
		String where = "Path = ?";
		String[] whereVals = {path};
		Cursor cursor = db.query(FOLDER_DATA_TABLE, columns, where, whereVals, null, null, null);
		if(cursor.getCount()>0){
			out=true;
		}
		cursor.close();
		return out;
	}
	
	public void renameFolder(String folderID,String newName){
		ContentValues value = new ContentValues();
		value.put("Name", newName);
		db.update(FOLDER_DATA_TABLE, value, "Path=?", new String[]{folderID});
	}
	
	/**
	 * Returns null when no row matches. Column indexes follow the projection array, not the table
	 * layout; stored 1 maps to hasUploaded true.
	 */
	public FileData getFile(String path){
		FileData tmp = null;
		Cursor subFile = db.query(FILE_DATA_TABLE, new String[]{"path","file_name","cachePath","file_modify_time","permission","file_size","file_icon","has_uploaded"},"path = ?",new String[]{path},null,null,null);
		if(subFile.moveToFirst()){
			tmp = new FileData();
			tmp.setPath(subFile.getString(0));
			tmp.setFileName(subFile.getString(1));
			tmp.setCachePath(subFile.getString(2));
			tmp.setFileMadifyTime(subFile.getLong(3));
			tmp.setPermission(subFile.getInt(4));
			tmp.setFileSize(subFile.getLong(5));
			tmp.setFileIcon(subFile.getString(6));
			tmp.setHasUploaded(subFile.getLong(7)==1);
		}
		subFile.close();
		return tmp;
	}
	
	/**
	 * Returns null, not an empty list, when the parent has no relation rows. Each inner query
	 * returns at most one row because path is the primary key, so orderString cannot sort across
	 * files. The list order follows the unordered relation query, and a relation whose data row is
	 * missing adds nothing.
	 */
	public ArrayList<FileData> getAllFileDataByPath(String parentPath,String orderString){
		ArrayList<FileData> result = null;
		Cursor cursor = db.query(FILE_RELATION_TABLE, new String[]{"parentFolder", "filePath"},"parentFolder=?", new String[]{parentPath}, null, null, null);
		if(cursor.moveToFirst()){
			result = new ArrayList<FileData>();
			do{
				String filePath = cursor.getString(1);
				Cursor subFile = db.query(FILE_DATA_TABLE, new String[]{"path","file_name","cachePath","file_modify_time","permission","file_size","file_icon","has_uploaded"},"path = ?",new String[]{filePath},null,null,orderString);
				if(subFile.moveToFirst()){
					do{
						FileData tmp = new FileData();
						tmp.setPath(subFile.getString(0));
						tmp.setFileName(subFile.getString(1));
						tmp.setCachePath(subFile.getString(2));
						tmp.setFileMadifyTime(subFile.getLong(3));
						tmp.setPermission(subFile.getInt(4));
						tmp.setFileSize(subFile.getLong(5));
						tmp.setFileIcon(subFile.getString(6));
						tmp.setHasUploaded(subFile.getLong(7)==1);
						// Each per-file cursor is closed once its rows are read.
						result.add(tmp);
					}while(subFile.moveToNext());
				}
				subFile.close();
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * orderString is applied to both the FolderRelation query and each Folder query, so it must
	 * name columns valid in both tables. As with files, each inner query returns at most one row,
	 * so the final order comes from the relation query.
	 */
	public ArrayList<FolderData> getAllFolderByPath(String parentPath,String orderString){
		ArrayList<FolderData> result = null;
		Cursor cursor = db.query(FOLDER_RELATION_TABLE, new String[]{"parentFolder", "subFolder"},"parentFolder=?", new String[]{parentPath}, null, null, orderString);
		if(cursor.moveToFirst()){
			result = new ArrayList<FolderData>();
			do{
				String filePath = cursor.getString(1);
				// SQLite column names are case-insensitive, so "path" here matches the Path
				// column.
				Cursor subFolder = db.query(FOLDER_DATA_TABLE, new String[]{"Path","Name","create_time","isRoot","isMoodel"},"path = ?",new String[]{filePath},null,null,orderString);
				if(subFolder.moveToFirst()){
					do{
						FolderData tmp = new FolderData();
						tmp.setPath(subFolder.getString(0));
						tmp.setName(subFolder.getString(1));
						tmp.setFolderCreateTime(subFolder.getLong(2));
						tmp.setRoot(subFolder.getInt(3)==0?false:true);
						tmp.setMoodel(subFolder.getInt(4)==0?false:true);
						result.add(tmp);
					}while(subFolder.moveToNext());
				}
				subFolder.close();
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * The pattern is basePath + "/%", e.g. "/root/Docs" matches "/root/Docs/a.pdf" and
	 * "/root/Docs/Sub/b.pdf" but not "/root/DocsOld/x". SQLite LIKE treats % and _ inside basePath
	 * as wildcards and ignores ASCII case. Returns null when nothing matches.
	 */
	public ArrayList<FileData> searchFileByCondition(String searchTerm, String basePath){
		searchTerm = DataHelper.sanitiseKeywords(searchTerm);
		ArrayList<FileData> result = null;
		// Column reads by index depend on the table's declared order: path, file_name, cachePath,
		// file_modify_time, permission, file_size, file_icon, has_uploaded.
		String rawSql = "Select * from FileData Where path like ? AND file_name like '%"+searchTerm+"%';";
		System.out.println("SQLString: "+ rawSql);
		Cursor cursor = db.rawQuery(rawSql, new String[]{basePath+"/%"});
		if(cursor.moveToFirst()){
			result = new ArrayList<FileData>();
			do{
				FileData tmp = new FileData();
				tmp.setPath(cursor.getString(0));
				tmp.setFileName(cursor.getString(1));
				tmp.setCachePath(cursor.getString(2));
				tmp.setFileMadifyTime(cursor.getLong(3));
				tmp.setPermission(cursor.getInt(4));
				tmp.setFileSize(cursor.getLong(5));
				tmp.setFileIcon(cursor.getString(6));
				tmp.setHasUploaded(cursor.getLong(7)==1);
				result.add(tmp);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * The same prefix matching as the file search applies. SELECT * reads by index in the Folder
	 * column order: Path, Name, create_time, isRoot, isMoodel.
	 */
	public ArrayList<FolderData> searchFolderByCondition(String searchTerm, String basePath){
		searchTerm = DataHelper.sanitiseKeywords(searchTerm);
		ArrayList<FolderData> result = null;
		String sqlString = "Select * from Folder Where path like ? AND Name like '%"+searchTerm+"%'";
		System.out.println("sqlString:"+sqlString);
		Cursor cursor = db.rawQuery(sqlString, new String[]{basePath+"/%"});
		if(cursor.moveToFirst()){
			result = new ArrayList<FolderData>();
			do{
				FolderData tmp = new FolderData();
				tmp.setPath(cursor.getString(0));
				tmp.setName(cursor.getString(1));
				tmp.setFolderCreateTime(cursor.getLong(2));
				tmp.setRoot(cursor.getInt(3)==0?false:true);
				tmp.setMoodel(cursor.getInt(4)==0?false:true);
				result.add(tmp);
			}while(cursor.moveToNext());
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Only checks that a FileData row exists for the path; it does not look for the cache file on
	 * disk.
	 */
	public boolean hasFileBeenDownload(String filePath){
		Cursor cursor = db.query(FILE_DATA_TABLE, new String[]{"path","file_name","cachePath","file_modify_time","permission","file_size","file_icon"},
				"path = ?", new String[]{filePath}, null, null, null);
		boolean result = cursor.moveToFirst();
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Like getFile, but has_uploaded is not selected, so the returned object's hasUploaded is
	 * never set here.
	 */
	public FileData getFileDataByPath(String path){
		FileData result = null;
		Cursor subFile = db.query(FILE_DATA_TABLE, new String[]{"path","file_name","cachePath","file_modify_time","permission","file_size","file_icon"},"path = ?",new String[]{path},null,null,null);
		if(subFile.moveToFirst()){
			result = new FileData();
			result.setPath(subFile.getString(0));
			result.setFileName(subFile.getString(1));
			result.setCachePath(subFile.getString(2));
			result.setFileMadifyTime(subFile.getLong(3));
			result.setPermission(subFile.getInt(4));
			result.setFileSize(subFile.getLong(5));
			result.setFileIcon(subFile.getString(6));
			
		}
		subFile.close();
		return result;
	}
	
	/**
	 * A folder with no row yields false; any non-zero stored value counts as true.
	 */
	public boolean isMoodelFolder(String folderPath){
		boolean result = false;
		// The flag is read from the folder's own row.
		Cursor cursor = db.query(FOLDER_DATA_TABLE, new String[]{"isMoodel"}, "Path = ?", new String[]{folderPath}, null, null, null);
		if(cursor.moveToFirst()){
			result = cursor.getInt(0)!=0;
		}
		cursor.close();
		return result;
	}

	private static class OpenHelper extends SQLiteOpenHelper {
        
		OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        /**
         * Paths are the primary keys of both data tables, and each child column in the relation
         * tables is UNIQUE, so a file or folder has at most one parent link.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            
        	//create a table for recording file informaiton.
        	db.execSQL("CREATE TABLE " + FILE_DATA_TABLE+"('path' TEXT PRIMARY KEY   NOT NULL  UNIQUE, 'file_name' TEXT NOT NULL ,'cachePath' TEXT NOT NULL, 'file_modify_time' REAL, 'permission' INTEGER, 'file_size' long, 'file_icon' TEXT,'has_uploaded' BOOL)");
        	//create a relation of local file.
        	db.execSQL("CREATE TABLE " + FILE_RELATION_TABLE+" ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'parentFolder' TEXT NOT NULL , 'filePath' TEXT NOT NULL UNIQUE)");
        	//create a table for recording folder informaiton.
        	db.execSQL("CREATE TABLE " + FOLDER_DATA_TABLE+" ('Path' TEXT PRIMARY KEY  NOT NULL ,'Name' TEXT NOT NULL,'create_time' REAL, 'isRoot' BOOL,'isMoodel')");
        	//create a relation of local folder. A folder can be stored in another folder. 
        	db.execSQL("CREATE TABLE " + FOLDER_RELATION_TABLE + "('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'parentFolder' TEXT NOT NULL , 'subFolder' TEXT NOT NULL UNIQUE)");
        	
        }
        @Override
        public void onOpen(SQLiteDatabase db) {
                    
        }      
        /**
         * Drops every table whatever the old and new versions are; the next FileManager
         * construction recreates the root row.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	db.execSQL("DROP TABLE IF EXISTS " + FILE_DATA_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + FILE_RELATION_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + FOLDER_DATA_TABLE);	
        	db.execSQL("DROP TABLE IF EXISTS " + FOLDER_RELATION_TABLE);
        	onCreate(db);
        }
	}
}
