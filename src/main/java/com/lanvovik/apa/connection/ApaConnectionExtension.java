/*
 * Implements the view connection hooks; only setConnectionStatus does work, prepending a
 * ConnectContribution with id "1" to the status line's END_GROUP and forcing a redraw.
 */
package com.lanvovik.apa.connection;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.ui.IViewSite;

public class ApaConnectionExtension implements IApaConnectionExtension {
 
	public void createConnectionListener()
	{
	}

	public String getConnectionPartKey(String key)
	{
		return "";
	}
	
	public void setConnectionStatus(IViewSite viewsite)
	{	
		IStatusLineManager statusLine = viewsite.getActionBars().getStatusLineManager();
		statusLine.prependToGroup("END_GROUP", new ConnectContribution("1"));
		statusLine.update(true);
	}
	
}
