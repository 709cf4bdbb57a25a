package com.lanvovik.apa.connection;

import org.eclipse.ui.IViewSite;

/**
 * Connection hooks for a view. The implementation shown has an empty listener hook and handles no
 * part key (returns "").
 */
public interface IApaConnectionExtension 
{
	public void createConnectionListener();
	public String getConnectionPartKey(String key);
	public void setConnectionStatus(IViewSite viewsite);
}
