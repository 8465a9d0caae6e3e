/*
 * Holds short string keys for stored settings, grouped by feature with shared letter prefixes. The
 * p keys cover payment, rating, launch info and the first question. The m keys cover the Xiaomi
 * push SDK, k the avatar, and t weight loss, top-up, blocking and events. The w keys cover the
 * step counter, and n and phpc cover news and health plans. Only the values matter for storage, so
 * renaming a constant is harmless, but changing a value loses what was saved under the old key.
 * Each value must stay unique, or two settings would overwrite each other.
 */
package me.garsavio.healthtool;

public class PK {

	public static final String KEY_PAY_METHOD = "p1";
	
	public static final String KEY_ASK_PHONE = "p2";
	
	/**
	 * Launch time and version are stored under separate keys so each can be read alone.
	 */
	public static final String KEY_LAUNCH_TIME = "p3";
	public static final String KEY_LAUNCH_VERSION = "p4";
	
	public static final String KEY_RATED = "p5";
	
	public static final String KEY_FIRST_PROBLEM = "p6";
	
	public static final String KEY_VIP_ENABLED = "p8";
	
	// Xiaomi PushSDK
	public static final String KEY_MIPUSH_INIT = "m1";
	public static final String KEY_MIPUSH_SET_ALIAS = "m2";
	public static final String KEY_MIPUSH_RECEIVED_NEWS = "m3"; 
	public static final String KEY_MIPUSH_RECEIVED_TIP = "m4";  
	public static final String KEY_MIPUSH_SUBSCRIBE = "m5"; 
	
	// modify avatar
	public static final String KEY_AVATAR_GENDER = "k1";
	public static final String KEY_AVATAR_AGE = "k2";
	
	// lose weight 
	public static final String KEY_LOSE_WEIGHT_WEIGHT = "t3";
	public static final String KEY_LOSE_WEIGHT_NICKNAME = "t4";
	public static final String KEY_LOSE_WEIGHT_PHOTO_PATH = "t5";
	public static final String KEY_LOSE_WEIGHT_ICON_PATH = "t6";
	public static final String KEY_LOSE_WEIGHT_RECORD_DAY = "t7";
	
	public static final String KEY_RECHARGE_PHONE_CARD_NUM = "t8";
	
 
	public static final String KEY_BLOCK_MESSAGE = "t9";
	
	public static final String KEY_CYACT ="t10" ;
	
	public static final String KEY_LAST_SHOWED_CYACT_ID ="t11" ;
	
	
	/**
	 * Step-counter user profile keys: gender, height and weight.
	 */
	public static final String KEY_STEP_COUNTER_GENDER = "w11";
	public static final String KEY_STEP_COUNTER_HEIGHT = "w12";
	public static final String KEY_STEP_COUNTER_WEIGHT = "w13";
	/**
	 * Marks whether the step counter has run before.
	 */
	public static final String KEY_STEP_COUNTER_RUNNING = "w14";	// whether step counter has been ran
	/**
	 * The date-valued keys record the day a prompt was shown or a reward taken, so it can be
	 * limited to once per day.
	 */
	public static final String KEY_STEP_COUNTER_5000_SHOWN_DATE = "w15";
	public static final String KEY_STEP_COUNTER_RECORD_SHOWN_DATE = "w16";
	public static final String KEY_STEP_COUNTER_5000_GOLD_TAKEN_DATE = "w17";
	/**
	 * Uses the "wsc" prefix instead of plain "w", so lookups by the w pattern must include it.
	 */
	public static final String KEY_STEP_COUNTER_ACTIVITY_SHOWN_DATE = "wsc18";
	
	public static final String KEY_TELECOM_PROMO_VISITED = "t00";
	
	public static final String KEY_READ_NEWS = "n1";
	
	public static final String KEY_HEALTH_PLAN_CHANGE = "phpc";
	
}
