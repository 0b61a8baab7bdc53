package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * An entry of a folder listing sent to the web file manager: its name, the path of the folder
 * that holds it and whether it is a folder. Entries sort folders first, then by name.
 */
public class FolderHolder implements Serializable, Comparable<FolderHolder>
{
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String path;
	protected boolean directory;

	public FolderHolder()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public void setDirectory(boolean directory)
	{
		this.directory = directory;
	}

	public int compareTo(FolderHolder other)
	{
		if (directory != other.directory)
			return directory ? -1 : 1;
		String a = name == null ? "" : name.toLowerCase();
		String b = other.name == null ? "" : other.name.toLowerCase();
		return a.compareTo(b);
	}
}
