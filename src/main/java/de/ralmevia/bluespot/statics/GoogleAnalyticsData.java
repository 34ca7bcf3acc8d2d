/*
 * Holds analytics custom-variable settings: three variable names, three scope codes numbered 1 to
 * 3, five slot indices 1 to 5, and an interval value of 30.
 */
package de.ralmevia.bluespot.statics;

public class GoogleAnalyticsData {

	public static final String CUSTOMVAR_NAME_APP_VERSION = "app_version";
	public static final String CUSTOMVAR_NAME_APP_UIID = "app_uiid";
	public static final String CUSTOMVAR_NAME_FAV_COUNT = "fav_count";
	
	// SUPPRESS CHECKSTYLE line
	public static final int CUSTOMVAR_SCOPE_VISITOR = 1, CUSTOMVAR_SCOPE_SESSION = 2, CUSTOMVAR_SCOPE_PAGE = 3;
	
	public static final int ANALYTICS_INTERVAL = 30;
	public static final int CUSTOMVAR_INDEX_1 = 1;
	public static final int CUSTOMVAR_INDEX_2 = 2;
	public static final int CUSTOMVAR_INDEX_3 = 3;
	public static final int CUSTOMVAR_INDEX_4 = 4;
	public static final int CUSTOMVAR_INDEX_5 = 5;
	
}
