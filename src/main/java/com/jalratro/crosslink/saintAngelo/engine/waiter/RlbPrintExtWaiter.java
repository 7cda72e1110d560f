/*
 * Serves the two bill printout lookups. Both public methods pass a query, a table name for
 * messages and the caller's key to load. load binds key[0] and key[1] to KEY0 and KEY1 and fills
 * the RecordSet that the caller placed in data.value, so key must be an Object[] of at least two
 * values. It returns false with a message when no row matches, and turns any failure into a
 * RemoteException.
 */
package com.jalratro.crosslink.saintAngelo.engine.waiter;

import com.jalratro.crosslink.saintAngelo.engine.homeintf.RlbPrintExtHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.text.MessageFormat;

public class RlbPrintExtWaiter implements RlbPrintExtHome {
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
        // TTL_VAL is renamed to EXPD_VAL so that the record carries the field name the interface
        // promises.
        return load("SELECT TTL_VAL AS EXPD_VAL FROM RLB WHERE SHOP_ID = :KEY0 AND RLB_NUM = :KEY1", "RLB",
                (Object[]) key, data, errMsg);
    }

    public boolean getCustomerInfo(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
        // The left outer join still returns the customer when there is no matching SYS_PRSNL row,
        // with CUST_NAME null.
        return load("SELECT B.FULL_NAME AS CUST_NAME, A.PNT_AVL, A.PNT_ADD_UP "
                + "FROM CUST A LEFT OUTER JOIN SYS_PRSNL B ON (A.CUST_ID = B.PRSNL_ID) "
                + "WHERE A.CUST_ID = :KEY0 AND A.OWNER_ID = :KEY1", "CUST", (Object[]) key, data, errMsg);
    }

    /**
     * Loads the rows of sql, whose parameters KEY0 and KEY1 take the two key values, into the
     * RecordSet data.value; no row gives false with an unknown-object message for table.
     */
    private boolean load(String sql, String table, Object[] key, VariantHolder<Object> data,
                         VariantHolder<String> errMsg) {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare(sql);
            st.setObject("KEY0", key[0]);
            st.setObject("KEY1", key[1]);
            RecordSet rs = (RecordSet) data.value;
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
            st.close();
            if (rs.recordCount() == 0) {
                // Both key values are joined with a colon for the message, e.g. key {5, "A1"}
                // gives "5:A1".
                errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption(table), key[0] + ":" + key[1]);
                return false;
            }
            return true;
        } catch (Exception e) {
            // Every failure, including a failed cast of key or data.value, reaches the caller as a
            // RemoteException holding the formatted exception text.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }
}
