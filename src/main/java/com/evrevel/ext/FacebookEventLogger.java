/*
 * Forwards game analytics events to a Facebook AppEventsLogger through static methods, so callers
 * need no reference to an instance. Constructing an instance stores the logger and publishes the
 * instance in a static field. Every static method first checks that field and its logger, and
 * silently drops the event when either is null, so calls made before construction are lost.
 * Spent-credit events translate an integer code into one of the string tags declared at the top.
 */
package com.evrevel.ext;

import android.os.Bundle;

import com.facebook.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEventLogger {
	
	/**
	 * String tags sent as fb_content_type; each pairs with the int code of the same name below.
	 */
	public static final String CW_BOSS_NRG_STRING 			= "bossnrg";
	public static final String CW_PVE_NRG_STRING				= "pvenrg";
	public static final String CW_PVP_NRG_STRING				= "pvpnrg";	
	public static final String CW_STAGE_DEFEAT_STRING	= "stagedefeat";
	public static final String CW_SYSTEM_SCAN_STRING		= "systemscan";
	public static final String CW_TRAP_PURCHASE_STRING  = "trappurchase";
	public static final String CW_SERVER_HC_UPGRADE_STRING = "serverhcupgrade";
	public static final String CW_HC_SPECIAL_ATK_STRING = "hcspecialatk";
	
	/**
	 * Codes accepted by cw_spent_credits, whose switch maps each one to its tag, so adding a kind
	 * needs a code, a tag and a case.
	 */
	public static final int CW_BOSS_NRG_INT 								= 0;
	public static final int CW_PVE_NRG_INT									= 1;
	public static final int CW_PVP_NRG_INT									= 2;
	public static final int CW_STAGE_DEFEAT_INT							= 3;
	public static final int CW_SYSTEM_SCAN_INT							= 4;
	public static final int CW_TRAP_PURCHASE_INT						= 5;
	public static final int CW_SERVER_HC_UPGRADE_INT				= 6;
	public static final int CW_HC_SPECIAL_ATK_INT = 7;
	
	private AppEventsLogger logger;
	
	/**
	 * Set by the constructor and read by every static method; the most recently constructed
	 * instance replaces any earlier one.
	 */
	static FacebookEventLogger instance;
	
	public FacebookEventLogger(AppEventsLogger logger){
		this.logger = logger;;		
		instance = this;
	}
	
    public static void achieved_level(int level)
    {
      if(instance != null && instance.logger != null) {
    	  Bundle level_params = new Bundle();
    	  // The level goes out as a decimal string, e.g. level 12 becomes fb_level "12".
    	  level_params.putString("fb_level", Integer.toString(level));
    	  instance.logger.logEvent("fb_mobile_level_achieved", level_params);
      }
    }
	
    public static void completed_tutorial(int tutorial_hash)
    {
      if(instance != null && instance.logger != null) {
	      Bundle tutorial_params = new Bundle();
	      tutorial_params.putString("fb_content_id", Integer.toString(tutorial_hash));
	      instance.logger.logEvent("fb_mobile_tutorial_completion", tutorial_params);
      }
    }
    
    public static void iap_purchase(float purchase_amount)
    {
      if(instance != null && instance.logger != null) {
    	// The currency is always USD; the float amount is widened to double before becoming a
    	// BigDecimal.
    	instance.logger.logPurchase(BigDecimal.valueOf(purchase_amount), Currency.getInstance("USD"));
      }
    }
    
    public static void fought_boss()
    {
        if(instance != null && instance.logger != null) {
      	instance.logger.logEvent("foughtBoss");
        }
    }
    
    public static void fought_pvp()
    {
        if(instance != null && instance.logger != null) {
      	instance.logger.logEvent("foughtPVP");
        }
    }
    
    public static void fought_friend()
    {
        if(instance != null && instance.logger != null) {
      	instance.logger.logEvent("foughtFriend");
        }
    }
    
    /**
     * hc_value, widened to double, becomes the event's value and the credit kind becomes
     * fb_content_type, e.g. hc_value 50 with credit_type 4 logs 50.0 with type "systemscan".
     */
    public static void cw_spent_credits(int hc_value, int credit_type)
    {
        if(instance != null && instance.logger != null) {
    	  double credits_value = hc_value;
	      Bundle credits_params = new Bundle();
	      String type = "";
	      // A code outside 0 to 7 matches no case, so type keeps its initial value and the event
	      // is still sent.
	      switch(credit_type){
	        case CW_BOSS_NRG_INT: {
	          type = CW_BOSS_NRG_STRING;
	          break;
	        }
	        case CW_PVE_NRG_INT: {
	          type = CW_PVE_NRG_STRING;
	          break;
	        }
	        case CW_PVP_NRG_INT: {
	          type = CW_PVP_NRG_STRING;
	          break;
	        }
	        case CW_STAGE_DEFEAT_INT: {
	          type = CW_STAGE_DEFEAT_STRING;
	          break;
	        }
	        case CW_SYSTEM_SCAN_INT: {
	          type = CW_SYSTEM_SCAN_STRING;
	          break;
	        }
	        case CW_TRAP_PURCHASE_INT: {
	          type = CW_TRAP_PURCHASE_STRING;
	          break;
	        }
	        case CW_SERVER_HC_UPGRADE_INT: {
	        	type = CW_SERVER_HC_UPGRADE_STRING;
	        	break;
	        }
	        case CW_HC_SPECIAL_ATK_INT: {
	        	type = CW_HC_SPECIAL_ATK_STRING;
	        	break;
	        }
	      };
	      
	      credits_params.putString("fb_content_type", type);
	      instance.logger.logEvent("fb_mobile_spent_credits", credits_value, credits_params);
        }
    }
}
