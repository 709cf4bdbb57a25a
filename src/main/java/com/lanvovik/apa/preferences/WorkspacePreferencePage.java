/*
 * Builds a workbench preference page with an automatic-updates checkbox and a code page choice
 * between the store default and an entry from a read-only combo, with initial values read from the
 * plug-in's preference store. The codePage field holds the current choice: the radio listeners,
 * the combo listener and performDefaults change it, and setCodePageSelect moves the combo
 * selection to match it. performOk and performApply save the combo's selected item and the
 * checkbox state through updatePrefs. performDefaults and updatePrefs use widgets that exist only
 * after createContents has run.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for workspace settings: automatic updates and the text encoding (code page).
 * <p>
 * Values are stored in the preference store that belongs to the main plug-in class.
 */

public class WorkspacePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private Log log = LogFactory.getLog(this.getClass());
    PreferencesConstants pconstants = new PreferencesConstants();
    private Button codePageDefault;
    private Button otherCodePage;
    private Combo codePageList;
    private Button autoUpdates;

    /**
     * Splits the comma-separated constant into the combo entries, so "A,B" gives the two entries
     * "A" and "B".
     */
    private String[] codePagePrefs = (pconstants.CODEPAGE_PREFS).split(",");
    /**
     * The code page the page currently shows as chosen; createContents loads it from the store
     * before any widget compares against it.
     */
    private String codePage = "";

    @Override
    protected Control createContents(Composite parent) {

        // Loaded first because the radio state and the combo selection below both depend on it.
        codePage = ApaPlugin.getDefault( ).getPreferenceStore( ).getString( "codePage" );

        PlatformUI.getWorkbench( ).getHelpSystem( ).setHelp( parent, "com.lanvovik.apa.preferences_WorkspaceContext" );

        Composite workspaceComp = new Composite( parent, SWT.NONE );
        GridData data = new GridData( GridData.FILL_HORIZONTAL );
        data.grabExcessHorizontalSpace = true;
        workspaceComp.setLayoutData( data );
        GridLayout layout = new GridLayout( );
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        workspaceComp.setLayout( layout );

        Composite updatesGroup = new Group( workspaceComp, SWT.NONE );
        ( (Group)updatesGroup ).setText( Messages.getString( "WorkspacePreferencePage.GroupLabel.Updates" ) );
        updatesGroup.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 1, 1 ) );
        updatesGroup.setLayout( new GridLayout( 1, false ) );

        autoUpdates = new Button( updatesGroup, SWT.CHECK );
        autoUpdates.setText( Messages.getString( "WorkspacePreferencePage.Checkbox.AutoUpdates" ) );
        autoUpdates.setSelection( ApaPlugin.getDefault( ).getPreferenceStore( ).getBoolean( "autoUpdates" ) );
        GridData autoUpdatesData = new GridData( SWT.BEGINNING, SWT.CENTER, false, true, 1, 1 );
        autoUpdates.setLayoutData( autoUpdatesData );

        Composite encodingGroup = new Group( workspaceComp, SWT.NONE );
        ( (Group)encodingGroup ).setText( Messages.getString( "WorkspacePreferencePage.GroupLabel.TextEncoding" ) );
        encodingGroup.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 2, 1 ) );
        encodingGroup.setLayout( new GridLayout( 2, false ) );

        codePageDefault = new Button( encodingGroup, SWT.RADIO );
        codePageDefault.setText( Messages.getString( "WorkspacePreferencePage.Radio.Default" ) );
        codePageDefault.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false, 1, 1 ) );
        // The default radio starts selected only when the stored value equals the store default.
        if ( codePage.equals( ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultString( "codePage" ) ) ) {
            codePageDefault.setSelection( true );
        }

        // Choosing the default also selects the default's entry in the combo, because updatePrefs
        // saves the combo selection, not codePage.
        codePageDefault.addSelectionListener( new SelectionAdapter( ) {

            @Override
            public void widgetSelected( SelectionEvent e ) {
                codePageDefault.setSelection( true );
                codePage = ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultString( "codePage" );
                otherCodePage.setSelection( false );
                codePageList.setEnabled( false );
                setCodePageSelect( );
            }
        } );

        Label codePageDefaultLabel = new Label( encodingGroup, SWT.NONE );
        codePageDefaultLabel.setText( "(" + ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultString( "codePage" ) + ")" );
        codePageDefaultLabel.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false, 1, 1 ) );

        otherCodePage = new Button( encodingGroup, SWT.RADIO );
        otherCodePage.setText( Messages.getString( "WorkspacePreferencePage.Radio.Other" ) );
        otherCodePage.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false, 1, 1 ) );

        // Only enables the combo; codePage keeps its value until the user picks an entry.
        otherCodePage.addSelectionListener( new SelectionAdapter( ) {

            @Override
            public void widgetSelected( SelectionEvent e ) {
                codePageDefault.setSelection( false );
                otherCodePage.setSelection( true );
                codePageList.setEnabled( true );
            }
        } );

        // Starts disabled; the check after the listeners enables it when the stored value is not
        // the default.
        codePageList = new Combo( encodingGroup, SWT.READ_ONLY );
        codePageList.setEnabled( false );

        for ( int i = 0; i < codePagePrefs.length; i++ ) {
            codePageList.add( codePagePrefs[i] );
        }

        // Selects the entry that equals the stored value; if no entry matches, the combo keeps no
        // selection.
        setCodePageSelect( );

        codePageList.setLayoutData( new GridData( SWT.BEGINNING, SWT.CENTER, false, false, 1, 1 ) );
        codePageList.addSelectionListener( new SelectionAdapter( ) {

            @Override
            public void widgetSelected( SelectionEvent e ) {
                // The picked entry becomes the current choice.
                codePage = codePageList.getItem( codePageList.getSelectionIndex( ) );
            }
        } );

        // A stored non-default value switches the page to the other radio with the combo enabled.
        if ( !codePage.equals( ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultString( "codePage" ) ) ) {
            codePageDefault.setSelection( false );
            otherCodePage.setSelection( true );
            codePageList.setEnabled( true );
        }

        return workspaceComp;
    }

    /**
     * Binds the page to the plug-in's store; the other methods also reach that store directly
     * through ApaPlugin.
     */
    public void init( IWorkbench workbench ) {
        setPreferenceStore( ApaPlugin.getDefault( ).getPreferenceStore( ) );
    }

    @Override
    protected void performDefaults( ) {
        // Resets only the widgets and codePage to the store defaults; nothing is written to the
        // store until updatePrefs runs.
        autoUpdates.setSelection( ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultBoolean( "autoUpdates" ) );
        codePageDefault.setSelection( true );
        codePage = ApaPlugin.getDefault( ).getPreferenceStore( ).getDefaultString( "codePage" );
        codePageDefault.setSelection( true );
        otherCodePage.setSelection( false );
        codePageList.setEnabled( false );
        setCodePageSelect( );
    }

    @Override
    public boolean performOk( ) {
        // Saves before the superclass handles the OK action.
        updatePrefs( );
        return super.performOk( );
    }

    @Override
    public void performApply( ) {
        // Saves the same values as performOk.
        updatePrefs( );
    }

    private void updatePrefs( ) {

        // The saved code page is the combo item at its current selection index, so the combo must
        // already match the chosen code page.
        ApaPlugin.getDefault( ).getPreferenceStore( ).setValue( "codePage", codePageList.getItem( codePageList.getSelectionIndex( ) ) );
        ApaPlugin.getDefault( ).getPreferenceStore( ).setValue( "autoUpdates", autoUpdates.getSelection( ) );
    }

    private void setCodePageSelect( ) {
        // Checks every entry; the combo keeps one selection, so when several entries equal
        // codePage the last of them stays selected, and with no match the earlier selection is
        // left as it was.
        for ( int i = 0; i < codePageList.getItemCount( ); i++ ) {
            if ( codePage.equals( codePageList.getItem( i ) ) ) {
                codePageList.select( i );
            }
        }
    }
}
