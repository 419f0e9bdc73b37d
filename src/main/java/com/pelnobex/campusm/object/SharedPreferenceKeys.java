package com.pelnobex.campusm.object;

/**
 * Key names and values used in shared preferences. Changing a string orphans any values stored
 * under the old key.
 */
public class SharedPreferenceKeys {
	/**
	 * The shared preference key for the version of the application.
	 */
	public static final String APP_VERSION = "_appVersion";
	public static final String PROPERTYID = "_propid";
	public static final String POSTCODE = "_postcode";
	public static final String ADDRESS = "_address";
	public static final String PLANNING_RADIUS = "_planningradius";
	public static final String EMAIL_ADDRESS = "_emailaddress";


    public static final String LOCATION_PICKER_CBID = "_location_picker_cbid";
    public static final String LOCATION_PICKER_ADDRESS = "_location_picker_address";

	/**
	 * Prefix for keys that store prompt preferences.
	 */
	public static final String PROMPT_FOR_PREFIX = "promptfor_";

	/**
	 * Prefix for keys that store a last run time.
	 */
	public static final String LAST_RUNTIME_PREFIX = "last_runtime_";

	/**
	 * Stored values for keys that begin with PROMPT_FOR_PREFIX.
	 */
	public static final int PROMPT_NO_PROMPT = 1;
	public static final int PROMPT_NEVER = 2;

    /**
     * Preference key for whether the user has already been prompted for checkin notifications since the last auto prompt.
     */
    public static final String PREF_CHECKIN_NOTIS_SINCE_LAST_AUTO_PROMPT = "_prefCheckInSinceLastAutoPrompt";

}
