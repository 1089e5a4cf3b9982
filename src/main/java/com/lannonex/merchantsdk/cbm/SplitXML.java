/*
 * Parses the RD service's XML answers with an Android pull parser. Each Split method walks every
 * start tag to the end of the document and copies the attributes or text of its element into a new
 * holder object. Absent elements or attributes leave fields null, and malformed XML surfaces as
 * the parser's exception.
 */
package com.lannonex.merchantsdk.cbm;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the XML answers of the RD service: DEVICE_INFO, RD_SERVICE_INFO and PID_DATA.
 */
public class SplitXML {

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	public DeviceInfo SplitDeviceInfo(Context context, String xml) throws Exception {
		DeviceInfo info = new DeviceInfo();
		XmlPullParser parser = parser(xml);
		// When the XML has several DeviceInfo elements, the last one's attributes are kept.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("DeviceInfo")) {
				info.dpId = parser.getAttributeValue(null, "dpId");
				info.rdsId = parser.getAttributeValue(null, "rdsId");
				info.rdsVer = parser.getAttributeValue(null, "rdsVer");
				info.dc = parser.getAttributeValue(null, "dc");
				info.mi = parser.getAttributeValue(null, "mi");
				info.mc = parser.getAttributeValue(null, "mc");
			}
		}
		return info;
	}

	public RDServiceInfo SplitRDServiceInfo(String xml) throws Exception {
		RDServiceInfo info = new RDServiceInfo();
		XmlPullParser parser = parser(xml);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("RDService")) {
				info.status = parser.getAttributeValue(null, "status");
			}
		}
		return info;
	}

	public CaptureResponse SplitCaptureResponse(String xml) throws Exception {
		CaptureResponse response = new CaptureResponse();
		XmlPullParser parser = parser(xml);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Skey")) {
				// The ci attribute is read before nextText, which moves the parser past this start
				// tag.
				response.certExpiryDate = parser.getAttributeValue(null, "ci");
				// nextText leaves the parser on the end tag, so the loop's next() resumes after
				// this element.
				response.sessionKey = parser.nextText();
			} else if (parser.getName().equals("Hmac")) {
				response.hmac = parser.nextText();
			} else if (parser.getName().equals("Data")) {
				response.pidData = parser.nextText();
			}
		}
		return response;
	}
}
