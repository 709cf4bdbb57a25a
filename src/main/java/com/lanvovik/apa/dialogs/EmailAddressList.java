/*
 * Keeps a list of e-mail addresses: it is read from a text file under the folder named by the
 * apaDataPath preference, shown in a table, changed through an entry box and copy and delete
 * controls, and written back on request. The constructor loads the file into addressList, and
 * createContents builds the widgets and fills addressTable from that list. Each add or delete
 * changes addressList, re-sorts it and rebuilds the table with loadAddressTable, so list entries
 * and table rows keep the same order. The file changes only when saveAddressList is called.
 * fillContextMenu adds the actions built by makeActions, so makeActions has to run before the
 * context menu is shown.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class EmailAddressList {

	private Logger log = Logger.getLogger(getClass());
	Shell shell; 
	private Text addEmail;
	public Table addressTable;
	Composite content;
	Composite content1;
	private Action copyAction;
	private Action deleteAction;
	private Action doubleClickAction;

	String  errmsg = "";	
	String reportTitle = "";
	public String toEmail = "";
	public String ccEmail = "";
	
	/**
	 * Kept in natural String order after every add or delete through the UI; after each
	 * loadAddressTable call, table row i shows entry i.
	 */
	public List<String> addressList;
	
	File addressFile;
	
	public EmailAddressList(Shell parentShell) {
		shell = parentShell;
		IPreferenceStore preferenceStore = ApaPlugin.getDefault().getPreferenceStore();
		// Resolves to <apaDataPath>/apaData/emailAddresses.txt. The list is loaded here, so it
		// exists before createContents fills the table.
		addressFile = new File(preferenceStore.getString("apaDataPath"), "apaData"+File.separator+"emailAddresses.txt");
		getAddressList();
	}
	   
   public Control createContents(Composite parent) {
      // Create the composite to hold the widgets
      content1 = new Composite(parent, SWT.NONE);

      // Create the desired layout
      GridLayout gl = new GridLayout(2, false);
      content1.setLayout(gl);
      GridData gd3 = new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1);
      content1.setLayoutData(gd3);
		  
      Group addAddressGroup = new Group(content1, SWT.NONE); 
	  addAddressGroup.setText(Messages.getString("EmailAddressList.Group.Text.NewAddress"));
	  GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
	  addAddressGroup.setLayoutData(gd);
	  addAddressGroup.setLayout(new GridLayout(2, false));
      addEmail = new Text(addAddressGroup,SWT.BORDER); 
      addEmail.setText(""); 
      gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      gd.minimumWidth = 225;
	  addEmail.setLayoutData(gd);
	  
	  Button addButton = new Button(addAddressGroup, SWT.NONE);       
      addButton.setText(Messages.getString("EmailAddressList.Button.Text.Add")); 
	  GridData gd1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	  gd1.minimumWidth = 25;
	  addButton.setLayoutData(gd1);
      addButton.addSelectionListener(new SelectionAdapter() {  
	     @Override
	     public void widgetSelected(SelectionEvent e) { 
	      	// chkComplete shows an error dialog and returns false when the trimmed text is empty,
	      	// and nothing is added then. Otherwise the text is stored as typed, without trimming,
	      	// and an address already in the list is added again.
	      	if (chkComplete()) {
	      		String addaddr = addEmail.getText(); 
	      		addressList.add(addaddr);
		 	    // Case-sensitive order: "Zed@x" sorts before "amy@x" because uppercase letters
		 	    // come first.
		 	    Collections.sort(addressList);
		 	    addEmail.setText("");
		 	    // Passing the new address makes loadAddressTable select that row after the
		 	    // rebuild.
		 	    loadAddressTable(addaddr);
	     	}
	       		
		 }
		});
		
      Group addressListGroup = new Group(content1, SWT.NONE); 
	  addressListGroup.setText(Messages.getString("EmailAddressList.Group.Text.AddressList"));
	  gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
	  addressListGroup.setLayoutData(gd);
	  addressListGroup.setLayout(new GridLayout(2, false));
	  addressTable = new Table(addressListGroup, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
	  // An empty argument selects the first row, if the list has any.
	  loadAddressTable("");
	  addressTable.addListener (SWT.Selection, new Listener () {
		  public void handleEvent (Event event) {
			  // selecting a row needs no handling
		  }
	   });
      // Spans two rows, so the copy and delete buttons stack in the second column beside the
      // table.
      gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2);
  	  gd.minimumWidth = 225;
      addressTable.setLayoutData(gd);
	  // Sizes the table to about eight rows. computeTrim adds the border and scroll-bar trim to
	  // eight item heights, and that trimmed height becomes the height hint.
	  int listHeight = addressTable.getItemHeight () * 8;
	  Rectangle trim2 = addressTable.computeTrim (0, 0, 0, listHeight);
	  GridData data = (GridData) addressTable.getLayoutData();
	  data.heightHint = trim2.height;
	  addressTable.setLayoutData(data);
	  
	  Button copyButton = new Button(addressListGroup, SWT.NONE);       
	  copyButton.setText(Messages.getString("EmailAddressList.Button.Text.Copy")); 
	  gd1 = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
	  gd1.minimumWidth = 25;
	  copyButton.setLayoutData(gd1);
	  copyButton.addSelectionListener(new SelectionAdapter() {  
		     @Override
		     public void widgetSelected(SelectionEvent e) {
		 		TableItem[]  selections = addressTable.getSelection();
		 		if (selections.length > 0) {
		 				// A hidden StyledText is created on each click to put the text on the
		 				// system clipboard. Only the first selected row is copied, even when
		 				// several rows are selected.
		 				StyledText clipboard = new StyledText(content1, SWT.NONE);
		 				clipboard.setVisible(false);
		 				clipboard.setText(selections[0].getText());
		 				clipboard.selectAll();
		 				clipboard.copy();
		 			}
		      }
	  });
      
	  Button deleteButton = new Button(addressListGroup, SWT.NONE);       
	  deleteButton.setText(Messages.getString("EmailAddressList.Button.Text.Delete")); 
	  gd1 = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
	  gd1.minimumWidth = 25;
	  deleteButton.setLayoutData(gd1);
	  deleteButton.addSelectionListener(new SelectionAdapter() {  
		     @Override
		     public void widgetSelected(SelectionEvent e) {
		 		TableItem[]  selections = addressTable.getSelection();
		 		// remove the addresses from the main list
		 		for (int i = 0; i < selections.length; i++) {
		    		// List.remove(Object) drops the first equal entry, so with duplicates each
		    		// selected row removes one occurrence.
		    		addressList.remove(selections[i].getText());
		    	}
				Collections.sort(addressList);
				loadAddressTable("");
		      }
	  });

      // Returns the parent passed in, not the new composite.
      return parent;
	}

   /**
    * Builds context-menu actions that do the same as the copy and delete buttons and carry the
    * workbench's shared copy and delete icons.
    */
   private void makeActions() {
		copyAction = new Action() {
			public void run() {
				TableItem[]  selections = addressTable.getSelection();
				if (selections.length > 0) {
						StyledText clipboard = new StyledText(content1, SWT.NONE);
						clipboard.setVisible(false);
						clipboard.setText(selections[0].getText());
						clipboard.selectAll();
						clipboard.copy();
					}
			  }
		};
		copyAction.setText(Messages.getString("EmailAddressList.Action.Copy"));
		copyAction.setToolTipText(Messages.getString("EmailAddressList.Tooltip.Copy"));
		copyAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
									
		deleteAction = new Action() {
			public void run() {
		 		TableItem[]  selections = addressTable.getSelection();
		 		// remove the addresses from the main list
		 		for (int i = 0; i < selections.length; i++) {
		    		addressList.remove(selections[i].getText());
		    	}
				Collections.sort(addressList);
				loadAddressTable("");
					     }
		};
		deleteAction.setText(Messages.getString("EmailAddressList.Action.Delete"));
		deleteAction.setToolTipText(Messages.getString("EmailAddressList.Tooltip.Delete"));
		deleteAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
			getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and refilled by fillContextMenu, so it opens
		// empty when no row is selected.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				EmailAddressList.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(addressTable.getShell());
		addressTable.setMenu(menu);
	}

	private void fillContextMenu(IMenuManager manager) {
	   	   // Only offer the actions if something is selected
		if (addressTable.getSelection().length > 0) {
			manager.add(copyAction);   	
			manager.add(deleteAction);   	
		}   	
	}

	
	/**
	 * Clears errmsg, runs the field check and shows any message as an error dialog. It returns
	 * true only when no message was set.
	 */
	public boolean chkComplete() {
		boolean isComplete = true;
		errmsg = "";
		chkAddEmail();
		
		if (errmsg.length() > 0) {
		 isComplete = false;
		 showMessage("error", Messages.getString("EmailAddressList.ShellTitle") ,  errmsg);
		}
		
		return isComplete;
	}

	 private boolean chkAddEmail() {
	   boolean isValid = true;
	   errmsg = chkMandatory(addEmail.getText().trim(), Messages.getString("EmailAddressList.Label.To"));
	   if (errmsg.length() > 0) {
			 return false;
	   }
	   if (errmsg.length() > 0) {
		   isValid = false;
	   }
	   return isValid;
	}
	
	/**
	 * Sets errmsg only when val is empty and returns the shared field. A caller must clear errmsg
	 * first, as chkComplete does, or an earlier message comes back.
	 */
	private String chkMandatory(String val, String varname) {
	 	if (val.length() <= 0) {
			errmsg = Messages.getString("EmailAddressList.ErrorMessage.Mandatory") + varname;
		}
	 	return errmsg;
	}

	/**
	 * "error" in any letter case opens an error dialog; any other type opens an information
	 * dialog.
	 */
	private void showMessage(String msgtype, String title, String message) { 
			 if (msgtype.equalsIgnoreCase("error")) {
			  MessageDialog.openError(shell, title, message);
			 }
			 else {
			  MessageDialog.openInformation(shell, title, message);
			 }
	}

	public int getShellStyle() {
        return SWT.SHELL_TRIM | SWT.BORDER;

	}
    
	/**
	 * Rebuilds every row from addressList with redraw off, so the table is not repainted after
	 * each row is added.
	 */
	public void loadAddressTable(String seladdr) {
		addressTable.setRedraw(false);
		addressTable.removeAll();
		 	    
		for (int i = 0; i < addressList.size(); i++) {
			TableItem item = new TableItem(addressTable, SWT.NONE);
			item.setText(addressList.get(i));
			// Both sides are always evaluated. An empty seladdr selects row 0, and otherwise the
			// row equal to seladdr is selected. setSelection(int) replaces the selection, so with
			// ["a","b","b"] and seladdr "b" row 2 ends up selected.
			if (( seladdr.length() <= 0 & i == 0) | seladdr.equals(addressList.get(i))) {
			 addressTable.setSelection(i);
			}
		 }
		addressTable.setRedraw(true);
		// Packs each column from index 1 on; the first column and a table with no columns are left
		// as they are.
		for (int i = 1; i < addressTable.getColumnCount(); i++) {
		 addressTable.getColumn(i).pack();
		}
	}
	
	/**
	 * Replaces addressList with one entry per line of the file, in file order and untrimmed, using
	 * the platform's default charset. A missing file gives an empty list. An IOException is
	 * swallowed and keeps the lines read before it.
	 */
	private void getAddressList() {
		String addressLine = "";
		BufferedReader addressrdr = null;
		addressList = null;
		addressList = new ArrayList<String>();
		
		if ( addressFile.exists() ) {
			try {
				addressrdr = new BufferedReader(new InputStreamReader(new FileInputStream(addressFile.getAbsolutePath())));
				while ( ( addressLine = addressrdr.readLine() ) != null ) {
					addressList.add(addressLine);
				}
				addressrdr.close();
				
			} catch (IOException e) {

			}
		}
	}
    
	/**
	 * Overwrites the file with every entry followed by '\n', making its folder first if it is
	 * missing. Any failure, including failing to open the file, is swallowed and no message is
	 * shown.
	 */
	public void saveAddressList() {
		PrintStream addressStream = null;
		try {
			// The file was built with a parent path, so getParentFile returns the apaData folder;
			// mkdirs also creates any missing folders above it.
			addressFile.getParentFile().mkdirs();
			FileOutputStream outputStream = new FileOutputStream(addressFile.getAbsolutePath());
			addressStream = new PrintStream(outputStream, true);		
		} catch (IOException e) {
			
		}

	    // Each entry ends with '\n', which readLine accepts, so getAddressList reads the same
	    // entries back.
	    try {
		   for (int i = 0; i < addressList.size(); i++) {
			    addressStream.print(addressList.get(i)+'\n');
		        addressStream.flush();
		   }
		} catch(Exception e){
			//ignore
		}
		
		try {
		    addressStream.flush();
		   	addressStream.close();
		} catch(Exception e){
			//ignore
		}
	}
	/**
	 * Empties the list and the table. The file keeps its old contents until saveAddressList is
	 * called.
	 */
	public void restoreDefaults() {
		addressList = null;
		addressList = new ArrayList<String>();
		loadAddressTable("");
	}
}
