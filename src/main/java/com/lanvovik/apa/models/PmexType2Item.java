/*
 * Holds one entry's request number, text fields and flags as public fields with plain getters and
 * setters. Two getters turn values into localized labels through Messages: one for the image flag,
 * and one for the origin-type code.
 */
package com.lanvovik.apa.models;

public class PmexType2Item {
	/**
	 * PmexType2Item model entry
	 */
	public int was_reqnum;
	/**
	 * The string fields start empty, so their getters return "" rather than null before any setter
	 * runs; was_origType has no default.
	 */
	public String was_req="";
	public String was_app="";
	public String was_orig="";
	public String was_fex="";
	public boolean was_img;
	public String was_origType;
	public boolean was_origIpadr;
	public boolean was_origHost;
	public boolean was_origJob;
	
	// getters

	public int getWasReqnum() 
	{
		return was_reqnum;
	}
	
	public String getWasReq() 
	{
		return was_req;
	}
	
	public String getWasApp() 
	{
		return was_app;
	}
	
	public String getWasOrig() 
	{
		return was_orig;
	}
	
	public String getWasFex() 
	{
		return was_fex;
	}
	
	public boolean getWasImg() 
	{
		return was_img;
	}
	
	/**
	 * Returns the label only when was_img is true, and null otherwise, so callers can show nothing
	 * for false.
	 */
	public String getWasImgText() 
	{
		String wasimg = null;
		if (was_img) {
			return Messages.getString("PmexType2Item.WasImg");
		}
		return wasimg;
	}
	
	public String getWasOrigType() 
	{
		return was_origType;
	}
	
	/**
	 * Maps codes "I", "H" and "J" in either case to their labels; any other code gives null.
	 * was_origType must be set first, because trim is called on it.
	 */
	public String getWasOrigTypeText() 
	{
		String origtype = null;
		if (this.was_origType.trim() != "") {
			String origType = this.was_origType;
			if (origType.equalsIgnoreCase("I")) {
				origtype = Messages.getString("PmexType2Item.WasOrigIpadr");
			}
			else if (origType.equalsIgnoreCase("H")) {
				origtype = Messages.getString("PmexType2Item.WasOrigHost");
			}
			else if (origType.equalsIgnoreCase("J")) {
				origtype = Messages.getString("PmexType2Item.WasOrigJob");
			}
		}
		
		return origtype;
	}
	
	public boolean getWasOrigIpadr() 
	{
		return was_origIpadr;
	}

	public boolean getWasOrigHost() 
	{
		return was_origHost;
	}

	public boolean getWasOrigJob() 
	{
		return was_origJob;
	}

	// setters
	public void setWasReqnum(int was_reqnum) {
		this.was_reqnum = was_reqnum;
	}

	public void setWasReq(String was_req) {
		this.was_req = was_req;
	}

	public void setWasApp(String was_app) {
		this.was_app = was_app;
	}

	public void setWasOrig(String was_orig) {
		this.was_orig = was_orig;
	}

	public void setWasFex(String was_fex) {
		this.was_fex = was_fex;
	}
	
	public void setWasImg(boolean was_img) {
		this.was_img = was_img;
	}

	public void setWasOrigType(String was_origType) {
		this.was_origType = was_origType;
	}
	
	public void setWasOrigIpadr(boolean was_origIpadr) {
		this.was_origIpadr = was_origIpadr;
	}
	
	public void setWasOrigHost(boolean was_origHost) {
		this.was_origHost = was_origHost;
	}

	public void setWasOrigJob(boolean was_origJob) {
		this.was_origJob = was_origJob;
	}
}
