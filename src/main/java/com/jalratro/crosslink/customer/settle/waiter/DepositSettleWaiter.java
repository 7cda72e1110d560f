/*
 * Builds per-date DSL deposit and payment totals for the units of a unit hierarchy, posts those
 * totals to current-account vouchers, and rewinds both steps. settle works bottom-up: a child unit
 * writes DSL rows keyed to its owner, and the owner then sums those rows together with its own
 * document totals. DST_CTRL is the state that every method shares. Its LAST_STL_DATE bounds each
 * settle range, and its PG_DEP_VAL and PG_PAY_VAL hold unposted totals that settle rebuilds and
 * postVoucher adjusts. post and unpost flip POSTED on DSL rows before postVoucher writes the
 * matching voucher.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Waiter that settles deposit (DSL) summaries along a unit hierarchy, posts and unposts them to
 * current-account vouchers, and keeps DST_CTRL in step. Settle and unsettle call themselves
 * through WaiterFactory for each child unit. The environment keys make sure that only the
 * outermost call runs the prepare step.
 */
public class DepositSettleWaiter implements DepositSettleHome
{
    /**
     * The class has no instance fields. Each method fetches its connection from TxUnit and its
     * collaborators from WaiterFactory when it runs, so between calls only database rows and the
     * WaiterFactory environment keys carry state.
     */
    public DepositSettleWaiter()
    {
    }

    /**
     * Sums DEP_VAL and PAY_VAL of the DSL rows on the given dates, optionally negated, and posts
     * one current-account voucher for the difference. It then always subtracts the same sums from
     * DST_CTRL's pending values. Returns the voucher handle from the add call, or null when no
     * voucher was made.
     */
    private Object postVoucher(String hierId, BigDecimal ownerId,
            BigDecimal unitId, Date txDate[], boolean reverse)
            throws Exception
    {
        // The one statement is prepared again for the DSL read and then for the DST_CTRL update.
        // Both run on the connection TxUnit hands out, so they join the caller's transaction and
        // are undone when a caller marks it for rollback.
        NamedStatement ps = new NamedStatement(TxUnit.getConnection());
        // docNum becomes non-null only after add, confirm, check and post have all succeeded.
        // Every other path, including the paths that skip the voucher, leaves it null for the
        // caller.
        Object docNum = null;
        SysParameterHome sysParameterHome = WaiterFactory.
                getWaiter(SysParameterHome.class);
        // Both parameters are read on every call, even when no voucher is written. caType chooses
        // which current account getByUnit returns, and caTxType is copied into the voucher
        // master's CA_TX_TYPE field.
        String caType = sysParameterHome.getValue("DEPOSIT_SETTLE_CA_TYPE");
        String caTxType = sysParameterHome.getValue(
                "DEPOSIT_SETTLE_CA_TX_TYPE");
        BigDecimal depVal = BigDecimal.ZERO;
        BigDecimal payVal = BigDecimal.ZERO;
        // The statement is prepared once and the three key columns are bound once. Inside the loop
        // only TX_DATE is rebound, so each date runs the same query against the same owner and
        // settle unit pair.
        ps.prepare(
             "SELECT DEP_VAL, PAY_VAL FROM DSL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE");
        ps.setString("UNIT_HIER_ID", hierId);
        ps.setBigDecimal("UNIT_ID", ownerId);
        ps.setBigDecimal("STL_UNIT_ID", unitId);
        // Each date matches at most one DSL row through the key columns. A date with no row adds
        // nothing, so an empty array gives zero sums and no voucher.
        for (int i = 0; i < txDate.length; i++)
        {
            ps.setDate("TX_DATE", new java.sql.Date(txDate[i].getTime()));
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // settle checks each total against zero before it inserts a row, so the rows it
                // writes carry non-null amounts. Each matched row adds to the running sums.
                // Example: dates with dep 40 and 60 and pay 10 and 20 give dep 100 and pay 30.
                depVal = depVal.add(rs.getBigDecimal("DEP_VAL"));
                payVal = payVal.add(rs.getBigDecimal("PAY_VAL"));
            }
            rs.close();
        }

        // With reverse, a later voucher carries the opposite signs, and the DST_CTRL subtraction
        // adds the amounts back. Example: dep 100 and pay 30 become -100 and -30.
        if (reverse)
        {
            depVal = depVal.negate();
            payVal = payVal.negate();
        }

