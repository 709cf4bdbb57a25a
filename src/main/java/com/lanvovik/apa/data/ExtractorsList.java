/*
 * Builds the list of extractor types offered to the user and tracks which of them are selected.
 * loadDataExtractors walks the parallel type, name and parm arrays in Constants, drops types whose
 * enable flag in the plugin's StcProperties is off (and WAS for the TNEW and TMODIFY actions), and
 * marks an item selected when its type is in the caller's list. Two lists share the same
 * ExtractorItem objects: dataextractors holds every offered item, and selectedextractors holds the
 * chosen ones. selectedextractors starts as the caller's list of type strings and only holds
 * ExtractorItem objects after getSelectedExtractors rebuilds it, which the item-based methods
 * need.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ExtractorItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ExtractorsList {
	private Logger log = Logger.getLogger(this.getClass());
	
	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------
	Constants constants = new Constants();
	/**
	 * Scratch reference overwritten by each addExtractorItem call; it ends up pointing at the last
	 * item built.
	 */
	ExtractorItem extractorItem;
	
	/**
	 * Every offered item in Constants array order, replaced wholesale by loadDataExtractors.
	 */
	private List dataextractors;
	/**
	 * Holds String type names while loadDataExtractors runs, but ExtractorItem objects for
	 * isExtractorSelected, addSelectedExtractor and removeSelectedExtractor.
	 */
	public List selectedextractors;
	
	String extractorType;
	/**
	 * Must be set before loading, because the WAS rule calls equals on it; a null action throws
	 * once the WAS type is reached.
	 */
	String reqaction = "";
	
	
	// ============================================================================
	// Methods
	// ============================================================================
	
	public ExtractorsList(List selectedExtractors, String act) {
		// The caller's list is kept by reference, not copied.
		this.selectedextractors = selectedExtractors;
		reqaction = act;
			
		// Runs after reqaction is assigned so the WAS rule sees the requested action; it also
		// guarantees dataextractors is non-null for every other method.
		loadDataExtractors();
	}


	/**
	 * Index i is shared by extractorTypes, extractorNames and extractorParms, so the latter two
	 * must be at least as long as the first.
	 */
	public void loadDataExtractors() {
		StcProperties stcproperties = ApaPlugin.getDefault().getStcProperties();
		boolean additem = true;
		
		dataextractors = null;
		// Replacing the list discards earlier items and their flags; selection is re-derived from
		// the type strings in selectedextractors.
		dataextractors = new ArrayList();
		
		for (int i = 0; i < constants.extractorTypes.length; i++) {
			additem = true;
			
			// The else-if chain stops at the first rule whose type matches and whose flag is off,
			// and all comparisons ignore case.
			if (!stcproperties.adabasEnabled & constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_ADABAS)) {
				additem = false;
			} else if (!stcproperties.naturalEnabled & constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_NATURAL)) {
				additem = false;
			} else if (!stcproperties.cicsiEnabled & constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_CICSI)) {
				additem = false;
			} else if (!stcproperties.imsiEnabled & constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_IMSI)) {
				// With db2iEnabled off, the whole DB2 family is hidden: DB2I, DB2V, DB2X and CDB2.
				additem = false;
			} else if (!stcproperties.db2iEnabled &
					(constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_DB2I) |
					constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_DB2V) |
					constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_DB2X) | 
					constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_CDB2))) {
				additem = false;
			} else if (!stcproperties.db2xEnabled & constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_DB2X)) {
				additem = false;
			} else if (constants.extractorTypes[i].equalsIgnoreCase(constants.EXTRACTORTYPE_WAS)) {
				if (!stcproperties.wasEnabled | reqaction.equals(constants.ACTION_TNEW) | reqaction.equals(constants.ACTION_TMODIFY)) {
					additem = false;
				}
			} 
			
			if (additem) {
				addExtractorItem(i);
			}
		}
	}
	
	
	/**
	 * Checks case-insensitively whether this index's type is among the selected strings, then
	 * appends a new item carrying that flag.
	 */
	private void addExtractorItem(int extractoridx) {
		String selectedtype = "";
		boolean extractorSelected = false;
		
		for (int j = 0; j < selectedextractors.size(); j++) {
			selectedtype = ((String)selectedextractors.get(j));
			
			if (selectedtype.equalsIgnoreCase(constants.extractorTypes[extractoridx])) {
				extractorSelected = true;
				break;
			}
		}
		
		extractorItem = new ExtractorItem();
		extractorItem.setExtractorSelected(extractorSelected);
		extractorItem.setExtractorType(constants.extractorTypes[extractoridx]);
		extractorItem.setExtractorName(constants.extractorNames[extractoridx]);
		extractorItem.setExtractorParm(constants.extractorParms[extractoridx]);
			
		dataextractors.add(extractorItem);
	}
	
	
	/**
	 * Returns a new list holding only the unselected items, but as the same objects, so changing
	 * an item here changes it in dataextractors.
	 */
	public List getDataExtractors() {
		List dataExtractors = new ArrayList();
		
		for (int i = 0; i < dataextractors.size(); i++) {
			if (!((ExtractorItem)dataextractors.get(i)).extractorSelected) {
				dataExtractors.add(dataextractors.get(i));
			}
		}
		return dataExtractors;
	}
	
	
	/**
	 * Returns the first case-insensitive match, or null when the type was filtered out or is
	 * unknown.
	 */
	public ExtractorItem getExtractorItem(String extractortype) {
		ExtractorItem item = null;
		
		for (int i = 0; i < dataextractors.size(); i++) {
			if (extractortype.equalsIgnoreCase(((ExtractorItem)dataextractors.get(i)).extractorType)) {
				item = (ExtractorItem)dataextractors.get(i);
				break;
			}
		}
		return item;
	}
	
	
	/**
	 * Rebuilds selectedextractors from the flagged items in Constants order; after this call it
	 * holds ExtractorItem objects and no longer refers to the caller's list.
	 */
	public List getSelectedExtractors() {
		selectedextractors = null;
		selectedextractors = new ArrayList();
			
		for (int i = 0; i < dataextractors.size(); i++) {
			if (((ExtractorItem)dataextractors.get(i)).extractorSelected) {
				selectedextractors.add(dataextractors.get(i));
			}
		}
		return selectedextractors;
	}

	
	/**
	 * Copies each selected entry's flag onto the dataextractors item whose type matches exactly
	 * (case-sensitive), stopping at the first match.
	 */
	private void updateDataExtractorsItems() {
		
		for (int i = 0; i < selectedextractors.size(); i++) {
		
			for (int j = 0; j < dataextractors.size(); j++) {
			
				if (((ExtractorItem)dataextractors.get(j)).extractorType.equals(((ExtractorItem)selectedextractors.get(i)).extractorType)) {
					((ExtractorItem)dataextractors.get(j)).extractorSelected = ((ExtractorItem)selectedextractors.get(i)).extractorSelected;
					break;
				}
			}
		}
	}
	
	
	/**
	 * Tests list membership, not the flag, so an entry whose flag is false still counts as
	 * selected.
	 */
	public boolean isExtractorSelected(String extractortype) {
		boolean extractorselected = false;
			
		for (int i = 0; i < selectedextractors.size(); i++) {
			
			if (((ExtractorItem)selectedextractors.get(i)).extractorType.equalsIgnoreCase(extractortype)) {
				extractorselected = true;
				break;
			}
		}
		return extractorselected;
	}
	
	
	/**
	 * Sets the flag only on the first item whose type matches exactly.
	 */
	private void updateExtractorItem(ExtractorItem selecteditem, boolean checked) {
		
		for (int j = 0; j < dataextractors.size(); j++) {
			if (((ExtractorItem)dataextractors.get(j)).extractorType.equals(selecteditem.extractorType)) {
				((ExtractorItem)dataextractors.get(j)).extractorSelected = checked;
				break;
			}
		}
	}
	
	
	/**
	 * With no break, every entry of the same type gets the incoming flag; the item is appended
	 * only when no entry matched.
	 */
	public void addSelectedExtractor(ExtractorItem item) {
		boolean itemfound = false;
		ExtractorItem selecteditem;
		
		for (int i = 0; i < selectedextractors.size(); i++) {
		
			selecteditem = (ExtractorItem)selectedextractors.get(i);
			
			if (item.extractorType.equals(selecteditem.extractorType)) {
				selecteditem.extractorSelected = item.extractorSelected;
				itemfound = true;
			}
		}
		
		if (!itemfound) {
			selectedextractors.add(item);
		}
	}
	
	/**
	 * The type must be among the offered items or eitem is null; the shared item is flagged and
	 * appended with no duplicate check, so two calls add it twice.
	 */
	public void addSelectedExtractor(String extractortype) {
		ExtractorItem eitem = getExtractorItem(extractortype);
		
		eitem.setExtractorSelected(true);
		
		selectedextractors.add(eitem);
	}
	
	
	/**
	 * The flag is cleared in dataextractors first, so it is cleared even when the type is absent
	 * from the selected list; only the first matching entry is removed.
	 */
	public void removeSelectedExtractor(ExtractorItem item) {
		ExtractorItem selecteditem;
		
		updateExtractorItem(item, false);
		
		for (int i = 0; i < selectedextractors.size(); i++) {
			
			selecteditem = (ExtractorItem)selectedextractors.get(i);
			
			if (item.extractorType.equals(selecteditem.extractorType)) {
				// item found, remove from list
				selectedextractors.remove(i);
				break;
			}
		}
	}
	
	/**
	 * The type must be among the offered items, since the item found is dereferenced by the
	 * overload.
	 */
	public void removeSelectedExtractor(String extractortype) {
		ExtractorItem eitem = getExtractorItem(extractortype);
		
		removeSelectedExtractor(eitem);
	}
	
	
	/**
	 * Always returns an empty string.
	 */
	public String getJobName() {
		String jobname = "";
		
		return jobname;
	}
	
	
	/**
	 * Matches the type exactly; an item that is already selected is left alone, which keeps
	 * setCheckedItem from appending it a second time.
	 */
	public void setCheckedItem(String extractorType) {
		
		for (int i = 0; i < dataextractors.size(); i++) {
			
			if (((ExtractorItem)dataextractors.get(i)).extractorType.equals(extractorType)) {
				
				if (!((ExtractorItem)dataextractors.get(i)).extractorSelected) {
					((ExtractorItem)dataextractors.get(i)).extractorSelected = true;
					addSelectedExtractor(((ExtractorItem)dataextractors.get(i)));
				}
				
				break;
			}
		}
	}
}
