/*
 * Holds the release notes for one version: a sequence number fixed at construction, an optional
 * version name, and note lines kept in the order they were added. asHtml renders these as a
 * heading followed by a bulleted list. Sorting puts higher sequence numbers first.
 */
package com.quadelio.meditation.releasenotes;

import java.util.ArrayList;
import java.util.List;

public class ReleaseNote implements Comparable<ReleaseNote>
    {
    private String versionName;
    private final long sequenceNumber;
    private final List<String> notes;

    ReleaseNote(long sequenceNumber)
	{
	this.sequenceNumber = sequenceNumber;
	notes = new ArrayList<String>();
	}

    void addNote(String note)
	{
	notes.add(note);
	}

    public String getVersionName()
	{
	return versionName;
	}

    public void setVersionName(String versionName)
	{
	this.versionName = versionName;
	}

    public long getSequenceNumber()
	{
	return sequenceNumber;
	}

    public String asHtml()
	{

	// If no version name was set, StringBuilder appends the text "null", so the heading reads
	// "Version null".
	StringBuilder html = new StringBuilder("<h3>Version ").append(versionName).append("</h3>");
	html.append("<ul>");
	for(String note: notes)
	    {
	    html.append("<li>").append(note).append("</li>");
	    }
	html.append("</ul>");

	return html.toString();
	}

    public int compareTo(ReleaseNote another)
	{
	// Sorting is reversed so that higher sequence numbers come first. For example, this=3 and
	// another=5 gives 2, so this note sorts after the note for 5.
	return (int)(another.sequenceNumber - this.sequenceNumber);
	}

    }
