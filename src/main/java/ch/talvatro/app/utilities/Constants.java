/*
 * Holds shared application constants: a sentinel id, the two entry cell kinds, a URL parameter
 * name, page type names and logging switches.
 */
package ch.talvatro.app.utilities;

public class Constants {

    public static final int INVALID_ID = -1;

    // Entry cell types.
    public enum EntryCellType {
        /**
         * The enum has exactly two kinds, so a switch over it needs only these two cases.
         */
        ENTRY_CELL_TYPE_SIMPLE,
        ENTRY_CELL_TYPE_EXTENDED
    };

    // url parameter names
    public static final String URL_PARAMETER_PARENT_ID      = "parent_id";

    // page types
    public static final String PAGE_TYPE_AGENDA_ENTRY           = "AgendaEntry";
    public static final String PAGE_TYPE_INTERACTIVE_MAP_ENTRY  = "InteractiveMapEntry";
    public static final String PAGE_TYPE_SIGHT                  = "Sight";
    public static final String PAGE_TYPE_STREET_MAP_ENTRY       = "StreetMapEntry";
    public static final String PAGE_TYPE_ENTRY                  = "Entry";
    public static final String PAGE_TYPE_OPENING_HOURS_ENTRY    = "OpeningHoursEntry";

    /**
     * Being static final, these flags and LOGLEVEL are constant expressions, so any branch guarded
     * by a false flag is dead code.
     */
    public static final boolean DEBUG = false;
    public static final boolean INFO  = false;
    public static final boolean WARN  = false;

    public static final int LOGLEVEL = 0;
}
