/*
 * Holds fixed strings (a notification flag, empty mobile and email values, two action names) and
 * two reassignable endpoint URLs.
 */
package com.norbelor.ezygas;

public class ConstantsPogoApi
{
 public static final String notif = "N";
 public static final String str_mobile = "";
 public static final String str_email = "";
 public static final String READ_CARD = "READ_CARD";
 public static final String MAKE_PAYMENT = "MAKE_PAYMENT";
 
 
  public static  String file_url = "http://203.0.113.10:8809/dls/interapppogo";
 public static String pogo_version_url = "https://web.mobiquitypayplus.com/VersionCheck/getVersion";
}
