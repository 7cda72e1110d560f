/*
 * Checks the caller's RETAIL_PRICE_PROMPT_QUERY right, builds a filter tree over product class and
 * shops, and passes it with price parameters to the RetailPrice waiter, which fills data. A
 * passkey from the SysUserPaHome waiter is held around that call. Any failure, including a refused
 * right or a false RetailPrice result, ends as text in message and a false return, so no exception
 * leaves list.
 */
package com.jalratro.crosslink.retail.assistant.waiter;

import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.retail.assistant.homeintf.RetailPricePromptQueryHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.util.HashMap;

public class RetailPricePromptQueryWaiter implements RetailPricePromptQueryHome {
    /*
     * (non-Javadoc)
     * 
     * @see com.jalratro.crosslink.retail.assistant.intf.RetailPricePromptQuery#list(java.lang.String,
     *      java.lang.String, java.lang.String,
     *      com.jalratro.econnect.dataformat.VariantHolder,
     *      com.jalratro.econnect.dataformat.VariantHolder)
     */
    @Override
    public boolean list(String prodClsCode, String shopNums, String tpType,
            VariantHolder<Object> data, VariantHolder<String> message)
            throws RemoteException {
        try {
            SysUserPaHome userPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "RETAIL_PRICE_PROMPT_QUERY",
                    Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            // A null or empty shopNums adds no shop filter. For "S1;S2", one OR node gets the
            // leaves SHOP_NUM LL S1 and SHOP_NUM LL S2. split drops trailing empty pieces, so
            // "S1;" gives one leaf, while ";S1" also gives a leaf holding an empty string.
            if (shopNums != null && shopNums.length() > 0) {
                String[] shopArr = shopNums.split(String.valueOf(';'));
                ConditionJointNode shopJoint = new ConditionJointNode("OR");
                tree.addChildFirst(tree.getRoot(), shopJoint);
                for (String shopNum : shopArr) {
                    ConditionLeafNode shopLeaf = new ConditionLeafNode(
                            "SHOP_NUM", RecordFieldFormat.STRING, "LL");
                    shopLeaf.setString(shopNum);

                    tree.addChildLast(shopJoint, shopLeaf);
                }
            }
            ConditionLeafNode prodClsNode = new ConditionLeafNode(
                    "PROD_CLS_CODE", RecordFieldFormat.STRING, "=");
            prodClsNode.setString(prodClsCode);
            // This is added first, after the shop OR node, so the AND root holds the product class
            // leaf before the shop group.
            tree.addChildFirst(tree.getRoot(), prodClsNode);

            HashMap condParams = new HashMap();
            condParams.put("filter", tree);

            HashMap priceParams = new HashMap();
            priceParams.put("TP_TYPE", tpType);
            priceParams.put("PRC_SCP", "U");

            // The prior state is remembered so the finally block revokes only a passkey granted
            // here, and leaves alone one that an outer caller already held.
            boolean hasPasskey = userPa.hasPasskey();
            try {
                userPa.grantPasskey();
                RetailPrice retailPrice = WaiterFactory
                        .getWaiter(RetailPrice.class);
                if (!retailPrice.list(priceParams, condParams, data, message)) {
                    // The failure is rethrown so the outer catch formats the message that
                    // RetailPrice left.
                    throw new RemoteException(message.value);
                }
            } finally {
                if (!hasPasskey) {
                    userPa.revokePasskey();
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
