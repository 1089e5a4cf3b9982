/*
 * Parses BER-TLV data written as a hex string, as found in EMV card responses, into a map from tag
 * hex to value hex, and looks up human-readable tag names in a fixed table. decodeTLV reads one
 * tag, its length and its value and stores them in tlvMap. It then calls itself on the value when
 * the tag is constructed, and on the bytes after the value, so one call fills the map with nested
 * and sibling elements in reading order. Callers read the result through getTlvMap and may pass
 * any key to gettagEMVMessage for a label. The map is shared instance state that decodeTLV never
 * clears between decodes.
 */
package com.norbelor.ezygas;

import java.util.LinkedHashMap;
import java.util.Map;

public class TLVDecoder {

    public static final String TLV_TAG = "Tlv";
    /**
     * Each entry is a tag in uppercase hex and its name, separated by a semicolon.
     * gettagEMVMessage splits on ';' and takes the second piece, so a name containing a semicolon
     * would be cut short there. If two entries ever shared a tag, the one earlier in the array
     * would win, because the lookup returns on the first match.
     */
    static public final String[] TAG_EMV_TABLE = {
            "06;Object Identifier (OID)",
            "41;Country Code",
            "42;Issuer Identification Number (IIN)",
            "4F;Application Identifier (AID) - card",
            "50;Application Label",
            "51;File reference data element",
            "52;Command APDU",
            "53;Discretionary data (or template)",
            "61;Application Template",
            "6F;File Control Information (FCI) Template",
            "73;Directory Discretionary Template",
            "84;Dedicated File (DF) Name",
            "88;Short File Identifier (SFI)",
            "A5;File Control Information (FCI) Proprietary Template",
            "5F50;Issuer URL",
            "57;Track 2 Equivalent Data",
            "5A;Application Primary Account Number (PAN)",
            "70;Record Template (EMV Proprietary)",
            "71;Issuer Script Template 1",
            "72;Issuer Script Template 2",
            "77;Response Message Template Format 2",
            "80;Response Message Template Format 1",
            "81;Amount, Authorised (Binary)",
            "82;Application Interchange Profile",
            "83;Command Template",
            "86;Issuer Script Command",
            "87;Application Priority Indicator",
            "89;Authorisation Code",
            "8A;Authorisation Response Code",
            "8C;Card Risk Management Data Object List 1 (CDOL1)",
            "8D;Card Risk Management Data Object List 2 (CDOL2)",
            "8E;Cardholder Verification Method (CVM) List",
            "8F;Certification Authority Public Key Index - card",
            "90;Issuer Public Key Certificate",
            "91;Issuer Authentication Data",
            "92;Issuer Public Key Remainder",
            "93;Signed Static Application Data",
            "94;Application File Locator (AFL)",
            "95;Terminal Verification Results (TVR)",
            "97;Transaction Certificate Data Object List (TDOL)",
            "98;Transaction Certificate (TC) Hash Value",
            "99;Transaction Personal Identification Number (PIN) Data",
            "9A;Transaction Date",
            "9B;Transaction Status Information",
            "9C;Transaction Type",
            "9D;Directory Definition File (DDF) Name",
            "5F20;Cardholder Name",
            "5F24;Application Expiration Date",
            "5F25;Application Effective Date",
            "5F28;Issuer Country Code",
            "5F2A;Transaction Currency Code",
            "5F2D;Language Preference",
            "5F30;Service Code",
            "5F34;Application Primary Account Number (PAN) Sequence Number",
            "5F36;Transaction Currency Exponent",
            "5F53;International Bank Account Number (IBAN)",
            "5F54;Bank Identifier Code (BIC)",
            "5F55;Issuer Country Code (alpha2 format)",
            "5F56;Issuer Country Code (alpha3 format)",
            "9F01;Acquirer Identifier",
            "9F02;Amount, Authorised (Numeric)",
            "9F03;Amount, Other (Numeric)",
            "9F04;Amount, Other (Binary)",
            "9F05;Application Discretionary Data",
            "9F06;Application Identifier (AID) - terminal",
            "9F07;Application Usage Control",
            "9F08;Application Version Number - card",
            "9F09;Application Version Number - terminal",
            "9F0B;Cardholder Name Extended",
            "9F0D;Issuer Action Code - Default",
            "9F0E;Issuer Action Code - Denial",
            "9F0F;Issuer Action Code - Online",
            "9F10;Issuer Application Data",
            "9F11;Issuer Code Table Index",
            "9F12;Application Preferred Name",
            "9F13;Last Online Application Transaction Counter (ATC) Register",
            "9F14;Lower Consecutive Offline Limit",
            "9F15;Merchant Category Code",
            "9F16;Merchant Identifier",
            "9F17;Personal Identification Number (PIN) Try Counter",
            "9F18;Issuer Script Identifier",
            "9F1A;Terminal Country Code",
            "9F1B;Terminal Floor Limit",
            "9F1C;Terminal Identification",
            "9F1D;Terminal Risk Management Data",
            "9F1E;Interface Device (IFD) Serial Number",
            "9F1F;[Magnetic Stripe] Track 1 Discretionary Data",
            "9F20;[Magnetic Stripe] Track 2 Discretionary Data",
            "9F21;Transaction Time (HHMMSS)",
            "9F22;Certification Authority Public Key Index - Terminal",
            "9F23;Upper Consecutive Offline Limit",
            "9F26;Application Cryptogram",
            "9F27;Cryptogram Information Data",
            "9F2D;ICC PIN Encipherment Public Key Certificate",
            "9F2E;ICC PIN Encipherment Public Key Exponent",
            "9F2F;ICC PIN Encipherment Public Key Remainder",
            "9F32;Issuer Public Key Exponent",
            "9F33;Terminal Capabilities",
            "9F34;Cardholder Verification (CVM) Results",
            "9F35;Terminal Type",
            "9F36;Application Transaction Counter (ATC)",
            "9F37;Unpredictable Number",
            "9F38;Processing Options Data Object List (PDOL)",
            "9F39;Point-of-Service (POS) Entry Mode",
            "9F3A;Amount, Authorised (Binary)",
            "9F3B;Application Reference Currency",
            "9F3C;Transaction Reference Currency Code",
            "9F3D;Transaction Reference Currency Exponent",
            "9F40;Additional Terminal Capabilities",
            "9F41;Transaction Sequence Counter",
            "9F42;Application Currency Code",
            "9F43;Application Reference Currency Exponent",
            "9F44;Application Currency Exponent",
            "9F45;Data Authentication Code",
            "9F46;ICC Public Key Certificate",
            "9F47;ICC Public Key Exponent",
            "9F48;ICC Public Key Remainder",
            "9F49;Dynamic Data Authentication Data Object List (DDOL)",
            "9F4A;Static Data Authentication Tag List",
            "9F4B;Signed Dynamic Application Data",
            "9F4C;ICC Dynamic Number",
            "9F4D;Log Entry",
            "9F4E;Merchant Name and Location",
            "9F4F;Log Format",
            "BF0C;File Control Information (FCI) Issuer Discretionary Data",
            "56;Track 1 Data",
            "9F66;Terminal Transaction Qualifiers",
            "9F6B;Track 2 Data",
            "9F6E;Visa Low-Value Payment (VLP) Issuer Authorisation Code",
            "9F29;Indicates the card's preference for the kernel on which the contactless application can be processed",
            "9F2A;The value to be appended to the ADF Name in the data field of the SELECT command, if the Extended Selection Support flag is present and set to 1"

    };

