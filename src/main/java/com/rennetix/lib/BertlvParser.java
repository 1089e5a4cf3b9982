/*
 * Walks the hex until fewer than four digits remain and recurses into constructed values, so only
 * primitive tags reach the map, in reading order. A repeated tag keeps its last value.
 */
package com.rennetix.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV (EMV) parser: hex in, tag to value (hex) out; constructed tags are opened. */
public class BertlvParser {

	public Map<String, String> parseData(String tlvHex) {
		Map<String, String> tags = new LinkedHashMap<String, String>();
		parse(tlvHex.toUpperCase(), tags);
		return tags;
	}

	private void parse(String hex, Map<String, String> tags) {
		int i = 0;
		while (i + 4 <= hex.length()) {
			int start = i;
			int first = Integer.parseInt(hex.substring(i, i + 2), 16);
			i += 2;
			// When the low five bits are set, the tag continues through bytes with the high bit
			// set, so 9F02 is one tag.
			if ((first & 0x1F) == 0x1F) {
				while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) {
					i += 2;
				}
				i += 2;
			}
			String tag = hex.substring(start, i);
			int length = Integer.parseInt(hex.substring(i, i + 2), 16);
			i += 2;
			// Above 0x80 the low bits count the length bytes: 82 01 00 gives 256, while 0x80
			// itself reads as 128.
			if (length > 0x80) {
				int bytes = length & 0x7F;
				length = Integer.parseInt(hex.substring(i, i + 2 * bytes), 16);
				i += 2 * bytes;
			}
			String value = hex.substring(i, i + 2 * length);
			i += 2 * length;
			if ((first & 0x20) != 0) {
				parse(value, tags);
			} else {
				tags.put(tag, value);
			}
		}
	}
}
