/*
 * Finds release-note resources whose names are a prefix followed by a version number, parses each
 * one into a ReleaseNote, and shows them newest first as HTML in a dialog. viewReleaseNotes reads
 * the current version from preferences and passes it to loadReleaseNotes. It then concatenates
 * each note's HTML and loads the result into the WebView of an inflated layout. To read other
 * resources, call setPrefix before loading.
 */
package com.quadelio.meditation.releasenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.pelretor.meditation.R;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.PrefsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReleaseNoteController
    {
    /**
     * Resource names are this prefix plus the number, for example "release_3". Because the name
     * has no leading "/", it is resolved relative to this class's package.
     */
    private String prefix = "release_";

    public void viewReleaseNotes(Context context, Activity parent, DialogInterface.OnDismissListener onDismissListener)
	{
	LayoutInflater dialogInflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View layout = dialogInflater.inflate(R.layout.release_notes, null);

	WebView text = (WebView)layout.findViewById(R.id.viewText);

	PrefsUtils prefs = PrefsUtils.getInstance(context);

	int currentVersion = prefs.getCurrentVersion();

	StringBuilder releaseNotesText = new StringBuilder("<h2>Release Notes</h2>");
	// Includes every version from currentVersion down to 0 that has a resource.
	List<ReleaseNote> releaseNotes = loadReleaseNotes(currentVersion);
	for(ReleaseNote next: releaseNotes)
	    {
	    releaseNotesText.append(next.asHtml());
	    }

	// The base URL and history URL are null; the markup is passed as UTF-8 HTML.
	text.loadDataWithBaseURL(null, releaseNotesText.toString(), "text/html", "utf-8", null);

	AlertDialog.Builder builder = new AlertDialog.Builder(parent);
	builder.setView(layout);
	builder.setPositiveButton("Dismiss", null);
	builder.setInverseBackgroundForced(true);
	AlertDialog alertDialog = builder.create();
	// The listener runs on every dismissal. This includes the Dismiss button, whose null click
	// listener only closes the dialog.
	alertDialog.setOnDismissListener(onDismissListener);
	alertDialog.show();
	}

    public List<ReleaseNote> loadReleaseNotes(int currentVersion)
	{
	List<ReleaseNote> foundNotes = new ArrayList<ReleaseNote>();

	// Every number from currentVersion down to 0 is tried. A missing resource gives null and is
	// skipped, so gaps are fine. A negative currentVersion gives an empty list.
	for(int i = currentVersion; i >= 0; --i)
	    {
	    InputStream in = ReleaseNoteController.class.getResourceAsStream(prefix + i);
	    if(in != null)
	        {
	        try
	    	{
	    	ReleaseNote nextNote = readNote(in, i);

	    	foundNotes.add(nextNote);
	    	}
	        catch(IOException notExpected)
	    	{
	    	// A read failure logs the error and drops only this version; the other versions still
	    	// load.
	    	Log.e("Error while reading release note", notExpected);
	    	}
	        finally
	            {
		    try
			{
			// Runs whether or not reading succeeded; a failure to close is ignored.
			in.close();
			}
		    catch(IOException ignored)
			{
			}
	            }
	        }
	    }

	// Uses compareTo, so the result is highest sequence number first, e.g. 5, 3, 0.
	Collections.sort(foundNotes);

	return foundNotes;
	}

    /**
     * A line starting with "version=" sets the version name, and if there are several, the last
     * one wins. Every other line, blank ones included, becomes a note. For example, "version=1.2"
     * followed by "Fixed timer" gives the name "1.2" and one note. The reader uses the platform
     * default charset.
     */
    private ReleaseNote readNote(InputStream in, int i) throws IOException
	{
	BufferedReader reader = new BufferedReader(new InputStreamReader(in));

	String line;
	ReleaseNote nextNote = new ReleaseNote(i);

	while((line = reader.readLine()) != null)
	    {
	    if(line.startsWith("version="))
	        {
		nextNote.setVersionName(line.substring("version=".length()));
	        }
	    else
	        {
		nextNote.addNote(line);
	        }
	    }

	return nextNote;
	}

    public void setPrefix(String prefix)
	{
	this.prefix = prefix;
	}
    }
