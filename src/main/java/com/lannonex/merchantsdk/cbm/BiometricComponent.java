/*
 * Stores fingerprint-capture data: raw, WSQ and bitmap images with their dimensions, quality
 * scores, ISO templates including four per-attempt slots, session and timestamp strings,
 * certificate bytes and short metadata strings. Instance fields are reached only through plain
 * getters and setters with no validation, and byte arrays are stored and returned by reference, so
 * callers share them. The USB manager, USB device and capture timeout are static and shared by
 * every instance, while a separate instance field also holds a device. Int fields that start at -1
 * stay -1 until their setter runs.
 */
package com.lannonex.merchantsdk.cbm;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class BiometricComponent{

	private static final String ACTION_USB_PERMISSION = "com.Precision.Component.FP.BiomSDK.USB_PERMISSION";
	private int captureAttempt;
	
	private int width;
	private int height;
	
	private byte[] raw;
	private byte[] wsqImage = null;
	private int imageQuality;
	/**
	 * Public and static, so it can be changed directly as well as through setCaptureTimeOut, and
	 * all instances see one value; it starts at 0.
	 */
	public static int captureTimeOut;
	private boolean is2FArequired;
	
	// Finger Print Variables
	private  byte[] isoTemplate;
	private  byte[] byRawImageData = null;
	/**
	 * Separate from width and height; stays -1 until setiImageHeight or setiImageWidth runs.
	 */
	private  int iImageHeight = -1;
	private  int iImageWidth = -1;
	
	private  String strISOTemplate = null;
	private  String pidData = null;
	private  String hMacData = null;
	private  String sessionKey = null;
	private  String timeStamp = null;
	private  String certExpiryDate = null;
	private  String serialNumber = null;
	private  byte[] uidaiCert = null;
	private  Bitmap bitmapImage = null;
	private  String isoImage = null;
	private  byte[] isoTemplateAttempt1 = null;
	private  byte[] isoTemplateAttempt2 = null;
	private  byte[] isoTemplateAttempt3 = null;
	private  byte[] isoTemplateAttempt4 = null;
	
	/**
	 * Static and public, so they are shared by all instances and can be set without the setters;
	 * distinct from the instance field device.
	 */
	public static UsbManager mManager;
	public static UsbDevice mDevice;


	/**
	 * Per-instance device, read and written through getDevice and setDevice rather than the static
	 * mDevice.
	 */
	UsbDevice device = null;
	byte[] authCertificate = null;
	private boolean uidaiEncryptionRequired = false;
	byte[] liveTemplate = null;
	Context context;
	/**
	 * Backs getImagequality and setImagequality, not imageQuality; it starts at -1 while
	 * imageQuality starts at 0.
	 */
	int imageQualityScore = -1;
	private int nfiq = -1;
	private int logStatus = -1;

	private int templateTrimmingCount = -1;
		
		
	// RD Meta Data variables
	String dpId = "";
	String rdsId = "";
	String rdsVer = "";
	String dc = "";
	String mi = "";
	String mc = "";
	
	

	public static String getActionUsbPermission() {
		return ACTION_USB_PERMISSION;
	}
	
	public static int getCaptureTimeOut() {
		return captureTimeOut;
	}

	public static UsbDevice getmDevice() {
		return mDevice;
	}

	public static UsbManager getmManager() {
		return mManager;
	}

	public static void setCaptureTimeOut(int captureTimeOut) {
		BiometricComponent.captureTimeOut = captureTimeOut;
	}

	public static void setmDevice(UsbDevice mDevice) {
		BiometricComponent.mDevice = mDevice;
	}

	public static void setmManager(UsbManager mManager) {
		BiometricComponent.mManager = mManager;
	}

	/**
	 * Returns the stored array itself, so writes through it change this object's state.
	 */
	public byte[] getAuthCertificate() {
		return authCertificate;
	}

	public Bitmap getBitmapImage() {
		return bitmapImage;
	}

	public byte[] getByRawImageData() {
		return byRawImageData;
	}

	public int getCaptureAttempt() {
		return captureAttempt;
	}

	public String getCertExpiryDate() {
		return certExpiryDate;
	}

	public String getDc() {
		return dc;
	}

	public UsbDevice getDevice() {
		return device;
	}

	public String getDpId() {
		return dpId;
	}

	public String getHMacData() {
		return hMacData;
	}

	public int getHeight() {
		return height;
	}

	public boolean is2FArequired() {
		return is2FArequired;
	}

	public String getISOImage() {
		return isoImage;
	}

	/**
	 * Reads imageQuality; getImagequality below reads imageQualityScore.
	 */
	public int getImageQuality() {
		return imageQuality;
	}

	public int getImagequality() {
		return imageQualityScore;
	}

	public byte[] getIsoTemplate() {
		return isoTemplate;
	}

	public byte[] getIsoTemplateAttempt1() {
		return isoTemplateAttempt1;
	}

	public byte[] getIsoTemplateAttempt2() {
		return isoTemplateAttempt2;
	}

	public byte[] getIsoTemplateAttempt3() {
		return isoTemplateAttempt3;
	}

	public byte[] getIsoTemplateAttempt4() {
		return isoTemplateAttempt4;
	}

	public byte[] getLiveTemplate() {
		return liveTemplate;
	}

	public int getLogstatus() {
		return logStatus;
	}

	public String getMc() {
		return mc;
	}

	public String getMi() {
		return mi;
	}

	public int getNFIQ() {
		return nfiq;
	}

	public String getPIDData() {
		return pidData;
	}

	public byte[] getRaw() {
		return raw;
	}



	public String getRdsId() {
		return rdsId;
	}

	public String getRdsVer() {
		return rdsVer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getStrISOTemplate() {
		return strISOTemplate;
	}

	/**
	 * Returns templateTrimmingCount, which is -1 until setTemplateTrimingCount is called.
	 */
	public int getTemplateTrimingCount() {
		return templateTrimmingCount;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public boolean isUIDAIEncryptionRequired() {
		return uidaiEncryptionRequired;
	}

	public byte[] getUidaiCert() {
		return uidaiCert;
	}

	public int getWidth() {
		return width;
	}

	public byte[] getWsqImage() {
		return wsqImage;
	}

	public int getiImageHeight() {
		return iImageHeight;
	}

	public int getiImageWidth() {
		return iImageWidth;
	}
	
	
	/**
	 * Null until setmContext is called.
	 */
	public Context getmContext() {
		return context;
	}

	public void setAuthCertificate(byte[] authCertificate) {
		this.authCertificate = authCertificate;
	}

	public void setBitmapImage(Bitmap bitmapImage) {
		this.bitmapImage = bitmapImage;
	}

	public void setByRawImageData(byte[] byRawImageData) {
		this.byRawImageData = byRawImageData;
	}

	/**
	 * Stores any int, with no bounds check.
	 */
	public void setCaptureAttempt(int attempt) {
		captureAttempt = attempt;
	}

	public void setCertExpiryDate(String certExpiryDate) {
		this.certExpiryDate = certExpiryDate;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public void setDevice(UsbDevice device) {
		this.device = device;
	}

	public void setDpId(String dpId) {
		this.dpId = dpId;
	}

	public void setHMacData(String hMacData) {
		this.hMacData = hMacData;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setISOImage(String isoImage) {
		this.isoImage = isoImage;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public void setImagequality(int imageQualityScore) {
		this.imageQualityScore = imageQualityScore;
	}

	public void setIs2FArequired(boolean is2FArequired) {
		this.is2FArequired = is2FArequired;
	}
	
	public void setIsoTemplate(byte[] isoTemplate) {
		this.isoTemplate = isoTemplate;
	}

	public void setIsoTemplateAttempt1(byte[] isoTemplateAttempt1) {
		this.isoTemplateAttempt1 = isoTemplateAttempt1;
	}

	public void setIsoTemplateAttempt2(byte[] isoTemplateAttempt2) {
		this.isoTemplateAttempt2 = isoTemplateAttempt2;
	}

	public void setIsoTemplateAttempt3(byte[] isoTemplateAttempt3) {
		this.isoTemplateAttempt3 = isoTemplateAttempt3;
	}

	public void setIsoTemplateAttempt4(byte[] isoTemplateAttempt4) {
		this.isoTemplateAttempt4 = isoTemplateAttempt4;
	}

	public void setLiveTemplate(byte[] liveTemplate) {
		this.liveTemplate = liveTemplate;
	}

	public void setLogstatus(int logStatus) {
		this.logStatus = logStatus;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public void setMi(String mi) {
		this.mi = mi;
	}

	public void setNFIQ(int nfiq) {
		this.nfiq = nfiq;
	}

	public void setPIDData(String pidData) {
		this.pidData = pidData;
	}

	/**
	 * Keeps the caller's array without copying it.
	 */
	public void setRaw(byte[] raw) {
		this.raw = raw;
	}
	
	public void setmContext(Context context) {
		this.context = context;
	}

	public void setRdsId(String rdsId) {
		this.rdsId = rdsId;
	}

	public void setRdsVer(String rdsVer) {
		this.rdsVer = rdsVer;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setStrISOTemplate(String strISOTemplate) {
		this.strISOTemplate = strISOTemplate;
	}

	public void setTemplateTrimingCount(int templateTrimmingCount) {
		this.templateTrimmingCount = templateTrimmingCount;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setUIDAIEncryptionRequired(boolean uidaiEncryptionRequired) {
		this.uidaiEncryptionRequired = uidaiEncryptionRequired;
	}

	public void setUidaiCert(byte[] uidaiCert) {
		this.uidaiCert = uidaiCert;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setWsqImage(byte[] wsqImage) {
		this.wsqImage = wsqImage;
	}

	/**
	 * Sets only iImageHeight; height is set separately through setHeight.
	 */
	public void setiImageHeight(int iImageHeight) {
		this.iImageHeight = iImageHeight;
	}

	public void setiImageWidth(int iImageWidth) {
		this.iImageWidth = iImageWidth;
	}

}
