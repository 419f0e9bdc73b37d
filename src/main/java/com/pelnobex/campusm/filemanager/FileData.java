package com.pelnobex.campusm.filemanager;

/**
 * One row of the file manager's FileData table: the logical path under /root, the shown name,
 * the full path of the cached copy on the device, the modify time, the permission (0 read-only,
 * 1 read-write, which allows upload), the size, the icon key (the extension) and whether the file
 * has been uploaded.
 */
public class FileData {

	private String path;
	private String fileName;
	private String cachePath;
	private long fileMadifyTime;
	private int permission;
	private long fileSize;
	private String fileIcon;
	private boolean hasUploaded;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public long getFileMadifyTime() {
		return fileMadifyTime;
	}

	public void setFileMadifyTime(long fileMadifyTime) {
		this.fileMadifyTime = fileMadifyTime;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileIcon() {
		return fileIcon;
	}

	public void setFileIcon(String fileIcon) {
		this.fileIcon = fileIcon;
	}

	public boolean isHasUploaded() {
		return hasUploaded;
	}

	public void setHasUploaded(boolean hasUploaded) {
		this.hasUploaded = hasUploaded;
	}
}
