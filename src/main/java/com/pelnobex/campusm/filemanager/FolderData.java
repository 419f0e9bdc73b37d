package com.pelnobex.campusm.filemanager;

/**
 * One row of the file manager's Folder table: the folder's path (its id, e.g. "/root/Work"), its
 * shown name, its creation time, whether it is the root folder and whether it is a Moodle folder.
 */
public class FolderData {

	private String path;
	private String name;
	private long folderCreateTime;
	private boolean root;
	private boolean moodel;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFolderCreateTime() {
		return folderCreateTime;
	}

	public void setFolderCreateTime(long folderCreateTime) {
		this.folderCreateTime = folderCreateTime;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public boolean isMoodel() {
		return moodel;
	}

	public void setMoodel(boolean moodel) {
		this.moodel = moodel;
	}
}
