/*
 * Splits a product UID into a parse flag, a base-code key type and a key value, using the
 * semicolon-separated NAME=VALUE settings of the PRODUCT_UID_CODING_RULE parameter.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.uid.homeintf.ProductUIDParserHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

/**
 * 产品UID解析waiter(Product UID Analyzer)
 * 
 */
public class ProductUIDParserWaiter implements ProductUIDParserHome {

	public String[] parse(String prodUid) throws Exception {

		String rule = WaiterFactory
				.getWaiter(SysParameterHome.class)
				.getValue("PRODUCT_UID_CODING_RULE");

		// Without a MIN_LEN entry, every UID is shorter than Integer.MAX_VALUE, so none parses.
		int minLen = Integer.MAX_VALUE;
		int snLen = 0;
		String baseCode = "PROD_CODE";

		if (rule.trim().length() != 0) {

			String[] cmds = rule.split(";");

			for (int i = 0; i < cmds.length; ++i) {

				String[] cmd = cmds[i].trim().split("=");

				if (cmd.length >= 2) {

					if (cmd[0].equalsIgnoreCase("MIN_LEN")) {

						minLen = Integer.parseInt(cmd[1]);

					} else if (cmd[0].equalsIgnoreCase("SN_LEN")) {

						snLen = Integer.parseInt(cmd[1]);

					} else if (cmd[0].equalsIgnoreCase("BASE_CODE")) {

						baseCode = cmd[1];
					}
				}
			}
		}

		if (prodUid.length() < minLen) {

			String[] returnValue = new String[3];
			returnValue[0] = "F";
			returnValue[2] = prodUid;

			return returnValue;

		} else {

			// SN_LEN characters are cut from the end. For example, SN_LEN=4 turns "ABC1230007"
			// into the key "ABC123".
			return new String[] { "T", baseCode,
					prodUid.substring(0, prodUid.length() - snLen) };
		}
	}
}
