/*
 * Derives product name, class code and product code for a record from coding rules, each rule
 * being a '+'-separated list of parts with optional width formats. The constructor installs a
 * default PROD_CODE rule and the id fields whose placeholder values count as empty, then prepare
 * parses rule texts into the parallel ruleParts and ruleFormats lists keyed by target field.
 * calculate asks fieldsRelated which targets depend on the changed fields, narrows them to
 * calculateOnly, and builds each through formatValue. A target without parsed parts just gets its
 * stored value back.
 */
package com.jalratro.crosslink.product.document.util;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ProductFieldGenerator {

	/**
	 * Target fields, in the order fieldsRelated reports them.
	 */
	private String[] codeFieldNames = new String[]{"PROD_NAME", "PROD_CLS_CODE", "PROD_CODE"};

	/**
	 * Per target field, the rule parts in order; index i matches index i of that field's list in
	 * ruleFormats.
	 */
	private HashMap<String, ArrayList<String>> ruleParts = new HashMap<String, ArrayList<String>>();

	/**
	 * Width formats parallel to ruleParts, such as "[0]3", "4[ ]", or "0" when a part had none.
	 */
	private HashMap<String, ArrayList<String>> ruleFormats = new HashMap<String, ArrayList<String>>();

	/**
	 * Record fields whose unknown-id number or "#" string is treated as absent, so that part
	 * resolves to an empty string before padding.
	 */
	private HashSet<String> idFields = new HashSet<String>();

	private String unitProdPrefix = "";

	/**
	 * Concatenates each resolved, padded and upper-cased part; a part that is not a record field,
	 * a year token, AUTO_NUM or a quoted literal resolves to empty.
	 */
	private Object formatValue(Record rec, String fieldName) {
		ArrayList<String> strParts = this.ruleParts.get(fieldName);
		ArrayList<String> strFormats = this.ruleFormats.get(fieldName);
		if(strParts == null || strParts.size() == 0) {
			return rec.getField(fieldName).getAsObject();
		}
		else {
			String value = "";
			// Only non-shared records get the prefix, and only on the two code fields, never on
			// PROD_NAME.
			if(!BoolStr.getBoolean(rec.getField("SHARED").getString())
					&& (fieldName.equals("PROD_CLS_CODE") || fieldName.equals("PROD_CODE"))) {
				value += unitProdPrefix;    //normal unit product prefix
			}
			for(int i = 0; i < strParts.size(); i++) {
				String part = strParts.get(i);
				if(part == null || part.length() <= 0) {
					continue;
				}
				String strFormat = strFormats.get(i);
				char pad = '0';
				boolean padLeft = false;
				// "[c]n" pads on the left with c, "n[c]" pads on the right
				if(strFormat.length() > 3) {
					if(strFormat.charAt(0) == '[' && strFormat.charAt(2) == ']') {
						pad = strFormat.charAt(1);
						strFormat = strFormat.substring(3);
						padLeft = true;
					}
					else if(strFormat.charAt(strFormat.length() - 3) == '['
							&& strFormat.charAt(strFormat.length() - 1) == ']') {
						pad = strFormat.charAt(strFormat.length() - 2);
						// This cuts the three pad characters, so "5[x]" yields "5" with pad 'x'.
						strFormat = strFormat.substring(0, strFormat.length() - 3);
					}
				}
				// A non-numeric or empty format leaves length 0, which skips padding and
				// truncation and makes AUTO_NUM empty.
				int length = 0;
				try {
					length = Integer.parseInt(strFormat);
				}
				catch(Exception e) {
				}
				String str = "";
				boolean bExist = false;
				if(rec.getField(part) != null) {
					if(!rec.getField(part).isNull()) {
						bExist = true;
						if(idFields.contains(part)) {
							int type = rec.getFormat().getField(part).getType();
							// an unknown numeric id or a "#" string id counts as empty
							if((type == 1 && rec.getField(part).getNumber().equals(Global.UNKNOWN_ID))
									|| (type == 22 && rec.getField(part).getString().equals("#"))) {
								bExist = false;
							}
						}
						if(bExist) {
							str = rec.getField(part).getAsObject().toString();
						}
					}
				}
				else if(part.equals("YEAR4")) {
					// Zero-fills YEAR_VAL before taking its tail, e.g. 987 becomes "0000987",
					// giving YEAR4 "0987", YEAR2 "87", YEAR1 "7".
					String year = "0000".concat(rec.getField("YEAR_VAL").getNumber().toString());
					str = year.substring(year.length() - 4);
				}
				else if(part.equals("YEAR2")) {
					String year = "0000".concat(rec.getField("YEAR_VAL").getNumber().toString());
					str = year.substring(year.length() - 2);
				}
				else if(part.equals("YEAR1")) {
					String year = "0000".concat(rec.getField("YEAR_VAL").getNumber().toString());
					str = year.substring(year.length() - 1);
				}
				else if(part.equals("AUTO_NUM")) {
					str = StringUtilities.stringOfChar('#', length);
				}
				else if(part.charAt(0) == '\'' && part.charAt(part.length() - 1) == '\'') {
					str = part.substring(1, part.length() - 1);
				}
				// Pads, then cuts to exactly length characters: left padding keeps the tail, e.g.
				// "7" with "[0]3" gives "007" and "ABCDE" gives "CDE"; right padding keeps the
				// head, e.g. "AB" with "4" gives "AB00".
				if(length > 0) {
					if(padLeft) {
						String padStr = StringUtilities.stringOfChar(pad, length).concat(str);
						str = padStr.substring(padStr.length() - length);
					}
					else {
						str = str.concat(StringUtilities.stringOfChar(pad, length)).substring(0, length);
					}
				}
				value += str.toUpperCase();
			}
			return value;
		}
	}

	public ProductFieldGenerator() {
		HashMap<String, Object> product_coding_rule = new HashMap<String, Object>();
		product_coding_rule.put("PRODUCT_CODING_RULE",
				"PROD_CLS_CODE+COLOR_CODE+SPEC_CODE+EDITION");
		idFields.addAll(Arrays.asList(new String[]{"COLOR_ID", "SPEC_ID", "EDITION"}));
		prepare(product_coding_rule);
	}

	/**
	 * Only the three coding-rule keys and UNIT_PROD_PREFIX are read; a rule key present here
	 * replaces that field's lists, while fields not mentioned keep their earlier lists.
	 */
	public void prepare(HashMap<String, Object> product_coding_rule) {
		Iterator<String> iRule = product_coding_rule.keySet().iterator();
		while(iRule.hasNext()) {
			String rule = iRule.next();
			if(rule.equals("PRODUCT_NAME_CODING_RULE") || rule.equals("PRODUCT_CLASS_CODING_RULE")
					|| rule.equals("PRODUCT_CODING_RULE")) {
				ArrayList<String> strParts = new ArrayList<String>();
				ArrayList<String> strFormats = new ArrayList<String>();
				String fieldName = rule.equals("PRODUCT_NAME_CODING_RULE") ? "PROD_NAME"
						: rule.equals("PRODUCT_CLASS_CODING_RULE") ? "PROD_CLS_CODE" : "PROD_CODE";
				ruleParts.put(fieldName, strParts);
				ruleFormats.put(fieldName, strFormats);
				String strRule = (String) product_coding_rule.get(rule);
				String[] strs = strRule.split("\\+");
				for(int i = 0; i < strs.length; i++) {
					String str = strs[i];
					// Splits at the last '=' and takes the format up to the first '@', e.g.
					// "COLOR_CODE=[0]3@x" yields part COLOR_CODE and format "[0]3".
					if(str.contains("=")) {
						int index = str.lastIndexOf("=");
						strParts.add(str.substring(0, index).trim());
						strFormats
								.add(str.contains("@") ? str.substring(index + 1, str.indexOf("@")).trim()
										: str.substring(index + 1).trim());
					}
					else {
						strParts.add(str.trim());
						strFormats.add("0");
					}
				}
			}
			else if(rule.equals("UNIT_PROD_PREFIX")) {
				unitProdPrefix = (String) product_coding_rule.get(rule);
				if(unitProdPrefix == null) {
					unitProdPrefix = "";
				}
			}
		}
	}

	/**
	 * Picks the targets that may change when the named fields change: any name equal to SHARED
	 * selects every target; otherwise a target is kept when a name is one of its rule parts, or is
	 * YEAR_VAL while its rule uses a year token.
	 */
	public String[] fieldsRelated(String[] fieldNames) {
		if(fieldNames == null) {
			return codeFieldNames;
		}
		else {
			ArrayList<String> list = new ArrayList<String>();
			for(int i = 0; i < codeFieldNames.length; i++) {
				boolean finded = false;
				for(int n = 0; n < fieldNames.length; n++) {
					ArrayList<String> parts = ruleParts.get(codeFieldNames[i]);
					if(fieldNames != null) {
						if(fieldNames[n].equals("SHARED")) {
							finded = true;
						}
						else if(parts != null && parts.indexOf(fieldNames[n]) >= 0) {
							finded = true;
						}
						else if(parts != null && fieldNames[n].equals("YEAR_VAL")
								&& (parts.indexOf("YEAR4") >= 0 || parts.indexOf("YEAR2") >= 0
										|| parts.indexOf("YEAR1") >= 0 || parts.indexOf("YEAR") >= 0)) {
							finded = true;
						}
						else if(fieldNames[n].equals("SHARED")
								&& (codeFieldNames[i].equals("PROD_CLS_CODE") || codeFieldNames[i]
										.equals("PROD_CODE"))) {
							finded = true;
						}
					}
				}
				if(finded) {
					list.add(codeFieldNames[i]);
				}
			}
			return list.toArray(new String[0]);
		}
	}

	/**
	 * Maps each target field to its computed value; calculateOnly keeps only its entries that
	 * fieldsRelated also selected, so an empty array yields an empty map.
	 */
	public HashMap<String, Object> calculate(Record rec, String[] usingFields,
			String[] calculateOnly) {
		String[] codeFields = fieldsRelated(usingFields);
		if(calculateOnly != null) {
			ArrayList<String> list = new ArrayList<String>();
			for(String onlyField : calculateOnly) {
				for(int i = 0; i < codeFields.length; i++) {
					if(codeFields[i].equals(onlyField)) {
						list.add(onlyField);
						break;
					}
				}
			}
			codeFields = list.toArray(new String[0]);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		for(int i = 0; i < codeFields.length; i++) {
			map.put(codeFields[i], formatValue(rec, codeFields[i]));
		}
		return map;
	}
}
