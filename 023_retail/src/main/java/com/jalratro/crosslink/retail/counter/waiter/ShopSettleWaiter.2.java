package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Shop settlement waiter: carries a shop's fiscal date forward or backward,
 * adjusts it to a target date, and checks the new date against the allowed
 * fiscal range.
 */
public class ShopSettleWaiter implements ShopSettleHome {
    private static final ResourceBundle messages = ResourceBundle
            .getBundle(ShopSettleWaiter.class.getPackage().getName() + ".Res");

    @Override
    public void doCarryForward(BigDecimal shopId, Date model)
            throws Exception {
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        // This no-op update locks the shop row for the rest of the transaction, so concurrent
        // settlements of the same shop run one after another. A count of zero means the shop does
        // not exist.
        st.prepare("UPDATE SHOP SET FSCL_DATE = FSCL_DATE WHERE SHOP_ID"
                + " = :SHOP_ID");
        st.setBigDecimal("SHOP_ID", shopId);
        if (st.executeUpdate() == 0)
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SHOP"), shopId));
        st
                .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP WHERE SHOP_ID"
                        + " = :SHOP_ID");
        st.setBigDecimal("SHOP_ID", shopId);
        ResultSet rs = st.executeQuery();
        // The row is known to exist because the locking update above matched it, so next() is not
        // checked here.
        rs.next();
        Date fsclDate = rs.getDate("FSCL_DATE");
        String shopType = rs.getString("SHOP_TYPE");
        rs.close();
        // Only shop types ML and SS can be settled. Any other type is rejected before the date is
        // touched.
        if (!shopType.equals("ML") && !shopType.equals("SS"))
            throw new Exception(messages.getString("MSG_INVALID_SHOP_TYPE"));
        Calendar fsclCal = Calendar.getInstance();
        fsclCal.setTime(fsclDate);
        // The calendar is lenient, so adding one to the day rolls over month and year ends. For
        // example, Jan 31 becomes Feb 1.
        fsclCal.set(Calendar.DATE, fsclCal.get(Calendar.DATE) + 1);
        Date origFsclDate = fsclDate;
        fsclDate = fsclCal.getTime();
        // The range check sees both the stored date and the proposed one, so it can judge the
        // direction of the move.
        checkFiscalDateRange(shopId, origFsclDate, fsclDate);
        ShopSettleHome settleHome = (ShopSettleHome) WaiterFactory
                .getWaiter(ShopSettleHome.class);
        VariantHolder<String> msg = new VariantHolder<String>();
        // The day is settled before the fiscal date moves. A failed settlement aborts the carry
        // and leaves the date unchanged.
        if (!settleHome.settle(shopId, model, msg)) {
            throw new Exception(msg.value);
        }
        // The update matches only when the stored date equals the caller's model date. A caller
        // working from a stale date gets MSG_UNMATCHED_SHOP_FSCL_DATE instead of moving the shop.
        st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE WHERE"
                + " SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE");
        st.setBigDecimal("SHOP_ID", shopId);
        st.setDate("FSCL_DATE", new java.sql.Date(model.getTime()));
        st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        if (st.executeUpdate() == 0)
            throw new Exception(messages
                    .getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));
        // For an ML shop, every shop whose PARN_SHOP_ID is this shop is moved to the same new
        // date. An SS shop moves alone.
        if (shopType.equals("ML")) {
            st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE"
                    + " WHERE PARN_SHOP_ID = :PARN_SHOP_ID");
            st.setBigDecimal("PARN_SHOP_ID", shopId);
            st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            st.executeUpdate();
        }
        st.close();
        // Wedge hooks receive the fiscal date as it was before the move.
        WedgeManager.run(ShopSettleWaiter.class.getName() + ".carryForward",
                new Object[] { shopId, origFsclDate });
    }

    @Override
    public boolean carryForward(BigDecimal shopId, Date model,
            VariantHolder<String> message) throws RemoteException {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "SHOP_SETTLE_FORWARD", shopId,
                    message))
                throw new Exception(message.value);
            ShopSettleHome home = (ShopSettleHome) WaiterFactory.getWaiter(ShopSettleHome.class);
            // The lock id returned here must be passed back to unlockShop.
            String lockId = home.lockShop(shopId);
            try {
                home.doCarryForward(shopId, model);
            } finally {
                // Release the lock, trying up to five times.
                for (int i = 0; i < 5; ++i)
                    try {
                        home.unlockShop(shopId, lockId);
                        break;
                    } catch (Throwable e) {
                    }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Any failure, including a refused permission, marks the whole transaction for
            // rollback. When adjust calls this, a failed step undoes the earlier steps as well.
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public void doCarryBackward(BigDecimal shopId, Date model)
            throws Exception {
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        st.prepare("UPDATE SHOP SET FSCL_DATE = FSCL_DATE WHERE SHOP_ID"
                + " = :SHOP_ID");
        st.setBigDecimal("SHOP_ID", shopId);
        if (st.executeUpdate() == 0)
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SHOP"), shopId));
        st
                .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP WHERE SHOP_ID"
                        + " = :SHOP_ID");
        st.setBigDecimal("SHOP_ID", shopId);
        ResultSet rs = st.executeQuery();
        rs.next();
        Date fsclDate = rs.getDate("FSCL_DATE");
        String shopType = rs.getString("SHOP_TYPE");
        rs.close();
        if (!shopType.equals("ML") && !shopType.equals("SS"))
            throw new Exception(messages.getString("MSG_INVALID_SHOP_TYPE"));
        Calendar fsclCal = Calendar.getInstance();
        fsclCal.setTime(fsclDate);
        // This mirrors the forward carry, but no settlement is run when stepping back.
        fsclCal.set(Calendar.DATE, fsclCal.get(Calendar.DATE) - 1);
        Date origFsclDate = fsclDate;
        fsclDate = fsclCal.getTime();
        checkFiscalDateRange(shopId, origFsclDate, fsclDate);
        st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE WHERE"
                + " SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE");
        st.setBigDecimal("SHOP_ID", shopId);
        st.setDate("FSCL_DATE", new java.sql.Date(model.getTime()));
        st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        if (st.executeUpdate() == 0)
            throw new Exception(messages
                    .getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));
        if (shopType.equals("ML")) {
            st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE"
                    + " WHERE PARN_SHOP_ID = :PARN_SHOP_ID");
            st.setBigDecimal("PARN_SHOP_ID", shopId);
            st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            st.executeUpdate();
        }
        st.close();
        WedgeManager.run(ShopSettleWaiter.class.getName() + ".carryBackward",
                new Object[] { shopId, origFsclDate });
    }

    @Override
    public boolean carryBackward(BigDecimal shopId, Date model,
            VariantHolder<String> message) throws RemoteException {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "SHOP_SETTLE_BACKWARD", shopId,
                    message))
                throw new Exception(message.value);
            ShopSettleHome home = (ShopSettleHome) WaiterFactory.getWaiter(ShopSettleHome.class);
            String lockId = home.lockShop(shopId);
            try {
                home.doCarryBackward(shopId, model);
            } finally {
                // Release the lock, trying up to five times.
                for (int i = 0; i < 5; ++i)
                    try {
                        home.unlockShop(shopId, lockId);
                        break;
                    } catch (Throwable e) {
                    }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean adjust(BigDecimal shopId, Date model,
            VariantHolder<String> message) throws RemoteException {
        try {
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "SHOP_SETTLE_ADJUST", shopId,
                    message))
                throw new Exception(message.value);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            Date fsclDate = null;
            String shopType = null;
            st
                    .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP"
                            + " WHERE SHOP_ID = :SHOP_ID");
            st.setBigDecimal("SHOP_ID", shopId);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                fsclDate = rs.getDate("FSCL_DATE");
                shopType = rs.getString("SHOP_TYPE");
            }
            rs.close();
            st.close();
            // A null type means no row was found. The type is taken as non-null for any existing
            // shop.
            if (shopType == null)
                throw new Exception(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SHOP"), shopId));
            if (!shopType.equals("ML") && !shopType.equals("SS"))
                throw new Exception(messages
                        .getString("MSG_INVALID_SHOP_TYPE"));
            // The range is checked once, against the final target, before any step is taken.
            checkFiscalDateRange(shopId, fsclDate, model);
            Calendar fsclCal = Calendar.getInstance();
            fsclCal.setTime(fsclDate);
            ShopSettleHome home = (ShopSettleHome) WaiterFactory.getWaiter(ShopSettleHome.class);
            // Step one day at a time towards the target date.
            if (fsclDate.compareTo(model) < 0) {
                // Whole days come from the millisecond difference, truncated. For example, Mar 1
                // to Mar 4 is 259,200,000 ms / 86,400,000 = 3 steps.
                long days = (model.getTime() - fsclDate.getTime()) / 86400000l;
                for (int i = 0; i < days; ++i) {
                    // The calendar's current date is passed as the model, so each step's
                    // conditional update matches the date the previous step left behind.
                    if (!home.carryForward(shopId, fsclCal.getTime(), message))
                        throw new Exception(message.value);
                    fsclCal.set(Calendar.DAY_OF_YEAR, fsclCal
                            .get(Calendar.DAY_OF_YEAR) + 1);
                }
            } else {
                long days = (fsclDate.getTime() - model.getTime()) / 86400000l;
                for (int i = 0; i < days; ++i) {
                    if (!home.carryBackward(shopId, fsclCal.getTime(), message))
                        throw new Exception(message.value);
                    fsclCal.set(Calendar.DAY_OF_YEAR, fsclCal
                            .get(Calendar.DAY_OF_YEAR) - 1);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Raises an exception when a move from fsclDate to newFsclDate is not allowed.
     */
    private void checkFiscalDateRange(BigDecimal shopId, Date fsclDate,
            Date newFsclDate) throws Exception {
        SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                .getWaiter(SysParameterHome.class);
        // The parameter is "min,max": day offsets from the system date. With "-7,3" and today Jun
        // 10, MIN is Jun 3 and MAX is Jun 13. With fewer than two parts, no range check is made.
        String range = sysParameterHome.getValue("SHOP_FISCAL_DATE_RANGE");
        if (range != null && range.trim().length() > 0) {
            String[] sub = range.trim().split(",");
            if (sub.length > 1) {
                SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                        .getWaiter(SysInformationHome.class);
                Date today = sysInformationHome.date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(today);
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(sub[0]));
                Date MIN_FSCL_DATE = cal.getTime();
                cal.setTime(today);
                cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(sub[1]));
                Date MAX_FSCL_DATE = cal.getTime();
                // The move is rejected when the current date is already below MIN and the new date
                // is later, or above MAX and the new date is earlier. Other moves pass this check.
                if ((fsclDate.compareTo(MIN_FSCL_DATE) < 0 && fsclDate
                        .compareTo(newFsclDate) < 0)
                        || (fsclDate.compareTo(MAX_FSCL_DATE) > 0 && fsclDate
                                .compareTo(newFsclDate) > 0))
                    throw new Exception(messages
                            .getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
            }
        }
        boolean OFFLINE = BoolStr.getBoolean(sysParameterHome
                .getValue("OFFLINE"));
        // Only forward moves are prechecked, and only when the system is not offline.
        if (!OFFLINE && fsclDate.compareTo(newFsclDate) < 0) {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st
                    .prepare("SELECT FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID"
                            + " = :WAREH_ID");
            // The shop id is used as the warehouse id to find its fiscal unit. A shop with no
            // warehouse row, or with a null unit, skips the precheck.
            st.setBigDecimal("WAREH_ID", shopId);
            ResultSet rs = st.executeQuery();
            BigDecimal fsclUnitId = null;
            if (rs.next())
                fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
            rs.close();
            st.close();
            if (fsclUnitId != null) {
                VariantHolder<String> message = new VariantHolder<String>();
                AccountBookHome accountBookHome = (AccountBookHome) WaiterFactory
                        .getWaiter(AccountBookHome.class);
                // The account book precheck runs against the current date, before it moves. A
                // refusal aborts with the book's message.
                if (!accountBookHome
                        .precheck(fsclUnitId, fsclDate,
                                new VariantHolder<BigDecimal>(), message))
                    throw new Exception(message.value);
            }
        }
    }
}
