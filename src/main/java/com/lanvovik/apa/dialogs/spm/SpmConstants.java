package com.lanvovik.apa.dialogs.spm;

/**
 * Constants for the SPM processing 
 *
 */
public class SpmConstants {

 // List types
    public final String SPMLISTTYPE_DIRS            = "A03";
    public final String SPMLISTTYPE_LIBSPERSONAL    = "A04";
    public final String SPMLISTTYPE_LIBSCOMMON      = "A05";
    
    // Maximum number of entries for each list type
    public final int MAXENTRIES_A03   = 99;
    /**
     * Each limit applies to the list type code with the same suffix: A03 directories, A04 personal
     * libraries, A05 common libraries.
     */
    public final int MAXENTRIES_A04   = 20;
    public final int MAXENTRIES_A05   = 50;
 
    public final String STCAUTHLEVEL_ADMIN   = "ADMIN";
    public final String STCAUTHLEVEL_USER    = "USER";
    
    /**
     * These codes are not final, but the arrays below copy their values when the object is built,
     * so later reassignment does not reach the arrays.
     */
    public String FILETYPE_LISTING      = "L"; // COBOL compiler listing
    public String FILETYPE_ADATA        = "A"; // ADATA
    public String FILETYPE_LANGX        = "S"; // IDI LANGX file

    public String FILETYPE_SYSDEBUG     = "D";

    // DO NOT REORDER FILE TYPE ARRAYS !!!
    public String[] FILETYPES = { FILETYPE_LISTING, FILETYPE_ADATA, FILETYPE_LANGX, FILETYPE_SYSDEBUG };
    /**
     * Labels match FILETYPES by index, so both arrays must keep the same order and length.
     */
    public String[] FILETYPELABELS = { Messages.getString("SPM.FileType.Listing"), 
                                       Messages.getString("SPM.FileType.Adata"),
                                       Messages.getString("SPM.FileType.Langx"),
                                       Messages.getString("SPM.FileType.Sysdebug"), };
	

	
    public String REPOSITORY_3RDPARTY   = "T";
    public String REPOSITORY_OTHER      = "O";

    // DO NOT REORDER REPOSITORY ARRAYS !!!
    public String[] REPOSITORIES = { REPOSITORY_OTHER, REPOSITORY_3RDPARTY };
    /**
     * Labels match REPOSITORIES by index; OTHER is first, so index 0 is "O" and index 1 is "T".
     */
    public String[] REPOSITORYLABELS  = { Messages.getString("SPM.Repository.Other"), 
                                          Messages.getString("SPM.Repository.3rdParty") };
}
