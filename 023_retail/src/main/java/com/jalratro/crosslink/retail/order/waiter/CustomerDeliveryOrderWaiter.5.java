package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerFetchCodeHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Drives a customer delivery order (CDO) through its progress states: CN to CK on check, CK back
 * to CN on uncheck, CK to UT on undertake, and UT back to CK on reverse undertake. Each method
 * returns false with the message in error and marks the transaction for rollback on any failure.
 */
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
    private static final String CDO_UID_QUERY =
            "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM CDO_UID A";

    public boolean check(Object pk, VariantHolder<Object> vh, VariantHolder<String> error) {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String cdoNum = (String) pk;
            NamedStatement statement;

            statement = new NamedStatement(TxUnit.getConnection());

            Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();

            // The update doubles as an existence and state test: zero rows means the order is
            // missing, suspended or cancelled, and the method stops before touching stock.
            statement.prepare("UPDATE CDO" +
                              " SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME" +
                              " WHERE CDO_NUM = :CDO_NUM" +
                              " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("CHKR_ID", (BigDecimal) (WaiterFactory.
                                                             getSession().getContext().getTopic("USER_ID")));
            statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            statement.setString("CDO_NUM", cdoNum);

            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption(
                                "CDO"),
                        cdoNum));
            }

            // The PROGRESS = CN guard makes a second check fail here even though the checker
            // update above matched, so an already-checked order rolls back instead of registering
            // stock twice.
            statement.prepare("UPDATE CDO" +
                              " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE" +
                              " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
                              " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            statement.setString("CDO_NUM", cdoNum);

            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CK");
            statement.setString("EFFECTIVE", "T");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption(
                                "CDO"),
                        cdoNum));
            }

            statement.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID, FCH_SHOP_ID, CUO_NUM, DELIV_WAY, CUST_MBL_NUM"
                              +
                              " FROM CDO" +
                              " WHERE CDO_NUM = :CDO_NUM");
            statement.setString("CDO_NUM", cdoNum);
            ResultSet rs = statement.executeQuery();

            // The return value of next is not tested; the earlier updates matched this CDO_NUM, so
            // a row is expected to exist.
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal shopId = rs.getBigDecimal("FCH_SHOP_ID");
            String deliveryWay = rs.getString("DELIV_WAY");
            String custMblNum = rs.getString("CUST_MBL_NUM");
            String cuoNum = rs.getString("CUO_NUM");
            rs.close();

            // Permission is validated against the delivery warehouse, so it can only run after
            // that warehouse is read; a refusal rolls back the updates already made.
            if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_CHECK",
                                        warehId, error)) {
                throw new Exception(error.value);
            }

            CustomerDeliveryOrderHome cdoHome = (CustomerDeliveryOrderHome) WaiterFactory.
                                                getWaiter(
                        CustomerDeliveryOrderHome.class);

            // The get call fills all three record sets, which admeasure then reads; they must be
            // filled before admeasure is called.
            VariantHolder vh2 = new VariantHolder();
            TransientRecordSet[] arg = new TransientRecordSet[] {
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()};

            vh2.value = arg;

            if (!cdoHome.get(pk, vh2, error)) {
                throw new Exception(error.value);
            }

            // Admeasure runs only when the order is linked to a customer order; an order without
            // CUO_NUM skips it.
            if (cuoNum != null && !((CustomerOrderHome) WaiterFactory.getWaiter(
                    CustomerOrderHome.class)).admeasure(cuoNum, vh2, error)) {
                throw new Exception(error.value);
            }

            // STK_ADOPTED is carried along with product and quantity so that registerPending can
            // see each product's class setting.
            RecordSet rowsPending = new RecordSet();
            statement.prepare("SELECT A.PROD_ID, A.QTY, C.STK_ADOPTED FROM (CDO_DTL A" +
                              " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                              " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
                              " WHERE A.CDO_NUM = :CDO_NUM");
            statement.setString("CDO_NUM", cdoNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rowsPending);
            statement.close();

            // Pending stock is registered under Global.GLOBAL_ID for the delivery warehouse;
            // uncheck removes it under the same id and also under DELIV_UNIT_ID.
            if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).registerPending(
                    warehId, "CM", "CDO", Global.GLOBAL_ID, cdoNum,
                    rowsPending, false, error)) {
                throw new Exception(error.value);
            }

            String[] keys = new String[] {
                            "CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL",
                            "CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL"};
            HashMap hm = ((SysParameterHome) WaiterFactory.getWaiter(
                    SysParameterHome.class)).getKeysMap(keys);

            // Only the values M and O turn on fetch code generation; null, empty or any other
            // value skips it.
            String fetchCodeControl = (String) hm.get(
                    "CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL");
            if (fetchCodeControl != null &&
                fetchCodeControl.length() > 0 &&
                (fetchCodeControl.equals("M") || fetchCodeControl.equals("O"))) {
                if (!((CustomerFetchCodeHome) WaiterFactory.getWaiter(CustomerFetchCodeHome.class)).generate(
                        cdoNum, new VariantHolder(), error))
                    throw new Exception(error.value);
            }

            // Self pickup (S) from the delivery warehouse itself with a mobile number on file is
            // processed right away at check, unless undertake control is M, in which case
            // undertake does it instead. deliveryWay and warehId are dereferenced without null
            // tests.
            if (deliveryWay.equals("S") && shopId != null &&
                warehId.compareTo(shopId) == 0 && custMblNum != null &&
                custMblNum.length() > 0) {
                String undertakeControl = (String) hm.get(
                        "CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
                if (undertakeControl == null || !undertakeControl.equals("M"))
                    processDeliveryOrder(cdoNum);
            }

            // Wedges and the broadcast run only after every step above has succeeded, so listeners
            // never see a check that later rolls back inside this method.
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
                             ".check", pk);
            ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).
                    broadcast("CUSTOMER_DELIVERY_ORDER_CHECKED",
                              (BigDecimal) (WaiterFactory.getSession().getContext().
                                            getTopic("OWNER_ID")),
                              warehId,
                              new Object[] {
                              cdoNum},
                              "CDO_NUM=" + cdoNum);
            // With a null vh the caller wants no reload; otherwise the refreshed order is returned
            // through vh, and a failed reload makes the method return false without a rollback.
            return vh == null
                    ? true
                    : ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(
                            CustomerDeliveryOrderHome.class)).get(pk,
                            vh, error);
        } catch (Exception e) {
            // Every failure, including the permission and stock errors thrown with error.value, is
            // turned into the error text and rolls back the whole transaction.
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses check in the opposite order: state first, then stock, then customer order
     * allocation, then the fetch code.
     */
    public boolean uncheck(Object pk, VariantHolder<Object> vh, VariantHolder<String> error) {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

            String cdoNum = (String) pk;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE CDO SET CHKR_ID = NULL, CHK_TIME = NULL" +
                              " WHERE CDO_NUM = :CDO_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setString("CDO_NUM", cdoNum);

            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption(
                                "CDO"),
                        cdoNum));
            }

            // Requires PROGRESS = CK, so an order already undertaken (UT) cannot be unchecked
            // until undertake is reversed.
            statement.prepare("UPDATE CDO" +
                              " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE" +
                              " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
                              " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            statement.setString("CDO_NUM", cdoNum);

            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");
            statement.setString("EFFECTIVE", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption(
                                "CDO"),
                        cdoNum));
            }

            statement.prepare("SELECT DELIV_UNIT_ID, DELIV_WAREH_ID" +
                              " FROM CDO" +
                              " WHERE CDO_NUM = :CDO_NUM");

            statement.setString("CDO_NUM", cdoNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal unitId = rs.getBigDecimal("DELIV_UNIT_ID");
            BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();
            statement.close();

            if (!sysUserPaHome.validate(null, "CUSTOMER_DELIVERY_ORDER_UNCHECK",
                                        warehId, error)) {
                throw new Exception(error.value);
            }

            StockHome stockHome = (StockHome) WaiterFactory.getWaiter(StockHome.class);
            // Pending stock is removed under both Global.GLOBAL_ID and the delivery unit id, which
            // covers both registration keys.
            if (!stockHome.deregisterPending(warehId, "CM", "CDO", Global.GLOBAL_ID, cdoNum,
                                             error)) {
                throw new Exception(error.value);
            }

            if (!stockHome.deregisterPending(warehId, "CM", "CDO", unitId, cdoNum, error)) {
                throw new Exception(error.value);
            }

            CustomerDeliveryOrderHome cdoHome = (CustomerDeliveryOrderHome) WaiterFactory.
                                                getWaiter(
                        CustomerDeliveryOrderHome.class);

            VariantHolder vhData = new VariantHolder();
            TransientRecordSet[] arg = new TransientRecordSet[] {
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()};
            vhData.value = arg;

            if (!cdoHome.get(pk, vhData, error)) {
                throw new Exception(error.value);
            }
            // Record set 0 holds the header. reverseAdmeasure runs even when CUO_NUM is null,
            // which differs from check's test.
            String cuoNum = ((RecordSet[])vhData.value)[0].getRecord(0).
                                      getField("CUO_NUM").getString();

            if (!((CustomerOrderHome) WaiterFactory.getWaiter(
                    CustomerOrderHome.class)).reverseAdmeasure(
                    cuoNum, vhData, error)) {
                throw new Exception(error.value);
            }
            // This must use the same M or O rule as check, so that only fetch codes that check
            // generated are revoked.
            String fetchCodeControl = ((SysParameterHome) WaiterFactory.getWaiter(
                    SysParameterHome.class)).getValue("CUSTOMER_DELIVERY_ORDER_FCH_CODE_CONTROL");
            if (fetchCodeControl != null &&
                    fetchCodeControl.length() > 0 &&
                    (fetchCodeControl.equals("M") || fetchCodeControl.equals("O"))) {
                if (!((CustomerFetchCodeHome) WaiterFactory.getWaiter(CustomerFetchCodeHome.class)).revoke(
                        cdoNum, error))
                    throw new Exception(error.value);
            }
            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
                             ".uncheck", pk);
            return vh == null ? true: ((CustomerDeliveryOrderHome)WaiterFactory.getWaiter(
                            CustomerDeliveryOrderHome.class)).get(pk, vh, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a checked, effective order with no RFS_KIND to UT. Permission is checked before the
     * state change.
     */
    public boolean undertake(Object pk, VariantHolder<Object> vh, VariantHolder<String> error)
            throws RemoteException {
        try {
            String cdoNum = (String) pk;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare("SELECT DELIV_WAREH_ID, FCH_SHOP_ID, DELIV_WAY, CUST_MBL_NUM" +
                              " FROM CDO" +
                              " WHERE CDO_NUM = :CDO_NUM");
            statement.setString("CDO_NUM", cdoNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal shopId = rs.getBigDecimal("FCH_SHOP_ID");
            String deliveryWay = rs.getString("DELIV_WAY");
            String custMblNum = rs.getString("CUST_MBL_NUM");
            rs.close();

            if (!((SysUserPaHome) WaiterFactory.getWaiter(
                    SysUserPaHome.class)).validate(null,
                    "CUSTOMER_DELIVERY_ORDER_UNDERTAKE", warehId, error)) {
                throw new Exception(error.value);
            }

            statement.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS" +
                              " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
                              " AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");

            statement.setString("CDO_NUM", cdoNum);
            statement.setString("NEW_PROGRESS", "UT");
            statement.setString("PROGRESS", "CK");
            statement.setString("EFFECTIVE", "T");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_ACTION"),
                        DataModel.getDefault().getCaption(
                                "CDO"),
                        cdoNum,
                        DataModel.getDefault().getCaption("UNDERTAKE")));
            }

            // This pairs with check: the self pickup shortcut runs here only when undertake
            // control is exactly M, so each qualifying order is processed once, by either check or
            // undertake.
            if (deliveryWay.equals("S") && shopId != null &&
                warehId.compareTo(shopId) == 0 && custMblNum != null &&
                custMblNum.length() > 0) {
                String undertakeControl = ((SysParameterHome) WaiterFactory.
                        getWaiter(
                                SysParameterHome.class)).getValue(
                        "CUSTOMER_DELIVERY_ORDER_UNDERTAKE_CONTROL");
                if (undertakeControl != null &&
                    undertakeControl.equals("M"))
                    processDeliveryOrder(cdoNum);
            }

            statement.close();

            WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
                             ".undertake", pk);

            return vh == null
                    ? true
                    : ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(
                            CustomerDeliveryOrderHome.class)).
                    get(pk, vh, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }

    }
    
    /**
     * Returns an undertaken order to CK under the same effective, not suspended, not cancelled and
     * RFS_KIND IS NULL conditions as undertake. Nothing processed at undertake is reversed here.
     */
    public boolean reverseUndertake(Object pk, VariantHolder<Object> vh, VariantHolder<String> error)
        throws RemoteException {
    try {
        String cdoNum = (String) pk;
        NamedStatement statement = new NamedStatement(TxUnit.
                                                      getConnection());

        statement.prepare("SELECT DELIV_WAREH_ID FROM CDO" +
                          " WHERE CDO_NUM = :CDO_NUM");
        statement.setString("CDO_NUM", cdoNum);
        ResultSet rs = statement.executeQuery();
        rs.next();
        BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
        rs.close();

        if (!((SysUserPaHome) WaiterFactory.getWaiter(
                SysUserPaHome.class)).validate(null,
                "CUSTOMER_DELIVERY_ORDER_REVERSE_UNDERTAKE", warehId, error)) {
            throw new Exception(error.value);
        }

        statement.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS" +
                          " WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS" +
                          " AND EFFECTIVE = :EFFECTIVE AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND RFS_KIND IS NULL");

        statement.setString("CDO_NUM", cdoNum);
        statement.setString("NEW_PROGRESS", "CK");
        statement.setString("PROGRESS", "UT");
        statement.setString("EFFECTIVE", "T");
        statement.setString("SUSPENDED", "F");
        statement.setString("CANCELLED", "F");

        if (statement.executeUpdate() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                    DataModel.getDefault().getCaption(
                            "CDO"),
                    cdoNum,
                    DataModel.getDefault().getCaption("UNDERTAKE")));
        }

        statement.close();

        WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
                         ".reverseUndertake", pk);

        return vh == null
                ? true
                : ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(
                        CustomerDeliveryOrderHome.class)).
                get(pk, vh, error);
    } catch (Exception e) {
        ExceptionFormat.format(e, error);
        TxUnit.setRollback();
        return false;
    }
}

}