    /**
     * Holds every element decoded by this instance, keyed by tag hex exactly as it appeared in the
     * input (its case is not changed), with the value bytes as hex. LinkedHashMap keeps
     * first-insertion order, so an outer template comes before its children. A tag seen again
     * overwrites its value but keeps its first position.
     */
    public Map<String, String> tlvMap = new LinkedHashMap<String, String>();

    /**
     * Returns the name for a tag by scanning the table from the start and comparing the
     * upper-cased key with each entry's tag, or the empty string when no entry matches.
     * Upper-casing lets a key taken from lowercase input, such as "9f02", still find "9F02". A
     * null key throws NullPointerException from toUpperCase, which the catch clause does not
     * cover.
     */
    static public String gettagEMVMessage(String key) {
        String returnValue = "";
        try {
            key = key.toUpperCase();
            for (int i = 0; i < TAG_EMV_TABLE.length; i++) {
                // Every entry is split again on each call, so a lookup costs time in proportion to
                // the table size, and a tag near the end is found only after all earlier entries
                // have been split.
                String[] temp = TAG_EMV_TABLE[i].split(";");
                if (temp[0].equals(key)) {
                    returnValue = temp[1];
                    return returnValue;
                } else {
                    continue;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return TAG_EMV_TABLE[1].split(";")[1];
        }
        // Reached only when the loop ends without a match, giving an empty string rather than
        // null.
        return returnValue;
    }

    /* TLV Decoder: splits a hex-encoded TLV string into tag/value pairs in tlvMap,
       recursing into constructed tags and into the remaining data. */
    public void decodeTLV(String strTlvEncoded, int i) {
        // Decodes the first element of the hex string, then recurses. substring(0, length()) is
        // the whole string, so this test only checks that the input is non-empty, and an empty
        // string ends the recursion. The second argument is the caller's count of available bytes.
        // Following data is decoded only when that count exceeds the bytes this element used, so
        // passing the string length divided by two reaches every sibling, and a smaller count
        // drops the trailing ones. Non-hex text throws NumberFormatException, and a declared
        // length beyond the data throws ArrayIndexOutOfBoundsException; neither is caught.
        if (strTlvEncoded.substring(0, strTlvEncoded.length()).length() > 0) {
            // Splits the text into two-character byte strings; with an odd length, the integer
            // division drops the last single character. For "6F068401AA5001BB", aa becomes 6F, 06,
            // 84, 01, AA, 50, 01, BB.
            String[] aa = new String[strTlvEncoded.substring(0, strTlvEncoded.length()).length() / 2];

            for (int n = 0; n < strTlvEncoded.substring(0, strTlvEncoded.length()).length() / 2; n++) {
                String temp;
                temp = strTlvEncoded.substring(0, strTlvEncoded.length()).substring(n * 2, n * 2 + 2);
                aa[n] = temp;
            }
            // Bit 0x20 of the first tag byte marks a constructed element, whose value is itself
            // TLV data. When the bit is clear the element is primitive and its value is only
            // stored. For 0x6F the bit is set; for 0x84 and 0x50 it is clear.
            if ((Integer.valueOf(aa[0], 16) & 0x20) != 0x20) { //primitive
                // All five low bits set (0x1F) mean the tag continues into a second byte, as in
                // 5F20 or 9F02, and only one following tag byte is read. In this branch the tag is
                // a single byte, and the length byte is aa[1].
                if ((Integer.valueOf(aa[0], 16) & 0x1F) != 0x1F) {
                    String temp = "";
                    int k = 0;
                    int index = 2;
                    // A length byte of 0x81 means the real length is in the next byte and the
                    // value starts one byte later; any other byte is taken as the length itself.
                    // For 50 81 90 ..., k is 0x90 = 144 and index is 3.
                    if (Integer.valueOf(aa[1], 16) == 0x81) {
                        k = Integer.valueOf(aa[2], 16);
                        index = 3;
                    } else {
                        k = Integer.valueOf(aa[1], 16);
                    }
                    // Concatenates the k value bytes starting at index; a length of 00 leaves the
                    // value empty but still records the tag.
                    for (int l = index; l < k + index; l++) {
                        temp = temp + aa[l];
                    }
                    tlvMap.put(aa[0], temp);
                    // k + index is the number of bytes this element used. Only when the available
                    // count i is larger is there a next sibling, which is rebuilt as a string and
                    // decoded with its own remaining byte count.
                    if (i > k + index) {
                        String tempTLV = "";
                        for (int j = k + index; j < aa.length; j++) {
                            tempTLV += aa[j];
                        }
                        decodeTLV(tempTLV, aa.length - (k + index));
                    }
                } else {
                    String temp = "";
                    int k = 0;
                    // Two-byte tag: the length is at aa[2], so the value begins at index 3, or at
                    // 4 when aa[2] is 0x81 and aa[3] holds the length. For 5F20 03 414243, the key
                    // is "5F20" and the value is "414243".
                    int index = 3;
                    if (Integer.valueOf(aa[2], 16) == 0x81) {
                        k = Integer.valueOf(aa[3], 16);
                        index = 4;
                    } else {
                        k = Integer.valueOf(aa[2], 16);
                    }
                    for (int l = index; l < k + index; l++) {
                        temp = temp + aa[l];
                    }
                    // The key joins both tag bytes, so it has the same form as the two-byte
                    // entries in the table, such as 5F20 or 9F02.
                    tlvMap.put(aa[0] + aa[1], temp);
                    if (i > k + index) {
                        String tempTLV = "";
                        for (int j = k + index; j < aa.length; j++) {
                            tempTLV = tempTLV + aa[j];
                        }
                        decodeTLV(tempTLV, aa.length - (index + k));
                    }
                }
            } else { //constructed
                // Constructed with a one-byte tag: the whole value is stored under the template
                // tag and then decoded again, so its children are added as well.
                if ((Integer.valueOf(aa[0], 16) & 0x1F) != 0x1F) {
                    String temp = "";
                    int k = 0;
                    int index;

                    if (Integer.valueOf(aa[1], 16) == 0x81) {
                        k = Integer.valueOf(aa[2], 16);
                    } else {
                        k = Integer.valueOf(aa[1], 16);
                    }
                    if (Integer.valueOf(aa[1], 16) == 0x81) {
                        index = 3;
                    } else {
                        index = 2;
                    }
                    for (int l = index; l < k + index; l++) {
                        temp = temp + aa[l];
                    }
                    tlvMap.put(aa[0], temp);
                    // Children are decoded before the siblings that follow, which gives the map
                    // its depth-first order. Tracing 6F068401AA5001BB: 6F is stored with
                    // 8401AA5001BB. That value decodes to 84 = AA, whose remainder 5001BB then
                    // gives 50 = BB. With i of 8, the outer test 8 > 8 fails and decoding ends.
                    decodeTLV(temp, temp.length() / 2);
                    if (i > k + index) {
                        String tempTLV = "";
                        for (int j = k + index; j < aa.length; j++) {
                            tempTLV = tempTLV + aa[j];
                        }
                        // Here the sibling data is passed with the byte count of the whole current
                        // string rather than of the remainder. The count only feeds the
                        // greater-than test, and an empty remainder returns at once, so every
                        // following sibling is still reached.
                        decodeTLV(tempTLV, aa.length);
                    }
                } else {
                    String temp = "";
                    int k = 0;
                    int index;

                    // Constructed with a two-byte tag such as BF0C: the length is at aa[2], or at
                    // aa[3] after a 0x81 marker, and the value starts at index 3 or 4 to match.
                    if (Integer.valueOf(aa[2], 16) == 0x81) {
                        k = Integer.valueOf(aa[3], 16);
                    } else {
                        k = Integer.valueOf(aa[2], 16);
                    }
                    if (Integer.valueOf(aa[2], 16) == 0x81) {
                        index = 4;
                    } else {
                        index = 3;
                    }
                    for (int l = index; l < k + index; l++) {
                        temp = temp + aa[l];
                    }
                    tlvMap.put(aa[0] + aa[1], temp);
                    // As with one-byte templates, the children of a two-byte template are added to
                    // the map before any sibling after it.
                    decodeTLV(temp, temp.length() / 2);
                    if (i > k + 4) {
                        String tempTLV = "";
                        for (int j = k + index; j < aa.length; j++) {
                            tempTLV = tempTLV + aa[j];
                        }
                        decodeTLV(tempTLV, aa.length);
                    }
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes show up in this decoder, and
     * later decodes keep adding to what the caller holds.
     */
    public Map<String, String> getTlvMap() {
        return this.tlvMap;
    }

    /**
     * Replaces the map that later decodes write into; entries already decoded stay in the old map.
     */
    public void setTlvMap(Map<String, String> tlvMap) {
        this.tlvMap = tlvMap;
    }
}
