/*
 * Holds string constants that name broadcast actions and one extra key. Senders and receivers can
 * use the same values through them. The filters cover home messages, payment, first question
 * asked, plan subscription, badges, sharing, login changes and step-counter events. Each value
 * must stay unique, or receivers for one event would also catch another.
 */
package me.garsavio.healthtool;

public class GarsavioIntent {

	public static final String HOME_MESSAGE_FILTER = "home_message";

    public static final String PAYMENT_SUCCEED_FILTER = "payment_succeed";
    public static final String PROBLEM_ASKED_FILTER = "first_problem";

    public static final String PLAN_SUBSCRIBED_FILTER = "plan_subscribed";

    public static final String SHOW_CYACT ="show_cyact";

    public static final String BADGE_FILTER = "badges";

    public static final String SHARE_SUCCEED_FILTER = "share_succeed";

    public static final String LOGIN_CHANGED ="login_changed";
    /**
     * Extra key for a number sent with one of these broadcasts.
     */
    public static final String KEY_NUMBER ="num";

    /** Notify that step-counter service state changed */
    public static final String STEP_COUNTER_RUNNING_STATE_CHANGED = "STEP_COUNTER_RUNNING_STATE_CHANGED";
    
    /** Notify that new step counted */
    public static final String STEP_COUNTER_STEPS_CHANGED = "STEP_COUNTER_STEPS_CHANGED";
    
    /** Notify that the steps has been visited */
    public static final String STEP_COUNTER_STEPS_VISITED = "STEP_COUNTER_STEPS_VISITED";
	
}
