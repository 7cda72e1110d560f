/*
 * Carries one price record as public fields and turns it to and from text. serialize writes each
 * non-null field as name=value; and deserialize resets all fields and then parses that text back,
 * so both must use the same field names. toMap gives the same seven fields keyed by field name.
 */
package com.jalratro.crosslink.pricing.types;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.UniversalTransferable;
import com.jalratro.workbench.types.BoolStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;

public class PriceValue implements UniversalTransferable, Serializable {
	private static final long serialVersionUID = -6855692359217200072L;

	public BigDecimal prodClsId;

	public String pricingPolicy;

	public BigDecimal unitPrice;

	public BigDecimal discountRate;

	public BigDecimal finalPrice;

	public boolean specialOffer;

	public BigDecimal taxRate;

	public PriceValue() {
	}

	@Override
	public byte[] serialize() {
		StringBuffer sb = new StringBuffer();
		// names and values are paired by index, so a new field goes into both arrays and into
		// deserialize.
		String[] names = { "prodClsId", "pricingPolicy", "unitPrice",
				"discountRate", "finalPrice", "specialOffer", "taxRate" };
		Object[] values = { prodClsId, pricingPolicy, unitPrice, discountRate,
				finalPrice, specialOffer, taxRate };
		for (int i = 0; i < names.length; i++) {
			// Null fields are left out. specialOffer is autoboxed, so it is never null and always
			// written.
			if (values[i] == null) {
				continue;
			}
			String str;
			if (values[i] instanceof BigDecimal) {
				// toPlainString writes 1E+3 as 1000, keeping exponent notation out of the text.
				str = ((BigDecimal) values[i]).toPlainString();
			} else if (values[i] instanceof Boolean) {
				str = BoolStr.getString((Boolean) values[i]);
			} else {
				str = values[i].toString();
			}
			sb.append(names[i]).append("=").append(str).append(";");
		}
		// getBytes and the new String in deserialize both use the platform default charset.
		byte[] rs = sb.toString().getBytes();
		sb.setLength(0);
		return rs;
	}

	@Override
	public void deserialize(byte[] value) throws FormatException {
		// Fields missing from the input keep these defaults: null, or false for specialOffer.
		prodClsId = null;
		pricingPolicy = null;
		unitPrice = null;
		discountRate = null;
		finalPrice = null;

		specialOffer = false;
		taxRate = null;

		String[] sr = new String(value).split(";");
		for (String s : sr) {
			String[] ss = s.split("=");
			// A piece like "taxRate=" splits to one element and is skipped, and so are unknown
			// keys.
			if (ss.length < 2) {
				continue;
			}
			if (ss[0].equals("prodClsId")) {
				prodClsId = new BigDecimal(ss[1]);
			} else if (ss[0].equals("pricingPolicy")) {
				pricingPolicy = ss[1];
			} else if (ss[0].equals("unitPrice")) {
				unitPrice = new BigDecimal(ss[1]);
			} else if (ss[0].equals("discountRate")) {
				discountRate = new BigDecimal(ss[1]);
			} else if (ss[0].equals("finalPrice")) {
				finalPrice = new BigDecimal(ss[1]);
			} else if (ss[0].equals("specialOffer")) {
				specialOffer = BoolStr.getBoolean(ss[1]);
			} else if (ss[0].equals("taxRate")) {
				taxRate = new BigDecimal(ss[1]);
			}
		}
	}

	public HashMap<String, Object> toMap() {
		// Null fields are still put in as null values.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("prodClsId", prodClsId);
		map.put("pricingPolicy", pricingPolicy);
		map.put("unitPrice", unitPrice);
		map.put("discountRate", discountRate);
		map.put("finalPrice", finalPrice);
		map.put("specialOffer", specialOffer);
		map.put("taxRate", taxRate);
		return map;
	}
}
