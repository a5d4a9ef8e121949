/*
 * Parses and builds the parameter strings carried in UBB tag values. These are a WIDTHxHEIGHT size
 * for images and formulas, a label bitmap URL whose query holds label and resId, and a
 * comma-separated key:value list for input tags. The parsers return a Pair and fall back to zeros
 * or empty text for blank input or input of the wrong shape.
 */
package com.vallenix.android.common.ubb;

import android.util.Pair;

import com.vallenix.android.common.util.NumberUtils;
import com.vallenix.android.common.util.StringUtils;
import com.vallenix.android.common.util.UrlUtils;

import java.util.List;

import org.apache.http.NameValuePair;

public class UbbUtils {

	public final static String UBB_SIZE_PARAM_DELIMITER = "x";

	public static final int INPUT_TYPE_INVALID = 0;
	public static final int INPUT_TYPE_BLANK = 1;
	
	public static final int INPUT_MIN_WIDTH = 6;
	
	/**
	 * @return width, height
	 */
	public static Pair<Integer, Integer> parseImageSize(String sz) {
		if (StringUtils.isBlank(sz) || !sz.contains(UBB_SIZE_PARAM_DELIMITER)) {
			return new Pair<Integer, Integer>(0, 0);
		}
		// "120x80" gives (120, 80), while "120", "120x" and "1x2x3" all give (0, 0). For "120x",
		// String.split drops the trailing empty part and leaves only one element.
		String[] szs = sz.split(UBB_SIZE_PARAM_DELIMITER);
		return szs.length == 2 ? new Pair<Integer, Integer>(NumberUtils.toInt(szs[0]), NumberUtils.toInt(szs[1])) 
								: new Pair<Integer, Integer>(0, 0);
	}
	
	/**
	 * @return width, height
	 */
	public static Pair<Float, Float> parseFormulaSize(String sz) {
		if (StringUtils.isBlank(sz) || !sz.contains(UBB_SIZE_PARAM_DELIMITER)) {
			return new Pair<Float, Float>(0.f, 0.f);
		}
		// The shape rules are the same as in parseImageSize: anything other than exactly two parts
		// around the x gives (0, 0).
		String[] szs = sz.split(UBB_SIZE_PARAM_DELIMITER);
		return szs.length == 2 ? new Pair<Float, Float>(NumberUtils.toFloat(szs[0]), NumberUtils.toFloat(szs[1])) 
								: new Pair<Float, Float>(0.f, 0.f);
	}
	
	public static String genLabelBitmapUrl(String label, int resId, String theme) {
		// Only the label goes through UrlUtils.encodeUrl; resId is written as a decimal number and
		// theme is inserted as given.
		return String.format("uni://label?label=%s&resId=%d&theme=%s", UrlUtils.encodeUrl(label), resId, theme);
	}
	
	/**
	 * @return label, resId
	 */
	public static Pair<String, Integer> parseLabelParam(String labelUrl) {
		if (StringUtils.isBlank(labelUrl)) {
			return new Pair<String, Integer>("", 0);
		}
		
		String query = UrlUtils.getQuery(labelUrl);
		String label = "";
		int resId = 0;
		
		// Each pair is scanned and key names must match exactly. A repeated label or resId
		// overwrites the earlier value, and a missing key leaves "" or 0.
		List<NameValuePair> pairs = UrlUtils.queryToPairs(query);
		for (NameValuePair pair : pairs) {
			if (pair.getName().equals("label")) {
				label = pair.getValue();
			}
			if (pair.getName().equals("resId")) {
				resId = NumberUtils.toInt(pair.getValue(), 0);
			}
		}
		
		return new Pair<String, Integer>(label, resId);
	}
	
	/**
	 * <value>type:blank,size:4</value>
	 * @return type, size
	 */
	public static Pair<Integer, Integer> parseInput(String value) {
		if (StringUtils.isBlank(value)) {
			return new Pair<Integer, Integer>(0, 0);
		}
		
		int type = INPUT_TYPE_INVALID;
		int size = 0;
		String[] pairs = value.split(",");
		for (String pair : pairs) {
			// Pairs without exactly one colon are skipped, and any type other than blank leaves
			// INPUT_TYPE_INVALID.
			String[] subStrs = pair.split(":");
			if (subStrs.length != 2) {
				continue;
			}
			if ("type".equalsIgnoreCase(subStrs[0])) {
				if ("blank".equalsIgnoreCase(subStrs[1])) {
					type = INPUT_TYPE_BLANK;
				}
			} else if ("size".equalsIgnoreCase(subStrs[0])) {
				size = NumberUtils.toInt(subStrs[1]);
			}
		}
		// Blank inputs are widened to at least INPUT_MIN_WIDTH: "type:blank,size:4" gives (1, 6)
		// and "type:blank,size:10" gives (1, 10). Other types keep the parsed size.
		size = type == INPUT_TYPE_BLANK ? Math.max(size, INPUT_MIN_WIDTH) : size;
		return new Pair<Integer, Integer>(type, size);
	}
	
}
