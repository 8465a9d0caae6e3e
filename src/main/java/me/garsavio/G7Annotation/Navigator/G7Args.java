package me.garsavio.G7Annotation.Navigator;

/**
 * This class is used to specify G7 framework specific parameters.
 */
public class G7Args {
	// these parameters could be used with both NV and AN
	public static final String ARG_LOGIN_URL = "an_login_url";		// target page of a successful login
	public static final String ARG_LOGIN_BUNDLE = "an_login_bundle";	// arguments of target url

	// only useful in the case of AN,
	public static final String ARG_NAV_URL = "an_url";				// url of this page
	/**
	 * These values must stay equal to AN's constants, because both classes read and write the same
	 * extras.
	 */
	public static final String ARG_NAV_FROM = "an_from";			// in case of a unassigned "ARG_NAV_URL"
}
