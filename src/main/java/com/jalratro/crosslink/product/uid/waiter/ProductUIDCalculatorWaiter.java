/*
 * Builds a run of aCount consecutive product UIDs. Each UID is one product field followed by a
 * serial number, zero-padded to a configured length. The coding rule comes from the
 * PRODUCT_UID_CODING_RULE system parameter as semicolon-separated KEY=VALUE entries.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.uid.homeintf.ProductUIDCalculatorHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.util.HashMap;

public class ProductUIDCalculatorWaiter implements ProductUIDCalculatorHome {

    public ProductUIDCalculatorWaiter() {
    }

    public String[] calculate(HashMap<String, String> aProductFields, int aSerial, int aCount) throws Exception {
        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        String rule = sysParameterHome.getValue("PRODUCT_UID_CODING_RULE");
        String baseCode = "PROD_CODE";
        int serialLength = 0;
        // Only SN_LEN and BASE_CODE are read, matched case-insensitively, and other keys are
        // ignored. Each entry is trimmed as a whole but its key and value are not, so "SN_LEN= 5"
        // makes parseInt throw and "SN_LEN =5" is not matched.
        String[] rules = rule.split(";");
        for(int i = 0; i < rules.length; i++) {
            String[] pair = rules[i].trim().split("=");
            if(pair.length >=2) {
                if(pair[0].equalsIgnoreCase("SN_LEN")) {
                    serialLength = Integer.parseInt(pair[1]);
                } else if (pair[0].equalsIgnoreCase("BASE_CODE")) {
                    baseCode = pair[1];
                }
            }
        }

        // Example: SN_LEN=5, BASE_CODE=SKU, SKU field "AB", aSerial 42 and aCount 2 give "AB00042"
        // and "AB00043". A serial longer than SN_LEN is kept whole, and aCount 0 returns an empty
        // array.
        String[] view = new String[aCount];
        for(int i = 0; i < view.length; i++) {
            String serial = Integer.toString(aSerial);
            if(serialLength > 0 && serialLength > serial.length()) {
                serial = StringUtilities.stringOfChar('0', serialLength - serial.length()) + serial;
            }
            view[i] = aProductFields.get(baseCode) + serial;
            aSerial++;
        }
        return view;
    }

}
