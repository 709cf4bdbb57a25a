/*
 * Supplies the status-line item that shows how the plugin is connected. Each fill builds a new
 * CLabel; when the apaSource preference is "local" in any case, it shows only the local message
 * with no image. Otherwise the text comes from buildRemoteStatus, which reads the statusLineOpts
 * preference and the plugin's tsoid, connaddr and connport fields, and the image is the plain
 * connection icon, or the SSL one when a session exists with sslOn set.
 */
package com.lanvovik.apa.connection;

import com.lanvovik.apa.ApaPlugin;

import java.util.regex.Pattern;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ConnectContribution extends ContributionItem {
	public CLabel label;
	
	/**
	 * Each statusLineOpts entry has the form name|value; the bracket makes the pipe literal, since
	 * a bare | is regex alternation.
	 */
	String styleDelimiter1 = "[|]"; // split patterns for Display options arrays
	Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1); // compile the patterns
	
	public ConnectContribution(String id) {
		super(id);
	}

	public void fill(Composite parent) {
		label = new CLabel(parent, SWT.NONE);
		String imgname =  "images/connection.gif";

		if ( ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0 )
		{
			label.setText(Messages.getString("ApplicationActionBarAdvisor.Status.Local")); //$NON-NLS-1$
		}
		else
		{
			// With no session, the plain connection image is kept.
			if ( ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") != 0 & ApaPlugin.getDefault().session != null)
			{
				if ( ApaPlugin.getDefault().session.sslOn )
					imgname =  "images/sslConnection.gif"; 
			}
			label.setText(buildRemoteStatus());
			final Image image = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", imgname).createImage();
			label.setImage(image);
			// the label goes with each refresh of the status line, and its image with it
			label.addDisposeListener(e -> image.dispose());
		}
	}
	/**
	 * Builds the remote text from the enabled options, adding separators only between fields that
	 * are both present. For example, credentialUid|true,hostAddress|true,cpuPort|true gives remote
	 * message + uid + " @ " + address + " : " + port; credentialUid and cpuPort alone give uid +
	 * two spaces + port.
	 */
	private String buildRemoteStatus()
	{
		boolean credentialUid=false;
		boolean hostAddress=false;
		boolean cpuPort=false;
		
		String statusLineText1 = "";
		String statusLineText2 = "";
		String statusLineText3 = "";
		String statusLineText = "";
		String delimiter1 = "";
		String delimiter2 = "";
		
		String[] statusLineOptions = ApaPlugin.getDefault().getPreferenceStore().getString("statusLineOpts").split(",");
		for ( int i=0; i<statusLineOptions.length ; i++)
		{
			// parse out the apa options
			String[] option = styleDelimiterPattern.split(statusLineOptions[i],-1);
			
			if ( option[0].equals("credentialUid") & option[1].equals("true") )
			{
				statusLineText1 = ApaPlugin.getDefault().tsoid;
				credentialUid = true;
			}
			else if ( option[0].equals("hostAddress") & option[1].equals("true") )
			{
				statusLineText2 = ApaPlugin.getDefault().connaddr;
				hostAddress = true;
			}
			else if ( option[0].equals("cpuPort") & option[1].equals("true") )
			{
				statusLineText3 = ApaPlugin.getDefault().connport;
				cpuPort = true;
			}
		}
		
		if ( credentialUid & hostAddress )
		{
			delimiter1 = " @ ";
		} 
		else if ( credentialUid & cpuPort)
		{
			delimiter1 = "  ";
		}
		
		if ( hostAddress & cpuPort )
		{
			delimiter2 = " : "; 
		}

		statusLineText = Messages.getString("ApplicationActionBarAdvisor.Status.Remote").trim() + statusLineText1 + delimiter1 + statusLineText2 + delimiter2 + statusLineText3; //$NON-NLS-1$
		// The trim drops trailing spaces, such as those left when no option is enabled, so the
		// closing parenthesis sits right after the last field.
		statusLineText = statusLineText.trim() + ")";
		
		return statusLineText;
	}
}
