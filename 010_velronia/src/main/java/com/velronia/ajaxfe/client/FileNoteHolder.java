/*
 * Serializable bean returned by FileManService.fetchFileNote, holding a note's text, author, an
 * HTML flag and creation and last-modified times as longs. The implicit constructor leaves the
 * strings null, the flag false and both times 0.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileNoteHolder implements Serializable
{
	private String note;
	private String author;
	private boolean isHTML;
	private long createdOn;
	private long lastModifiedOn;
	
	public String getAuthor()
	{
		return author;
	}
	public long getCreatedOn()
	{
		return createdOn;
	}
	public long getLastModifiedOn()
	{
		return lastModifiedOn;
	}
	public String getNote()
	{
		return note;
	}
	public boolean isHTML()
	{
		return isHTML;
	}
	public void setAuthor(String author)
	{
		this.author = author;
	}
	public void setCreatedOn(long createdOn)
	{
		this.createdOn = createdOn;
	}
	public void setHTML(boolean isHTML)
	{
		this.isHTML = isHTML;
	}
	public void setLastModifiedOn(long lastModifiedOn)
	{
		this.lastModifiedOn = lastModifiedOn;
	}
	public void setNote(String note)
	{
		this.note = note;
	}
}