        // Equal sums net to zero, so no voucher is written. The pending-value update below still
        // runs.
        if (depVal.compareTo(payVal) != 0)
        {
            // Three gates must all pass before a voucher is written: the owner has a fiscal book
            // unit, the precheck result is false, and the settle unit's fiscal book unit differs
            // from the owner's. Any gate that fails only switches the voucher off. The
            // pending-value update still runs.
            boolean generateVoucher = true;
            //检查是否启用帐簿
            AccountBookHome accountBookHome =
                    WaiterFactory.getWaiter(AccountBookHome.class);
            // The one error holder is shared by every collaborator call in this block. Each failed
            // call copies its message into an Exception at once, so a later call never sees an
            // earlier call's text.
            VariantHolder errorHolder = new VariantHolder();
            //内账单位帐簿
            BigDecimal fsclUnitId = null;
            //受款单位帐簿
            BigDecimal stlFsclUnitId = null;

            //检查内账单位启用状态
            VariantHolder recordSetHolder = new VariantHolder();
            // The holder is given a three-slot array with only slot 0 allocated, and get fills
            // that RecordSet. The code then reads record 0 directly, so the owner must have an
            // account-book row for the read to succeed.
            recordSetHolder.value = new RecordSet[]
                    {new RecordSet(), null, null};
            // When the lookup itself fails, the method throws. This differs from a lookup that
            // succeeds with a null fiscal unit, which only switches the voucher off.
            if (!accountBookHome.get(ownerId, recordSetHolder, errorHolder))
            {
                throw new Exception((String)errorHolder.value);
            }

            // The owner must have a fiscal book unit. A null FSCL_UNIT_ID disables the voucher but
            // does not raise an error.
            fsclUnitId = ( (RecordSet[])recordSetHolder.value) [0].getRecord(0).
                    getField("FSCL_UNIT_ID").isNull() ? null :
                    ( (RecordSet[])recordSetHolder.value) [0].getRecord(0).
                    getField("FSCL_UNIT_ID").getNumber();

            if (fsclUnitId == null)
            {
                generateVoucher = false;
            }

            if (generateVoucher)
            {
                VariantHolder result = new VariantHolder();
                // precheck takes the owner's fiscal unit with a null second argument. Its outcome
                // comes back in result.value, which the next step casts to Boolean, so the
                // collaborator must put a Boolean there whenever it returns true.
                if (!accountBookHome.precheck(fsclUnitId, null, result,
                                              errorHolder))
                {
                    throw new Exception( (String)errorHolder.value);
                }
                // A true precheck result means the book is not taking vouchers this way, so the
                // voucher is skipped rather than failing.
                if ( ( (Boolean)result.value).booleanValue())
                {
                    generateVoucher = false;
                }
            }

            //检查受款单位启用状态
            if (generateVoucher)
            {
                // The holder is given a fresh array before the settle unit's lookup, so the
                // owner's record set read above cannot leak into the settle unit's result.
                recordSetHolder.value = new RecordSet[]
                        {new RecordSet(), null, null};
                if (!accountBookHome.get(unitId, recordSetHolder, errorHolder))
                {
                    throw new Exception( (String)errorHolder.value);
                }
                // The two fiscal units are compared with compareTo, so values that differ only in
                // scale, such as 5 and 5.0, count as the same book and the voucher is skipped.
                stlFsclUnitId = ( (RecordSet[])recordSetHolder.value) [0].
                        getRecord(0).getField("FSCL_UNIT_ID").getNumber();
                // If both units keep the same fiscal book, the amounts are internal to one book
                // and no current-account voucher is made.
                if (stlFsclUnitId == null
                        || fsclUnitId.compareTo(stlFsclUnitId) == 0)
                {
                    generateVoucher = false;
                }
            }

            if (generateVoucher)
            {
                SysUserPaHome sysUserPaHome = WaiterFactory.
                        getWaiter(SysUserPaHome.class);
                // The session owner and the passkey state are saved here so the finally block can
                // restore them. The voucher calls below run as the fiscal unit with a granted
                // passkey.
                BigDecimal ownerIdTopic = (BigDecimal)WaiterFactory.getSession().
                        getContext().getTopic("OWNER_ID");
                // The passkey state is read before grantPasskey runs. This captured value is what
                // lets the finally block tell a passkey granted here from one the caller already
                // held.
                boolean hasPasskey = sysUserPaHome.hasPasskey();

                try
                {
                    // The current-account voucher is created under the owner's fiscal unit, so
                    // OWNER_ID is switched for the duration of the calls.
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", fsclUnitId);
                    // The grant sits inside the try, after the topic switch, so the finally block
                    // still restores OWNER_ID and revokes the passkey if grantPasskey or any later
                    // step throws.
                    sysUserPaHome.grantPasskey();
                    // docNum is cleared again at the start of the try, so a failure partway
                    // through the voucher steps can never leave a stale handle to return.
                    docNum = null;

                    CurrentAccountVoucherHome currentAccountVoucherHome =
                            WaiterFactory.getWaiter(
                                    CurrentAccountVoucherHome.class);
                    RecordSet masterRecordSet;
                    RecordSet detailRecordSet;
                    recordSetHolder.value = new RecordSet[]
                            {new RecordSet(), new RecordSet()};
                    // getStructure fills the two empty record sets with the voucher layout. Slot 0
                    // becomes the master and slot 1 the detail, and the add call relies on the
                    // same order.
                    if (!currentAccountVoucherHome.getStructure(recordSetHolder,
                            errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }
                    masterRecordSet = ( (RecordSet[])recordSetHolder.value) [
                            0];
                    detailRecordSet = ( (RecordSet[])recordSetHolder.value) [
                            1];

                    // vh receives the handle of the added voucher. confirm, check and post take
                    // that handle, and so does the return value. dh is filled by add but is not
                    // read afterwards.
                    VariantHolder vh = new VariantHolder();
                    VariantHolder dh = new VariantHolder();

                    // Both sets are cleared, so only the single master row and single detail row
                    // appended below reach the delta sets that add receives.
                    masterRecordSet.clear();
                    detailRecordSet.clear();

                    Record record = masterRecordSet.append();
                    record.getField("CA_VAL_FORM").setString("BL");
                    record.getField("IS_MEMO").setString("F");
                    record.getField("CA_TX_TYPE").setString(caTxType);
                    // The kind follows the sign of the net amount. Example: dep 100, pay 30 gives
                    // OO. The reversed -100 and -30 gives OI.
                    if (depVal.compareTo(payVal) < 0)
                    {
                        record.getField("CA_TX_KIND").setString("OI");
                    }
                    else
                    {
                        record.getField("CA_TX_KIND").setString("OO");
                    }
                    // The master row is posted before the detail row is appended, so its field
                    // values are stored in the record set that saveToDeltaRecordSet converts.
                    record.post();

                    // The detail row stays unposted until the current-account id is looked up and
                    // set further below. A failure in that lookup throws before the row is ever
                    // posted.
                    record = detailRecordSet.append();
                    // Deposits go to debit and payments to credit, with the signs already applied
                    // by the reverse step.
                    record.getField("DB_VAL").setNumber(depVal);
                    record.getField("CR_VAL").setNumber(payVal);

                    BigDecimal caId = null;
                    // Unlike the other lookups, getByUnit receives a bare RecordSet as the holder
                    // value rather than an array. Its first record supplies CA_ID.
                    RecordSet caRecordSet = new RecordSet();
                    recordSetHolder.value = caRecordSet;
                    CurrentAccountHome currentAccountHome =
                            WaiterFactory.getWaiter(CurrentAccountHome.class);
                    // The lookup is keyed by the owner's fiscal unit, the settle unit's fiscal
                    // unit and the configured CA type. Both fiscal units are known to be non-null
                    // and different by this point.
                    if (!currentAccountHome.getByUnit(fsclUnitId,
                            stlFsclUnitId, caType, recordSetHolder,
                            errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }
                    // The first account found for the fiscal unit pair and the configured CA type
                    // is used. The lookup must return at least one row.
                    caId = caRecordSet.getRecord(0).
                            getField("CA_ID").getNumber();
                    record.getField("CA_ID").setNumber(caId);

                    record.post();

                    // There is one delta set per record set, in the same order as getStructure
                    // returned them: index 0 for the master and index 1 for the detail.
                    DeltaRecordSet[] deltaRecordSet = new DeltaRecordSet[]
                            {new DeltaRecordSet(), new DeltaRecordSet()};

                    // The appended and posted rows are converted into the delta form that the add
                    // call receives.
                    RecordSetHelper.saveToDeltaRecordSet(masterRecordSet,
                            deltaRecordSet[0]);
                    RecordSetHelper.saveToDeltaRecordSet(detailRecordSet,
                            deltaRecordSet[1]);

                    // The voucher is added, confirmed, checked and posted in that order. Any step
                    // that fails throws, so no half-processed voucher handle is returned.
                    if (!currentAccountVoucherHome.add(null, deltaRecordSet, vh,
                            dh, errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }
                    if (!currentAccountVoucherHome.confirm(vh.value, null,
                            errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }

                    if (!currentAccountVoucherHome.check(vh.value, null,
                            errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }

                    if (!currentAccountVoucherHome.post(vh.value, null,
                            errorHolder))
                    {
                        throw new Exception( (String)errorHolder.value);
                    }
                    // The handle is stored only after all four voucher steps succeed. post later
                    // casts the returned value to an Object array and reads element 1 as the
                    // document number.
                    docNum = vh.value;
                }
                finally
                {
                    // The passkey is revoked only if this method granted it. A passkey the caller
                    // already held is left in place.
                    if (!hasPasskey)
                    {
                        // The passkey is revoked on both the success and the failure path, but
                        // only when it was absent before this method granted it.
                        sysUserPaHome.revokePasskey();
                    }
                    // OWNER_ID is restored in finally, so the session owner returns to its earlier
                    // value even when a voucher step throws.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            ownerIdTopic);
                }
            }
        }

        // PG values keep unposted totals. A NULL counts as 0, so the first post on a fresh row
        // still subtracts correctly.
        ps.prepare(
                "UPDATE DST_CTRL SET PG_DEP_VAL = $IIF$(PG_DEP_VAL IS NULL, 0, PG_DEP_VAL) - :DEP_VAL, PG_PAY_VAL = $IIF$(PG_PAY_VAL IS NULL, 0, PG_PAY_VAL) - :PAY_VAL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
        // The amounts bound here are the sums after any negation. Example: with PG_DEP_VAL 250 and
        // a forward post of dep 100, the column becomes 150. A reversed call of the same rows
        // binds -100 and brings it back to 250.
        ps.setBigDecimal("DEP_VAL", depVal);
        ps.setBigDecimal("PAY_VAL", payVal);
        ps.setString("UNIT_HIER_ID", hierId);
        // The pending totals sit on the settle unit's DST_CTRL row (unitId), not on the owner's
        // row.
        ps.setBigDecimal("UNIT_ID", unitId);
        // The update runs whether or not a voucher was written, so PG values follow the POSTED
        // flags even across book pairs that make no voucher. When the unit has no DST_CTRL row,
        // the update changes nothing.
        ps.executeUpdate();

        ps.close();
        return docNum;
    }

    /**
     * Loads the unit's hierarchy row with its last settle date into the caller's RecordSet.
     * LAST_STL_DATE is null when no DST_CTRL row exists yet.
     */
    public boolean getStatus(String unitHierId, BigDecimal unitId, VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder)
    {
        // The caller must put a RecordSet into recordSetHolder.value, and the query rows are
        // loaded into that same object. A unit that is not in the hierarchy yields zero rows, and
        // the method still returns true.
        try{
            // A holder value that is not a RecordSet raises ClassCastException. The catch below
            // turns it into an error message and a false return.
            RecordSet rs =(RecordSet)recordSetHolder.value;
            String strSql =  "SELECT A.UNIT_ID, A.UNIT_HIER_ID, B.LAST_STL_DATE "
                    + " FROM SYS_UNIT_HIER_DTL A LEFT OUTER JOIN DST_CTRL B ON( A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID ";
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare(strSql);
            ps.setBigDecimal("UNIT_ID",unitId);
            ps.setString("UNIT_HIER_ID", unitHierId);
            ResultSet res = ps.executeQuery();
            RecordSetHelper.loadFromResultSet(res,rs);
            ps.close();
            return true;

        }
        catch(Exception ex){
            // The exception text goes to errorHolder. This method only reads, so unlike the
            // writing methods it does not mark the transaction for rollback.
            ExceptionFormat.format(ex,errorHolder);
        }
        return false;
    }
    /**
     * 结算前预处理下级单位：无单据的单位直接更新结算日期
     */
    public void prepareSettle(String hierId, BigDecimal unitId, Date endDate)
            throws Exception
    {
        // This holder collects messages from the payment-mode lookups only. A failed deposit
        // pay-mode lookup turns its message into the exception this method throws to settle.
        VariantHolder errorHolder = new VariantHolder();

        NamedStatement ps = new NamedStatement(TxUnit.getConnection());
        java.sql.Date lastSettleDate = null;
        String hir = null;
        ps.prepare("SELECT A.HIERARCHY, B.LAST_STL_DATE FROM SYS_UNIT_HIER_DTL A LEFT OUTER JOIN "
                + "DST_CTRL B ON (A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID");
        ps.setString("UNIT_HIER_ID", hierId);
        ps.setBigDecimal("UNIT_ID", unitId);
        ResultSet rs = ps.executeQuery();
        // When the unit has no hierarchy row, hir stays null, and Java string concatenation later
        // writes the text null into the LIKE pattern.
        if (rs.next())
        {
            // Builds a LIKE pattern that matches every descendant of this unit. Example: HIERARCHY
            // "|1|5|" and unit 9 give "|1|5|9|%".
            hir = rs.getString("HIERARCHY") + unitId + '|' + '%';
            lastSettleDate = rs.getDate("LAST_STL_DATE");
        }
        ps.close();

        // A unit that was never settled starts from the epoch, so every earlier document falls
        // inside the range.
        if (lastSettleDate == null)
        {
            lastSettleDate = new java.sql.Date(0);
        }

        // If the unit is already settled through endDate, there is nothing to prepare.
        if (lastSettleDate.compareTo(endDate) >= 0)
        {
            return;
        }

        // Calendar uses the JVM's default time zone and locale. Adding one day therefore follows
        // local calendar days when it derives the day after the last settle date.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastSettleDate.getTime());
        // The range starts the day after the last settle date, so an already settled day is not
        // counted again.
        c.add(Calendar.DATE, 1);
        java.sql.Date startDate = new java.sql.Date(c.getTimeInMillis());
        java.sql.Date endDateLimit = new java.sql.Date(endDate.getTime());

        // The dates are embedded as yyyyMMdd strings inside $STRTODATE$ calls, because this query
        // is built by concatenation and has no bound date parameters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String startDateStr = sdf.format(startDate);
        String endDateLimitStr = sdf.format(endDateLimit);

        // 拼入SQL前转义单引号
        String hierIdSql = hierId == null ? null : hierId.replace("'", "''");

        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
        // The parameter value's length is taken directly, so getValue must return a non-null
        // string for DA_XU_TX_ENABLED.
        String daXuTxEnabledStr = sysParameterHome.getValue("DA_XU_TX_ENABLED");
        // An empty parameter value counts as enabled.
        boolean daXuTxEnabled = (daXuTxEnabledStr.length() == 0) ? true : BoolStr.getBoolean(daXuTxEnabledStr);
        if(!daXuTxEnabled)
        {
            // The list collects PAY_MODE_ID numbers from DEPOSIT_PAY_MODE_CODE and then from
            // EGC_PAY_MODE_CODE. It is later joined into a literal IN list.
            List payModeList = new ArrayList();
            VariantHolder result = new VariantHolder();
            // A single holder is reused for every lookup. Each successful get overwrites slot 0,
            // and record 0 is read before the next lookup runs.
            result.value = new RecordSet[]{new RecordSet(), null};
            PaymentModeHome paymentModeHome = WaiterFactory.getWaiter(PaymentModeHome.class);

            String depositPayMode = sysParameterHome.getValue("DEPOSIT_PAY_MODE_CODE");
            // Entries are separated by ";" and each may read "code=text". Only the code before "="
            // is used, and blank entries are skipped. Example: "01=Cash;02=Card" gives codes 01
            // and 02.
            String[] depositPayModeArr = depositPayMode.split(";");

            for( String s : depositPayModeArr )
            {
                String str = s.split("=")[0].trim();
                if( str.length() == 0 )
                {
                    continue;
                }
                // A deposit pay-mode code that cannot be found is an error and aborts the prepare
                // step. This differs from the EGC code handled below.
                if(!paymentModeHome.get(str, result, errorHolder))
                {
                    throw new Exception((String)errorHolder.value);
                }
                // The code reads record 0 of the lookup result, so each configured code is
                // expected to resolve to a payment-mode row.
                payModeList.add(((RecordSet[])result.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber());
            }

            String egcPayMode = sysParameterHome.getValue("EGC_PAY_MODE_CODE");
            if( egcPayMode.length() > 0 )
            {
                // An EGC pay mode that cannot be looked up is left out without raising an error.
                if (paymentModeHome.get(egcPayMode, result, errorHolder))
                {
                    payModeList.add(((RecordSet[])result.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber());
                }
            }

            // The ids are joined with commas and no spaces. Example: ids 3 and 7 give 3,7, and a
            // single id 3 gives 3 with no separator.
            String payModeIds = "";
            for( Object obj : payModeList )
            {
                if( payModeIds.length() > 0 )
                {
                    payModeIds += ",";
                }
                payModeIds += obj;
            }
            // With no pay modes found, the unknown id stands in so that the IN list stays valid
            // SQL and matches nothing.
            if( payModeIds.length() == 0 )
            {
                payModeIds = Global.UNKNOWN_ID + "";
            }

            // Counts, for each descendant unit not yet settled to endDate, the documents in the
            // date range that move deposit value to a different owner. The branches use the
            // document date that each source settles on.
            ps.prepare(
                    "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, SUM(C.CNT) AS CNT FROM ((SYS_UNIT_HIER_DTL A LEFT OUTER JOIN "
                    + "DST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN "
                    + "(" +
                    "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM (RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND B.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "$IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "<> B.OWNER_ID AND A.EGC_VAL IS NOT NULL "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((((RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
                    + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                    + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                    + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "B.PAY_MODE_ID IN (" + payModeIds + ") "
                    + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = '" + hierIdSql + "' "
                    + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((((SCV A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)) "
                    + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                    + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                    + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "B.PAY_MODE_ID IN (" + payModeIds + ") "
                    + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = '" + hierIdSql + "' "
                    + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM (DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN DA B ON (A.DA_ID = B.DA_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND B.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') "
                    + "AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM)) "
                    + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                    + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                    + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "B.PAY_MODE_ID IN (" + payModeIds + ") "
                    + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = '" + hierIdSql + "' "
                    + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((BDB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID)) "
                    + "INNER JOIN BDB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BDB_NUM = B.BDB_NUM)) "
                    + "INNER JOIN DA C ON (B.DA_ID = C.DA_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND C.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                    + "A.FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') "
                    + "AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN CRA_PPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
                    + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                    + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                    + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND "
                    + "A.OPEN_FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "B.PAY_MODE_ID IN (" + payModeIds + ") "
                    + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = '" + hierIdSql + "' "
                    + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "UNION ALL "
                    + "SELECT $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) AS UNIT_ID, COUNT(1) AS CNT "
                    + "FROM ((((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                    + "INNER JOIN CRA_SPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
                    + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                    + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                    + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                    + "WHERE A.EFFECTIVE = 'T' AND "
                    + "A.CLS_FSCL_DATE BETWEEN $STRTODATE$('" + startDateStr + "') AND $STRTODATE$('" + endDateLimitStr + "') AND "
                    + "B.PAY_MODE_ID IN (" + payModeIds + ") "
                    + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = '" + hierIdSql + "' "
                    + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + "GROUP BY $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                    + ") C ON (A.UNIT_ID = C.UNIT_ID)) "
                    + "WHERE A.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                    + "A.HIERARCHY LIKE '" + hir + "' AND "
                    + "(B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('" + endDateLimitStr + "')) "
                    + "GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID "
                    + "ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID"
            );
        }
        else
        {
            // In DA_XU_TX mode, the pending transaction rows themselves are counted per settle
            // unit.
            ps.prepare(
                    "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT FROM ((SYS_UNIT_HIER_DTL A LEFT OUTER JOIN "
                    + "DST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN DA_XU_TX C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.STL_UNIT_ID)) "
                    + "WHERE A.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                    + "A.HIERARCHY LIKE '" + hir + "' AND "
                    + "(B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('" + endDateLimitStr + "')) "
                    + "GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID "
                    + "ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID");
        }
        // The rows cover the units below unitId that are not yet settled through endDate, with
        // each unit's document count. Because they are ordered by HIERARCHY, a parent's path sorts
        // before the paths of its children.
        rs = ps.executeQuery();
        RecordSet unitRecordSet = new RecordSet();
        // All rows are loaded into memory before the statement is prepared again, so the updates
        // below never run while this result is still being read.
        RecordSetHelper.loadFromResultSet(rs, unitRecordSet);

        // The same statement object is prepared again as the DST_CTRL update. Its date and
        // hierarchy are bound once, and only UNIT_ID is rebound in the loop.
        ps.prepare(
                "UPDATE DST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID");
        // This statement and the insert share the settle date and hierarchy. Only UNIT_ID changes
        // per unit.
        ps.setDate("LAST_STL_DATE", new java.sql.Date(endDate.getTime()));
        ps.setString("UNIT_HIER_ID", hierId);

        // A second statement holds the insert, so the update and the insert both stay prepared and
        // bound for the whole loop without being prepared again.
        NamedStatement ps1 = new NamedStatement(TxUnit.getConnection());
        ps1.prepare(
                "INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, DEP_ENABLED, PAY_ENABLED) VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :DEP_ENABLED, :PAY_ENABLED)");
        ps1.setString("UNIT_HIER_ID", hierId);
        ps1.setDate("LAST_STL_DATE", new java.sql.Date(endDate.getTime()));
        // New control rows start with both flags set to T, the same values that settle uses when
        // it inserts a DST_CTRL row.
        ps1.setString("DEP_ENABLED", "T");
        ps1.setString("PAY_ENABLED", "T");

        // The rows are ordered by hierarchy, so walking backwards reaches children before their
        // parents. Deleting row i does not shift the rows still to be visited.
        for (int i = unitRecordSet.recordCount() - 1; i >= 0; i--)
        {
            // ownerId is used only to find the parent's row among the earlier records, so that a
            // child's document count can be added to that parent.
            BigDecimal ownerId = unitRecordSet.getRecord(i).getField("OWNER_ID").getNumber();
            BigDecimal sunitId = unitRecordSet.getRecord(i).getField("UNIT_ID").getNumber();
            BigDecimal count = unitRecordSet.getRecord(i).getField("CNT").
                                 getNumber();


            // A unit with no documents gets its settle date moved straight to endDate (update,
            // else insert), so the recursive settle will not select it.
            // SUM(C.CNT) is null for a unit with no document at all
            if( count == null || count.compareTo(BigDecimal.ZERO) == 0 )
            {
                //更新单据时间
                ps.setBigDecimal("UNIT_ID", sunitId);
                // A return of 0 means the unit has no DST_CTRL row yet. The insert then creates
                // one with LAST_STL_DATE already set to endDate.
                if (ps.executeUpdate() == 0)
                {
                    ps1.setBigDecimal("UNIT_ID", sunitId);
                    ps1.executeUpdate();
                }
                //删除那些没有单据的unitId
                unitRecordSet.delete(i);
            }
            else
            {
                // In DA_XU_TX mode each unit is judged on its own count only. A unit with a zero
                // count is advanced even when rows below it have counts.
                if( !daXuTxEnabled )
                {
                    // A child's count is added to its owner's row earlier in the list. A parent
                    // whose own count is zero but which has busy children is then kept for the
                    // full settle.
                    for (int j = i - 1; j >= 0; j--)
                    {
                        BigDecimal oId = unitRecordSet.getRecord(j).getField(
                                "UNIT_ID").getNumber();
                        // Direct children have unitId as their owner, and unitId itself is not in
                        // the list. For them the search finds no match and nothing is added.
                        if (oId.compareTo(ownerId) == 0)
                        {
                            BigDecimal parentCount = unitRecordSet.getRecord(j).getField("CNT").getNumber();
                            // A null parent count counts as zero. Example: a parent with null and
                            // children with 3 and 2 ends with 5, so the parent is kept when its
                            // turn comes.
                            unitRecordSet.getRecord(j).getField("CNT").setNumber((parentCount == null ? BigDecimal.ZERO : parentCount).add(count));
                            // Only the first earlier row whose UNIT_ID matches the owner receives
                            // the count. The search then stops.
                            break;
                        }
                    }
                }
            }
        }
        ps.close();
        ps1.close();
    }

    /**
     * 取消结算前预处理下级单位：无单据的单位直接回写结算日期
     */
    public void prepareUnsettle(String hierId, BigDecimal unitId,
                                Date endDate)
    throws Exception
    {
        NamedStatement ps = new NamedStatement(TxUnit.getConnection());
        String hir = null;
        // Only the HIERARCHY path is needed here. Unlike the settle side, the range test against
        // LAST_STL_DATE is done in SQL by the query below.
        ps.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
        ps.setString("UNIT_HIER_ID", hierId);
        ps.setBigDecimal("UNIT_ID", unitId);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
            hir = rs.getString("HIERARCHY") + unitId + '|' + '%';
        }
        ps.close();
        //换单据日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The date is formatted as yyyyMMdd for the $STRTODATE$ calls, which are concatenated into
        // the query text.
        String dateStr = sdf.format(endDate);
        // 拼入SQL前转义单引号
        String hierIdSql = hierId == null ? null : hierId.replace("'", "''");
        // COUNT(C.UNIT_ID) counts the DSL rows dated after endDate that each unit wrote for its
        // owner. COUNT returns 0 rather than null when there are none, so CNT is never null here.
        ps.prepare(
                "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT "
                + "FROM ((SYS_UNIT_HIER_DTL A INNER JOIN DST_CTRL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID)) "
                + "LEFT OUTER JOIN DSL C ON (A.UNIT_HIER_ID = C.UNIT_HIER_ID AND A.OWNER_ID = C.UNIT_ID AND A.UNIT_ID = C.STL_UNIT_ID AND C.TX_DATE > $STRTODATE$('" + dateStr + "'))) "
                + "WHERE A.UNIT_HIER_ID = '" + hierIdSql + "' AND "
                + "A.HIERARCHY LIKE '" + hir + "' AND "
                + "(B.LAST_STL_DATE > $STRTODATE$('" + dateStr + "')) "
                + "GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID "
                + "ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID"
         );

        // Only units already settled beyond the date are listed, since the INNER JOIN requires a
        // DST_CTRL row and the filter requires a later date.
        rs = ps.executeQuery();
        RecordSet unitRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(rs, unitRecordSet);

        // Units with no DSL after endDate are rewound by moving LAST_STL_DATE straight back to
        // endDate. No voucher or DSL deletion is needed for them.
        ps.prepare(
                "UPDATE DST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
        ps.setDate("LAST_STL_DATE", new java.sql.Date(endDate.getTime()));
        ps.setString("UNIT_HIER_ID", hierId);

        NamedStatement ps1 = new NamedStatement(TxUnit.getConnection());
        ps1.prepare(
                "INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, DEP_ENABLED, PAY_ENABLED) VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :DEP_ENABLED, :PAY_ENABLED)");
        ps1.setString("UNIT_HIER_ID", hierId);
        ps1.setDate("LAST_STL_DATE", new java.sql.Date(endDate.getTime()));
        ps1.setString("DEP_ENABLED", "T");
        ps1.setString("PAY_ENABLED", "T");
        //可以将父和子折叠到同一UNIT_ID
        for (int i = unitRecordSet.recordCount() - 1; i >= 0; i--)
        {
            BigDecimal ownerId = unitRecordSet.getRecord(i).getField("OWNER_ID").
                                 getNumber();
            BigDecimal sunitId = unitRecordSet.getRecord(i).getField("UNIT_ID")
                                 .
                                 getNumber();
            BigDecimal count = unitRecordSet.getRecord(i).getField("CNT").
                                 getNumber();
            // The walk goes from children to parents. A non-zero count is added to the owner's row
            // so the owner is kept, while units with no DSL are rewound directly and dropped.
            if (unitRecordSet.getRecord(i).getField("CNT").getNumber().
                compareTo(BigDecimal.ZERO) != 0)
            {
                for (int j = i - 1; j >= 0; j--)
                {
                    BigDecimal oId = unitRecordSet.getRecord(j).getField(
                            "UNIT_ID").getNumber();
                    if (oId.compareTo(ownerId) == 0)
                    {
                        // Example: a parent with 0 and a child with 2 becomes 2. The parent is
                        // then not rewound here and is left for the recursive unsettle.
                        unitRecordSet.getRecord(j).getField("CNT").setNumber(
                                unitRecordSet.getRecord(j).getField("CNT").
                                getNumber().add(count));
                        break;
                    }
                }
            }
            else
            {
                //更新单据时间
                ps.setBigDecimal("UNIT_ID", sunitId);
                if (ps.executeUpdate() == 0)
                {
                    ps1.setBigDecimal("UNIT_ID", sunitId);
                    ps1.executeUpdate();
                }
                //删除那些没有单据的unitId
                unitRecordSet.delete(i);
            }
        }
        ps.close();
        ps1.close();
    }

    /**
     * Settles one unit up to endDate after settling its child units first. It writes one DSL row
     * per fiscal date with a non-zero total, then recalculates the pending values in DST_CTRL.
     * Returns false with the message in errorHolder, and marks the transaction for rollback, on
     * any failure.
     */
    public boolean settle(String unitHierId, BigDecimal unitId, Date endDate,
                          VariantHolder<String> errorHolder)
    {
        // The key lives in the WaiterFactory environment, so every nested settle reached through
        // the home sees the value that the outermost call registered.
        final String SETTLING_ENV_KEY = "DEPOSIT.SETTLING";
        // A non-null value means an outer settle call is running. Only the call that finds it null
        // registers it, runs prepareSettle and removes it in finally.
        Object settlingEnv = WaiterFactory.getEnv(SETTLING_ENV_KEY);

        try
        {
            // When the feature check fails, it throws before the key is registered. The catch then
            // reports the error and marks the transaction for rollback.
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

            if (settlingEnv == null)
            {
                WaiterFactory.registerEnv(SETTLING_ENV_KEY, "T");
            }

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // The DEPOSIT_SETTLE permission is checked at every level of the recursion, not only
            // at the top, because each child settle runs this same code.
            if (!sysUserPaHome.
                validate(null, "DEPOSIT_SETTLE", Global.UNKNOWN_ID,
                         errorHolder))
            {
                throw new Exception(errorHolder.value);
            }

            // prepareSettle runs once for the whole tree, before any recursion, so units without
            // documents are already advanced and skipped below.
            if (settlingEnv == null)
            {
                // prepareSettle is reached through the home from WaiterFactory. It runs before
                // this unit's own LAST_STL_DATE is read, so its updates to units below are already
                // in place.
                WaiterFactory.getWaiter(DepositSettleHome.class)
                        .prepareSettle(unitHierId, unitId, endDate);
            }

            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            java.sql.Date lastSettleDate = null;
            // The control date is read after prepareSettle. A unit that prepareSettle has already
            // moved to endDate leaves at the early return below.
            ps.prepare(
                    "SELECT LAST_STL_DATE FROM DST_CTRL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                lastSettleDate = rs.getDate("LAST_STL_DATE");
            }
            ps.close();

            if (lastSettleDate == null)
            {
                lastSettleDate = new java.sql.Date(0);
            }

            // Returns success with no audit or message when the unit is already settled through
            // endDate.
            if (lastSettleDate.compareTo(endDate) >= 0)
            {
                return true;
            }

            // Example: if the last settle covered day D, the range starts on D+1 and ends on
            // endDate. Both ends are included by the BETWEEN tests in the queries below.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastSettleDate.getTime());
            c.add(Calendar.DATE, 1);
            java.sql.Date startDate = new java.sql.Date(c.getTimeInMillis());
            java.sql.Date endDateLimit = new java.sql.Date(endDate.getTime());

            //汇总之前，先汇总它的子单位，取得从上次结算日期到现在所有未过账单据时间
            ps.prepare(
                    "SELECT A.UNIT_ID FROM (SYS_UNIT_HIER_DTL A LEFT OUTER JOIN DST_CTRL B ON(A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID)) WHERE A.OWNER_ID = :OWNER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < :ENDDATE)");

            // Only direct children are selected, those whose OWNER_ID is this unit and that are
            // not settled through endDate. Deeper units are reached when each child settles its
            // own children.
            ps.setBigDecimal("OWNER_ID", unitId);
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setDate("ENDDATE", new
                       java.sql.Date(endDate.getTime())); //可能没配过父

            // The children are loaded in full, and the statement is closed before the recursive
            // calls start.
            RecordSet rs1 = new RecordSet();
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs1);
            ps.close();

            DepositSettleHome depositSettleHome = WaiterFactory.getWaiter(DepositSettleHome.class);
            // Each child settles before this unit so that its DSL rows, written with UNIT_ID =
            // this unit, exist when this unit's DSL branch sums them.
            for (int i = 0; i < rs1.recordCount(); i++)
            {
                // A failing child has already written errorHolder and marked the transaction for
                // rollback. Throwing here carries the same message up through this call's catch.
                if (!depositSettleHome.settle(unitHierId,
                                              rs1.getRecord(i).getField(
                        "UNIT_ID").getNumber(),
                                              endDate, errorHolder))
                {
                    throw new Exception(errorHolder.value);
                }
            }

            //开始汇总DSL
            SysParameterHome sysParameterHome = WaiterFactory.
                    getWaiter(SysParameterHome.class);

            //获得它自身的owner_id
            BigDecimal ownerId = null;
            // The owner decides where this unit's DSL rows are keyed. It is also used in the
            // DA_XU_TX queries and for the pending-value sums below.
            ps.prepare(
                    "SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            rs = ps.executeQuery();
            if (rs.next())
            {
                ownerId = rs.getBigDecimal("OWNER_ID");
            }
            rs.close();

            // A unit without a hierarchy row, and so no owner, writes no DSL rows but still has
            // its control record updated below.
            if (ownerId != null)
            {
                // The mode and pay-mode logic repeats prepareSettle. The two must stay in step,
                // because prepareSettle decides which units still reach this summing step.
                String daXuTxEnabledStr = sysParameterHome.getValue("DA_XU_TX_ENABLED");
                boolean daXuTxEnabled = (daXuTxEnabledStr.length() == 0) ? true : BoolStr.getBoolean(daXuTxEnabledStr);
                if( !daXuTxEnabled )
                {
                    List payModeList = new ArrayList();
                    VariantHolder result = new VariantHolder();
                    result.value = new RecordSet[]{new RecordSet(), null};
                    PaymentModeHome paymentModeHome = WaiterFactory.getWaiter(PaymentModeHome.class);

                    String depositPayMode = sysParameterHome.getValue("DEPOSIT_PAY_MODE_CODE");
                    String[] depositPayModeArr = depositPayMode.split(";");

                    for( String s : depositPayModeArr )
                    {
                        String str = s.split("=")[0].trim();
                        if( str.length() == 0 )
                        {
                            continue;
                        }
                        if(!paymentModeHome.get(str, result, errorHolder))
                        {
                            throw new Exception(errorHolder.value);
                        }
                        payModeList.add(((RecordSet[])result.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber());
                    }

                    String egcPayMode = sysParameterHome.getValue("EGC_PAY_MODE_CODE");
                    if( egcPayMode.length() > 0 )
                    {
                        if (paymentModeHome.get(egcPayMode, result, errorHolder))
                        {
                            payModeList.add(((RecordSet[])result.value)[0].getRecord(0).getField("PAY_MODE_ID").getNumber());
                        }
                    }

                    String payModeIds = "";
                    for( Object obj : payModeList )
                    {
                        if( payModeIds.length() > 0 )
                        {
                            payModeIds += ",";
                        }
                        payModeIds += obj;
                    }
                    if( payModeIds.length() == 0 )
                    {
                        payModeIds = Global.UNKNOWN_ID + "";
                    }

                    // Sums deposits and payments per fiscal date across the document sources, plus
                    // the DSL rows that child units wrote for this unit. Each branch gets its own
                    // parameter names because a name is bound once per statement.
                    ps.prepare(
                            "SELECT A.FSCL_DATE, SUM(A.DEP_VAL) AS DEP_VAL, SUM(A.PAY_VAL) AS PAY_VAL FROM (" +
                                 "SELECT A.FSCL_DATE, SUM(A.EGC_VAL) AS DEP_VAL, 0 AS PAY_VAL "
                                 + "FROM (RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :RLB_UNIT_ID AND A.EFFECTIVE = :RLB_EFFECTIVE "
                                 + "AND B.UNIT_HIER_ID = :RLB_UNIT_HIER_ID "
                                 + "AND A.FSCL_DATE BETWEEN :RLB_FROM_DATE AND :RLB_TO_DATE "
                                 + "AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.FSCL_DATE, 0 AS DEP_VAL, SUM(B.ORG_PAY_VAL) AS PAY_VAL "
                                 + "FROM ((((RLB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) "
                                 + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                                 + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                                 + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :RLB_PAY_UNIT_ID AND A.EFFECTIVE = :RLB_PAY_EFFECTIVE "
                                 + "AND A.FSCL_DATE BETWEEN :RLB_PAY_FROM_DATE AND :RLB_PAY_TO_DATE "
                                 + "AND B.PAY_MODE_ID IN (" + payModeIds + ") "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = :RLB_PAY_UNIT_HIER_ID "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.FSCL_DATE, 0 AS DEP_VAL, SUM(B.ORG_PAY_VAL) AS PAY_VAL "
                                 + "FROM ((((SCV A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)) "
                                 + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                                 + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                                 + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :SCV_PAY_UNIT_ID AND A.EFFECTIVE = :SCV_PAY_EFFECTIVE "
                                 + "AND A.FSCL_DATE BETWEEN :SCV_PAY_FROM_DATE AND :SCV_PAY_TO_DATE "
                                 + "AND B.PAY_MODE_ID IN (" + payModeIds + ") "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = :SCV_PAY_UNIT_HIER_ID "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.FSCL_DATE, SUM(A.DEP_VAL + $IIF$(A.EGC_VAL IS NULL, 0, A.EGC_VAL)) AS DEP_VAL, 0 AS PAY_VAL "
                                 + "FROM (DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN DA B ON (A.DA_ID = B.DA_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :DPB_UNIT_ID AND A.EFFECTIVE = :DPB_EFFECTIVE "
                                 + "AND B.UNIT_HIER_ID = :DPB_UNIT_HIER_ID "
                                 + "AND A.FSCL_DATE BETWEEN :DPB_FROM_DATE AND :DPB_TO_DATE "
                                 + "AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> B.OWNER_ID "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.FSCL_DATE, 0 AS DEP_VAL, SUM(B.ORG_PAY_VAL) AS PAY_VAL "
                                 + "FROM ((((DPB A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM)) "
                                 + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                                 + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                                 + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :DPB_PAY_UNIT_ID AND A.EFFECTIVE = :DPB_PAY_EFFECTIVE "
                                 + "AND A.FSCL_DATE BETWEEN :DPB_PAY_FROM_DATE AND :DPB_PAY_TO_DATE "
                                 + "AND B.PAY_MODE_ID IN (" + payModeIds + ") "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = :DPB_PAY_UNIT_HIER_ID "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.FSCL_DATE, SUM(B.DEP_VAL + $IIF$(B.EGC_VAL IS NULL, 0, B.EGC_VAL)) AS DEP_VAL, 0 AS PAY_VAL "
                                 + "FROM ((BDB A LEFT OUTER JOIN COMPANY Z ON (A.UNIT_ID = Z.COMPANY_ID)) "
                                 + "INNER JOIN BDB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BDB_NUM = B.BDB_NUM)) "
                                 + "INNER JOIN DA C ON (B.DA_ID = C.DA_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :BDB_UNIT_ID AND A.EFFECTIVE = :BDB_EFFECTIVE "
                                 + "AND C.UNIT_HIER_ID = :BDB_UNIT_HIER_ID "
                                 + "AND A.FSCL_DATE BETWEEN :BDB_FROM_DATE AND :BDB_TO_DATE "
                                 + "AND $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) <> C.OWNER_ID "
                                 + "GROUP BY A.FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.OPEN_FSCL_DATE AS FSCL_DATE, 0 AS DEP_VAL, SUM(B.ORG_PAY_VAL) AS PAY_VAL "
                                 + "FROM ((((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN CRA_PPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
                                 + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                                 + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                                 + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :CRA_PPY_UNIT_ID AND A.EFFECTIVE = :CRA_PPY_EFFECTIVE "
                                 + "AND A.OPEN_FSCL_DATE BETWEEN :CRA_PPY_FROM_DATE AND :CRA_PPY_TO_DATE "
                                 + "AND B.PAY_MODE_ID IN (" + payModeIds + ") "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = :CRA_PPY_UNIT_HIER_ID "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                                 + "GROUP BY A.OPEN_FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.CLS_FSCL_DATE AS FSCL_DATE, 0 AS DEP_VAL, SUM(B.ORG_PAY_VAL) AS PAY_VAL "
                                 + "FROM ((((CRA A LEFT OUTER JOIN WAREH Z ON (A.SHOP_ID = Z.WAREH_ID)) "
                                 + "INNER JOIN CRA_SPY B ON (A.SHOP_ID = B.SHOP_ID AND A.CRA_NUM = B.CRA_NUM)) "
                                 + "INNER JOIN CARD C ON (B.CARD_NUM = C.CARD_NUM)) "
                                 + "LEFT OUTER JOIN DA D ON (C.DA_ID = D.DA_ID)) "
                                 + "LEFT OUTER JOIN CUST E ON (C.CUST_ID = E.CUST_ID AND C.OWNER_ID = E.OWNER_ID) "
                                 + "WHERE $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) = :CRA_SPY_UNIT_ID AND A.EFFECTIVE = :CRA_SPY_EFFECTIVE "
                                 + "AND A.CLS_FSCL_DATE BETWEEN :CRA_SPY_FROM_DATE AND :CRA_SPY_TO_DATE "
                                 + "AND B.PAY_MODE_ID IN (" + payModeIds + ") "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.UNIT_HIER_ID, D.UNIT_HIER_ID) = :CRA_SPY_UNIT_HIER_ID "
                                 + "AND $IIF$(C.DA_ID IS NULL, E.OWNER_ID, D.OWNER_ID) <> $IIF$(Z.FSCL_UNIT_ID IS NULL, A.UNIT_ID, Z.FSCL_UNIT_ID) "
                                 + "GROUP BY A.CLS_FSCL_DATE "
                                 + "UNION ALL "
                                 + "SELECT A.TX_DATE AS FSCL_DATE, SUM(A.DEP_VAL) AS DEP_VAL, SUM(A.PAY_VAL) AS PAY_VAL "
                                 + "FROM DSL A "
                                 + "WHERE A.UNIT_HIER_ID = :DSL_UNIT_HIER_ID "
                                 + "AND A.UNIT_ID = :DSL_UNIT_ID "
                                 + "AND A.TX_DATE BETWEEN :DSL_FROM_DATE AND :DSL_TO_DATE "
                                 + "GROUP BY A.TX_DATE"
                                 + ") A "
                                 + "GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE");

                    // Each branch is bound to the same unit, EFFECTIVE value T and date range.
                    // Here the unit is compared with the document's fiscal unit, falling back to
                    // the document's own UNIT_ID.
                    ps.setString("RLB_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("RLB_UNIT_ID", unitId);
                    ps.setString("RLB_EFFECTIVE", "T");
                    ps.setDate("RLB_FROM_DATE", startDate);
                    ps.setDate("RLB_TO_DATE", endDateLimit);

                    ps.setString("RLB_PAY_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("RLB_PAY_UNIT_ID", unitId);
                    ps.setString("RLB_PAY_EFFECTIVE", "T");
                    ps.setDate("RLB_PAY_FROM_DATE", startDate);
                    ps.setDate("RLB_PAY_TO_DATE", endDateLimit);

                    ps.setString("SCV_PAY_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("SCV_PAY_UNIT_ID", unitId);
                    ps.setString("SCV_PAY_EFFECTIVE", "T");
                    ps.setDate("SCV_PAY_FROM_DATE", startDate);
                    ps.setDate("SCV_PAY_TO_DATE", endDateLimit);

                    ps.setString("DPB_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("DPB_UNIT_ID", unitId);
                    ps.setString("DPB_EFFECTIVE", "T");
                    ps.setDate("DPB_FROM_DATE", startDate);
                    ps.setDate("DPB_TO_DATE", endDateLimit);

                    ps.setString("DPB_PAY_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("DPB_PAY_UNIT_ID", unitId);
                    ps.setString("DPB_PAY_EFFECTIVE", "T");
                    ps.setDate("DPB_PAY_FROM_DATE", startDate);
                    ps.setDate("DPB_PAY_TO_DATE", endDateLimit);

                    ps.setString("BDB_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("BDB_UNIT_ID", unitId);
                    ps.setString("BDB_EFFECTIVE", "T");
                    ps.setDate("BDB_FROM_DATE", startDate);
                    ps.setDate("BDB_TO_DATE", endDateLimit);

                    ps.setString("CRA_PPY_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("CRA_PPY_UNIT_ID", unitId);
                    ps.setString("CRA_PPY_EFFECTIVE", "T");
                    ps.setDate("CRA_PPY_FROM_DATE", startDate);
                    ps.setDate("CRA_PPY_TO_DATE", endDateLimit);

                    ps.setString("CRA_SPY_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("CRA_SPY_UNIT_ID", unitId);
                    ps.setString("CRA_SPY_EFFECTIVE", "T");
                    ps.setDate("CRA_SPY_FROM_DATE", startDate);
                    ps.setDate("CRA_SPY_TO_DATE", endDateLimit);

                    // The DSL branch has no EFFECTIVE or pay-mode filter. It sums every child row
                    // keyed to this unit within the range, whether posted or not.
                    ps.setString("DSL_UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("DSL_UNIT_ID", unitId);
                    ps.setDate("DSL_FROM_DATE", startDate);
                    ps.setDate("DSL_TO_DATE", endDateLimit);
                }
                else
                {
                    // In DA_XU_TX mode, amounts come only from the registered transaction links
                    // for this owner and settle unit.
                    ps.prepare(
                            "SELECT B.FSCL_DATE, SUM(B.DEP_VAL) AS DEP_VAL, SUM(B.PAY_VAL) AS PAY_VAL "
                            + "FROM DA_XU_TX A INNER JOIN DA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.DA_TX_ID = B.DA_TX_ID) "
                            + "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID "
                            + "AND A.OWNER_ID = :OWNER_ID AND A.STL_UNIT_ID = :STL_UNIT_ID "
                            + "AND B.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE "
                            + "GROUP BY B.FSCL_DATE "
                            + "ORDER BY B.FSCL_DATE");

                    // This branch filters by both ownerId and unitId, matching how the DA_XU_TX
                    // links are keyed, instead of by the document's fiscal unit.
                    ps.setString("UNIT_HIER_ID", unitHierId);
                    ps.setBigDecimal("OWNER_ID", ownerId);
                    ps.setBigDecimal("STL_UNIT_ID", unitId);
                    ps.setDate("FROM_DATE", startDate);
                    ps.setDate("TO_DATE", endDateLimit);
                }

                // The result holds one row per fiscal date, in ascending date order, with the
                // deposit and payment totals for that date.
                rs = ps.executeQuery();
                RecordSet txDocRecordSet = new RecordSet();
                RecordSetHelper.loadFromResultSet(rs, txDocRecordSet);

                ps.prepare(
                        "INSERT INTO DSL (UNIT_HIER_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, DEP_VAL, PAY_VAL, GEN_DATE, POSTED) VALUES (:UNIT_HIER_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, :DEP_VAL, :PAY_VAL, :GEN_DATE, :POSTED)");
                ps.setString("UNIT_HIER_ID", unitHierId);
                // A DSL row is keyed to the owner as UNIT_ID with this unit as STL_UNIT_ID, so the
                // owner sums it when it settles.
                ps.setBigDecimal("UNIT_ID", ownerId);
                ps.setBigDecimal("STL_UNIT_ID", unitId);

                // GEN_DATE comes from the system date service and is the same for every DSL row
                // this call inserts.
                SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
                ps.setDate("GEN_DATE",
                           new java.sql.Date(sysInformationHome.date().getTime()));
                // New rows start unposted. post later flips them to T, and only then do they drive
                // a voucher and lower the pending values.
                ps.setString("POSTED", "F");
                for (int i = 0; i < txDocRecordSet.recordCount(); i++)
                {
                    BigDecimal depVal = txDocRecordSet.getRecord(i).
                                          getField("DEP_VAL").getNumber();
                    BigDecimal payVal = txDocRecordSet.getRecord(i).
                                          getField("PAY_VAL").getNumber();

                    // Dates where both totals are zero get no DSL row.
                    if (depVal.compareTo(BigDecimal.ZERO) != 0 ||
                        payVal.compareTo(BigDecimal.ZERO) != 0)
                    {
                        // The fiscal date becomes TX_DATE, the key that postVoucher, post, unpost
                        // and unsettle all use to find this row again.
                        ps.setDate("TX_DATE", new java.sql.Date(
                                txDocRecordSet.getRecord(i).getField("FSCL_DATE")
                                .
                                getDate().getTime()));
                        ps.setBigDecimal("DEP_VAL", depVal);
                        ps.setBigDecimal("PAY_VAL", payVal);
                        ps.executeUpdate();
                    }
                }
            }

            //置注记
            ps.prepare(
                    "UPDATE DA_XU_TX SET REGISTERED = :NEW_REGISTERED WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND OWNER_ID = :OWNER_ID AND STL_UNIT_ID = :STL_UNIT_ID AND REGISTERED = :REGISTERED");
            // Only links still marked F are flagged, so links registered by an earlier settle are
            // not touched again.
            ps.setString("NEW_REGISTERED", "T");
            // These bindings run in both modes. When ownerId is null, OWNER_ID = :OWNER_ID is not
            // true for any row, so nothing is flagged.
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("OWNER_ID", ownerId);
            ps.setBigDecimal("STL_UNIT_ID", unitId);
            ps.setString("REGISTERED", "F");
            ps.executeUpdate();

            //更新余额
            BigDecimal pgDepVal = BigDecimal.ZERO;
            BigDecimal pgPayVal = BigDecimal.ZERO;

            // The pending values are rebuilt here rather than adjusted: unposted DSL plus DA_XU_TX
            // amounts dated after endDate.
            ps.prepare(
                    "SELECT SUM(A.DEP_VAL) AS DEP_VAL, SUM(A.PAY_VAL) AS PAY_VAL FROM DSL A "
                    + "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID AND A.STL_UNIT_ID = :STL_UNIT_ID "
                    + "AND A.POSTED = :POSTED"
            );
            // The sum includes the rows just inserted by this call, because they were written as
            // unposted on the same connection.
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", ownerId);
            ps.setBigDecimal("STL_UNIT_ID", unitId);
            ps.setString("POSTED", "F");
            rs = ps.executeQuery();
            if (rs.next())
            {
                // SUM returns null when no rows match, so the null checks leave the pending value
                // at zero rather than failing on add.
                BigDecimal v = rs.getBigDecimal("DEP_VAL");
                if (v != null)
                {
                    pgDepVal = pgDepVal.add(v);
                }
                v = rs.getBigDecimal("PAY_VAL");
                if (v != null)
                {
                    pgPayVal = pgPayVal.add(v);
                }
            }
            rs.close();

            ps.prepare(
                    "SELECT SUM(B.DEP_VAL) AS DEP_VAL, SUM(B.PAY_VAL) AS PAY_VAL FROM DA_XU_TX A INNER JOIN DA_TX B ON (A.UNIT_ID = B.UNIT_ID AND A.DA_TX_ID = B.DA_TX_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.OWNER_ID = :OWNER_ID AND A.STL_UNIT_ID = :STL_UNIT_ID AND B.FSCL_DATE > :END_DATE");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("OWNER_ID", ownerId);
            ps.setBigDecimal("STL_UNIT_ID", unitId);
            ps.setDate("END_DATE", endDateLimit);

            rs = ps.executeQuery();
            if (rs.next())
            {
                BigDecimal v = rs.getBigDecimal("DEP_VAL");
                if (v != null)
                {
                    pgDepVal = pgDepVal.add(v);
                }
                v = rs.getBigDecimal("PAY_VAL");
                if (v != null)
                {
                    pgPayVal = pgPayVal.add(v);
                }
            }
            rs.close();

            // LAST_STL_DATE and the two pending values are written in one statement, so the
            // control row moves to endDate together with its rebuilt totals.
            ps.prepare(
                    "UPDATE DST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE, PG_DEP_VAL = :PG_DEP_VAL, PG_PAY_VAL = :PG_PAY_VAL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
            ps.setDate("LAST_STL_DATE", new
                       java.sql.Date(endDate.getTime()));
            ps.setBigDecimal("PG_DEP_VAL", pgDepVal);
            ps.setBigDecimal("PG_PAY_VAL", pgPayVal);
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            // If no control row was updated, one is inserted with both flags enabled.
            if (ps.executeUpdate() == 0)
            {
                // The insert carries the same values as the update, so a first settle leaves the
                // same control row that a later settle would update.
                ps.prepare(
                        "INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, LAST_STL_DATE, DEP_ENABLED, PAY_ENABLED, PG_DEP_VAL, PG_PAY_VAL) VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :DEP_ENABLED, :PAY_ENABLED, :PG_DEP_VAL, :PG_PAY_VAL)");
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setBigDecimal("UNIT_ID", unitId);
                ps.setDate("LAST_STL_DATE", new
                           java.sql.Date(endDate.getTime()));
                ps.setString("DEP_ENABLED", "T");
                ps.setString("PAY_ENABLED", "T");
                ps.setBigDecimal("PG_DEP_VAL", pgDepVal);
                ps.setBigDecimal("PG_PAY_VAL", pgPayVal);
                ps.executeUpdate();
            }
            ps.close();

            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            // The audit records the hierarchy, the unit's code and endDate for this unit. Nested
            // calls write their own audit entries, so one tree settle audits each unit it settles.
            Object[] args = new Object[]
                            {unitHierId, sysUnitHome.getCode(unitId), endDate};
            sysAuditHome.audit(null, "DEPOSIT_SETTLE", args);

            SysMessageHome sysMessageHome = WaiterFactory.getWaiter(
                    SysMessageHome.class);
            // A settled broadcast is sent per unit, only on success. An early return for an
            // already settled unit sends no broadcast.
            sysMessageHome.broadcast("DEPOSIT_SETTLED", unitId, Global.UNKNOWN_ID,
                new Object[]{unitHierId, endDate}, null);

            return true;
        }
        catch (Exception ex)
        {
            ExceptionFormat.format(ex, errorHolder);
            // Marking the transaction for rollback undoes DSL inserts and control updates already
            // made in this call and in any child that succeeded, since they share the transaction.
            TxUnit.setRollback();
            return false;
        }
        finally
        {
            // Only the call that found no key removes it. A nested call leaves the key in place,
            // so its sibling calls still skip prepareSettle.
            if (settlingEnv == null)
            {
                WaiterFactory.deregisterEnv(SETTLING_ENV_KEY);
            }
        }
    }

    /**
     * Rewinds a unit's settlement to endDate. Posted DSL after that date is reversed by voucher
     * and all DSL after it is deleted. With unsettleSub, the children are rewound as well. Failure
     * sets errorHolder and marks the transaction for rollback.
     */
    public boolean unsettle(String unitHierId,
                                     BigDecimal unitId, Date endDate,
                                     boolean unsettleSub,
                                     VariantHolder<String> errorHolder)
    {
        // This key is separate from the settle key, so an unsettle and a settle each guard only
        // their own nested calls.
        final String UNSETTLING_ENV_KEY = "DEPOSIT.UNSETTLING";
        // Same nesting guard as settle: only the outermost call registers the key, runs
        // prepareUnsettle and removes the key.
        Object unsettlingEnv = WaiterFactory.getEnv(UNSETTLING_ENV_KEY);
        try
        {
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

            if (unsettlingEnv == null)
            {
                WaiterFactory.registerEnv(UNSETTLING_ENV_KEY, "T");
            }

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // The DEPOSIT_UNSETTLE permission is checked at every level of the recursion, because
            // each child runs this same method.
            if (!sysUserPaHome.validate(null, "DEPOSIT_UNSETTLE", Global.UNKNOWN_ID,
                                        errorHolder))
            {
                throw new Exception(errorHolder.value);
            }

            //确保控制记录存在
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // This no-op update only tests whether a row exists, so that a DST_CTRL row is there
            // before it is read and updated below.
            ps.prepare(
                    "UPDATE DST_CTRL SET LAST_STL_DATE = LAST_STL_DATE WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID = :UNIT_HIER_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            // The inserted row has no LAST_STL_DATE. It therefore reads back as null, is treated
            // as the epoch, and leads to the early return below.
            if (ps.executeUpdate() == 0)
            {
                ps.prepare(
                        "INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, DEP_ENABLED, PAY_ENABLED) VALUES (:UNIT_HIER_ID, :UNIT_ID, :DEP_ENABLED, :PAY_ENABLED)");
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setBigDecimal("UNIT_ID", unitId);
                ps.setString("DEP_ENABLED", "T");
                ps.setString("PAY_ENABLED", "T");
                ps.executeUpdate();
            }

            //开始取消结算DSL
            java.sql.Date lastSettleDate = null;
            ps.prepare(
                    "SELECT LAST_STL_DATE FROM DST_CTRL WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                lastSettleDate = rs.getDate("LAST_STL_DATE");
            }
            ps.close();
            // A null date here means the unit was never settled, so there is nothing to rewind.
            if (lastSettleDate == null)
            {
                lastSettleDate = new java.sql.Date(0L);
            }

            // Returns success without changes when the unit is not settled beyond endDate,
            // including a null date treated as the epoch.
            if (lastSettleDate.compareTo(endDate) <= 0)
            {
                return true;
            }

            //DSL's response unit is it's owner_id
            BigDecimal ownerId = null;
            // The owner is read to find the DSL rows this unit wrote and the owner's own settle
            // date. Without an owner, only LAST_STL_DATE is rewound.
            ps.prepare(
                    "SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            rs = ps.executeQuery();
            if (rs.next())
            {
                ownerId = rs.getBigDecimal("OWNER_ID");
            }

            if (ownerId != null)
            {
                //上级单位已结算超过该日期时不允许取消
                ps.prepare(
                        "SELECT 1 FROM DST_CTRL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND LAST_STL_DATE > :LAST_STL_DATE");
                ps.setDate("LAST_STL_DATE", new
                           java.sql.Date(endDate.getTime()));
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setBigDecimal("UNIT_ID", ownerId);
                rs = ps.executeQuery();
                boolean hasCheck = rs.next();
                rs.close();
                // A unit cannot be rewound below a date its owner has already settled past,
                // because the owner's totals include this unit's DSL.
                if (hasCheck)
                {
                    // The limit message receives endDate as its only argument.
                    throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNSETTLE_DATE_EXCEEDS_LIMIT"),
                                                             endDate));
                }

                //取出该日期之后的DSL，已过账的需冲销凭证
                ps.prepare(
                        "SELECT TX_DATE, POSTED FROM DSL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setBigDecimal("UNIT_ID", ownerId);
                ps.setBigDecimal("STL_UNIT_ID", unitId);
                ps.setDate("TX_DATE", new java.sql.Date(endDate.getTime()));

                RecordSet dslRecordSet = new RecordSet();
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), dslRecordSet);

                List dateList = new ArrayList();
                for (int i = 0; i < dslRecordSet.recordCount(); i++)
                {
                    // POSTED is read as a BoolStr value. Only dates whose row reads true are
                    // passed to the reversing voucher.
                    boolean recordPosted = BoolStr.getBoolean(dslRecordSet.getRecord(i).getField("POSTED").getString());
                    if( recordPosted )
                    {
                        dateList.add(dslRecordSet.getRecord(i).getField("TX_DATE").getDate());
                    }
                }

                // Only posted dates are reversed. When none are posted, the sums are zero, so no
                // voucher is made and the pending values stay the same.
                postVoucher(unitHierId, ownerId, unitId, (Date[])dateList.toArray(new Date[0]), true);

                //删除该日期之后的DSL
                ps.prepare(
                        "DELETE FROM DSL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
                // The delete runs after postVoucher, because postVoucher reads the amounts from
                // these very rows. Deleting them first would leave zero sums and no reversal.
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setBigDecimal("UNIT_ID", ownerId);
                ps.setBigDecimal("STL_UNIT_ID", unitId);

                // Every DSL row after endDate is deleted, posted or not, after its voucher has
                // been reversed.
                for (int i = 0; i < dslRecordSet.recordCount(); i++)
                {
                    Date date = dslRecordSet.getRecord(i).getField("TX_DATE").getDate();

                    ps.setDate("TX_DATE", new java.sql.Date(date.getTime()));
                    ps.executeUpdate();
                }
            }

            // LAST_STL_DATE moves back to endDate for this unit. Its pending values change only
            // through the reversal above, by the amounts of the posted rows.
            ps.prepare(
                    "UPDATE DST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE UNIT_ID = :UNIT_ID AND UNIT_HIER_ID= :UNIT_HIER_ID");
            ps.setDate("LAST_STL_DATE", new java.sql.Date(endDate.getTime()));
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.executeUpdate();
            ps.close();

            //回写时间
            //判断结算时间，进行递归修改时间

            if (unsettleSub)
            {
                // prepareUnsettle runs once, from the outermost call, before the children are
                // visited.
                if (unsettlingEnv == null)
                {
                    // prepareUnsettle runs after this unit has been rewound, and only on the
                    // outermost call. It rewinds the units below that have no DSL after endDate.
                    WaiterFactory.getWaiter(DepositSettleHome.class)
                            .prepareUnsettle(unitHierId, unitId, endDate);
                }
                //迭代取消汇总它的子单位
                ps.prepare(
                        "SELECT A.UNIT_ID FROM (SYS_UNIT_HIER_DTL A LEFT OUTER JOIN DST_CTRL B ON(A.UNIT_HIER_ID = B.UNIT_HIER_ID AND A.UNIT_ID = B.UNIT_ID)) WHERE A.OWNER_ID = :OWNER_ID AND A.UNIT_HIER_ID = :UNIT_HIER_ID AND (B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE > :LAST_STL_DATE)");
                ps.setBigDecimal("OWNER_ID", unitId);
                ps.setString("UNIT_HIER_ID", unitHierId);
                ps.setDate("LAST_STL_DATE", new
                           java.sql.Date(endDate.getTime())); //可能没配过父

                RecordSet rs1 = new RecordSet();
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs1);
                ps.close();

                DepositSettleHome depositSettleHome = WaiterFactory.getWaiter(DepositSettleHome.class);

                for (int i = 0; i < rs1.recordCount(); i++)
                {
                    // unsettleSub is passed on unchanged, so the whole subtree is rewound. Each
                    // child repeats the owner check against this unit's new, earlier date.
                    if (!depositSettleHome.unsettle(unitHierId,
                                               rs1.getRecord(i).getField(
                            "UNIT_ID").getNumber(),
                                               endDate, unsettleSub, errorHolder))
                    {
                        throw new Exception(errorHolder.value);
                    }
                }
            }

            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] args = new Object[]
                            {unitHierId, sysUnitHome.getCode(unitId), endDate};
            // The audit and the broadcast run for each unit this call rewinds, including units
            // that hit the early return above.
            sysAuditHome.audit(null, "DEPOSIT_UNSETTLE", args);

            SysMessageHome sysMessageHome = WaiterFactory.getWaiter(
                    SysMessageHome.class);

            sysMessageHome.broadcast("DEPOSIT_UNSETTLED", unitId,
                                     Global.UNKNOWN_ID,
                                     new Object[]
                                     {unitHierId,endDate}, null);

            ps.close();
        }
        catch (Exception e)
        {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
        finally
        {
            if (unsettlingEnv == null)
            {
                WaiterFactory.deregisterEnv(UNSETTLING_ENV_KEY);
            }
        }
        // Success is reached only when no exception occurred. The finally block has already
        // removed the key on the outermost call.
        return true;
    }

    /**
     * 过帐会计凭证
     */
    public boolean post(String hierId, BigDecimal unitId, BigDecimal stlUnitId,
                                  Date[] docDate,
                                  VariantHolder<String> errorHolder)
    {
        try
        {
            // Both the feature check and the permission check come before any DSL row is touched,
            // so a refusal changes nothing.
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            if (!sysUserPaHome.
                validate(null, "DEPOSIT_SETTLE_POST", Global.UNKNOWN_ID, errorHolder))
            {
                throw new Exception(errorHolder.value);
            }

            NamedStatement ps = new NamedStatement(TxUnit.getConnection());

            // Each date must move exactly one unposted row to T. A date with no unposted row
            // throws, which rolls back the dates already flipped.
            ps.prepare(
                     "UPDATE DSL SET POSTED = :NEW_POSTED WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
            ps.setString("NEW_POSTED", "T");
            ps.setString("UNIT_HIER_ID", hierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setBigDecimal("STL_UNIT_ID", stlUnitId);
            // An empty date array flips nothing, makes no voucher, writes no document number and
            // returns true.
            for (Date date : docDate)
            {
                ps.setDate("TX_DATE", new java.sql.Date(date.getTime()));
                ps.setString("POSTED", "F");
                // Zero updated rows means the date has no DSL row or is already posted.
                if (ps.executeUpdate() == 0)
                {
                    throw new Exception(resourceBundle.getString("MSG_DSL_CAN_NOT_BE_POSTED"));
                }
            }

            // postVoucher runs after the flags flip, with forward signs, and lowers the settle
            // unit's pending values by the posted amounts.
            Object[] voucher = (Object[])postVoucher(hierId, unitId, stlUnitId, docDate, false);
            // The document number is element 1 of the handle returned by the voucher add. It is
            // null when no voucher was needed, and null is then written to STL_DOC_NUM.
            String docNum = voucher == null ? null : (String)voucher[1];

            //置注记
            ps.prepare(
                    "UPDATE DSL SET STL_DOC_NUM = :STL_DOC_NUM WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE");
            // All dates in the call get the same document number, because one voucher covers their
            // combined amounts.
            ps.setString("UNIT_HIER_ID", hierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setBigDecimal("STL_UNIT_ID", stlUnitId);
            for (Date date : docDate)
            {
                ps.setString("STL_DOC_NUM", docNum);
                ps.setDate("TX_DATE", new java.sql.Date(date.getTime()));
                ps.executeUpdate();
            }

            ps.close();

            return true;
        }
        catch (Exception ex)
        {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Marks posted DSL rows on the given dates as unposted and writes a reversing voucher for
     * their net amount. Any date without a posted row fails the whole call.
     */
    public boolean unpost(String hierId, BigDecimal unitId, BigDecimal stlUnitId,
                                    Date[] docDate,
                                    VariantHolder<String> errorHolder)
    {
        try
        {
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");

            //判断当前用户是否有取消过账的权限
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            if (!sysUserPaHome.
                validate(null, "DEPOSIT_SETTLE_UNPOST", Global.UNKNOWN_ID, errorHolder))
            {
                throw new Exception(errorHolder.value);
            }

            NamedStatement ps = new NamedStatement(TxUnit.getConnection());

            // The update flips T back to F only where the row is currently posted. Any other row
            // leaves the update count at zero and raises the unposted message.
            ps.prepare(
                    "UPDATE DSL SET POSTED = :NEW_POSTED WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
            ps.setString("NEW_POSTED", "F");
            ps.setString("UNIT_HIER_ID", hierId);
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setBigDecimal("STL_UNIT_ID", stlUnitId);
            ps.setString("POSTED", "T");
            for (Date date : docDate)
            {
                ps.setDate("TX_DATE", new java.sql.Date(date.getTime()));
                if (ps.executeUpdate() == 0)
                {
                    throw new Exception(resourceBundle.getString("MSG_DSL_CAN_NOT_BE_UNPOSTED"));
                }
            }
            // STL_DOC_NUM is not touched here, so an unposted row keeps the document number from
            // its earlier post.
            ps.close();

            // Flags are changed before the reversal, so a failed voucher throws and the flag
            // change is rolled back with it.
            postVoucher(hierId, unitId, stlUnitId, docDate, true);

            // The reversal raises the settle unit's pending values by the amounts of the unposted
            // rows, undoing the reduction made when they were posted.
            return true;
        }
        catch (Exception ex)
        {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }

    }

    private static final String DA_XU_TX_ENABLED_KEY = "DA_XU_TX_ENABLED";
    /**
     * Messages are loaded from the "Res" bundle in this class's package.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.
            getBundle(DepositSettleWaiter.class.getPackage().getName() + ".Res");
}
