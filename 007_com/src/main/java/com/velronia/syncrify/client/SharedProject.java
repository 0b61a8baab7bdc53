package com.velronia.syncrify.client;

import java.io.File;

/**
 * One project shared with the user, as listed by the server (operation fetchpl), one line a
 * project: "id|serverPath|name|readonly|active|selectionFilter"; the last four may be missing.
 */
public final class SharedProject {

	private String projectId;
	private String serverPath;
	private String name;
	private boolean readonly;
	private boolean active = true;
	private String selectionFilter = "";

	public SharedProject(String line) {
		if (line == null) {
			return;
		}
		String[] parts = line.trim().split("\\|", -1);
		if (parts.length < 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
			return;
		}
		projectId = parts[0].trim();
		serverPath = parts[1].trim();
		name = parts.length > 2 && !parts[2].trim().isEmpty() ? parts[2].trim() : new File(serverPath).getName();
		readonly = parts.length > 3 && "true".equalsIgnoreCase(parts[3].trim());
		active = parts.length <= 4 || !"false".equalsIgnoreCase(parts[4].trim());
		selectionFilter = parts.length > 5 ? parts[5] : "";
	}

	/** False for a line that names no project. */
	public boolean isValid() {
		return projectId != null;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getServerPath() {
		return serverPath;
	}

	/** Folder of the project under the given home folder of the shared projects. */
	public String getLocalPath(String rootPath) {
		return new File(rootPath, name).getAbsolutePath();
	}

	public boolean isReadonly() {
		return readonly;
	}

	public boolean isActive() {
		return active;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}
}
