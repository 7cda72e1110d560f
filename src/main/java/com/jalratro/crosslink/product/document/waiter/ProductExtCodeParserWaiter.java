/*
 * Checks whether a product external code fits the PRODUCT_EXT_CODE_CODING_RULE parameter. The
 * parameter is read through SysParameterHelper when there is no session, otherwise through the
 * SysParameterHome waiter. The rule's MIN_LEN, SN_LEN and BASE_CODE entries decide whether the
 * code matches, and a match strips SN_LEN trailing characters.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductExtCodeParserHome;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

public class ProductExtCodeParserWaiter implements ProductExtCodeParserHome {
    /**
     * 商品外部代码解析器
     * @param code 商品外部代码
     * @throws Exception
     * @return 解析结果，字符串数组，共3个元素，第一个元素表示是否匹配该模式，“T”为匹配，“F”不匹配，
     *         第二个元素表明该匹配是以产品的什么键值为基准，默认为“PROD_CODE”，如果不匹配，该元素为null
     *         第三个元素为去掉末尾流水号后的外部代码，如果不匹配，该元素为原外部代码
     */
    public String[] parse(String code) throws Exception {
        String value;
        if (WaiterFactory.getSession() == null) {
            value = SysParameterHelper.getValue(
                    "PRODUCT_EXT_CODE_CODING_RULE");
        }
        else {
            value = WaiterFactory.getWaiter(
                    SysParameterHome.class).
                    getValue("PRODUCT_EXT_CODE_CODING_RULE");
        }
        // These are the defaults when the rule is blank, and a minLen of Integer.MAX_VALUE makes
        // every code fail the length test. For example, "MIN_LEN=8;SN_LEN=3;BASE_CODE=prod_code"
        // with "ABCDE12345" (10 chars) gives {"T","PROD_CODE","ABCDE12"}.
        int minLen=Integer.MAX_VALUE;
        int snLen=0;
        String sn=null;
        if(value.trim().length()!=0){
            //解析产品特征商品代码编码规则,形式为MIN_LEN=nn;SN_LEN=ll;BASE_CODE=X
            String[] values = value.split(";");
            for (int i = 0; i < values.length; i++) {
                // Entries without '=' are skipped, keys match in any case, and a non-numeric
                // MIN_LEN or SN_LEN value makes parseInt throw.
                String[] up = values[i].trim().split("=");
                if(up.length>=2){
                    if(up[0].equalsIgnoreCase("MIN_LEN"))
                        minLen=Integer.parseInt(up[1]);
                    else if(up[0].equalsIgnoreCase("SN_LEN"))
                        snLen=Integer.parseInt(up[1]);
                    else if(up[0].equalsIgnoreCase("BASE_CODE"))
                        sn=up[1].toUpperCase();
                }
            }
        }
        // A missing or empty BASE_CODE falls back to PROD_CODE.
        if(null==sn || sn.length()==0)sn="PROD_CODE";
        if(code.length()<minLen){
            String[] rz=new String[3];
            rz[0]="F";
            rz[2]=code;
            return rz;
        }
        // If SN_LEN is larger than the code length, substring throws
        // StringIndexOutOfBoundsException.
        return new String[]{"T",sn,code.substring(0,code.length()-snLen)};
    }
}
