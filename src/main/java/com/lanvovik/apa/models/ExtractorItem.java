package com.lanvovik.apa.models;

/**
 * One data extractor offered by ExtractorsList: its type keyword (Constants.extractorTypes), its
 * display name and whether it is selected.
 */
public class ExtractorItem {

	public boolean extractorSelected;
	public String extractorType = "";
	public String extractorName = "";
	public String extractorParm = "";

	public String getExtractorName() {
		return extractorName;
	}

	public void setExtractorSelected(boolean extractorSelected) {
		this.extractorSelected = extractorSelected;
	}

	public void setExtractorType(String extractorType) {
		this.extractorType = extractorType;
	}

	public void setExtractorName(String extractorName) {
		this.extractorName = extractorName;
	}

	public void setExtractorParm(String extractorParm) {
		this.extractorParm = extractorParm;
	}
}
