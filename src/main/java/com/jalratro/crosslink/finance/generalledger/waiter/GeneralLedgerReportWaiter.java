/*
 * Builds a general-ledger summary for the session's unit, with one row per detail account over a
 * span of fiscal periods, and loads it into the RecordSet the caller passes in. report first
 * checks that the feature is enabled and that the user has the permission. It then reads the
 * period range from the criteria map, checks that range against the unit's account book and runs
 * one aggregate SQL query. Any failure along the way becomes a false return, with the message
 * placed in errorHolder.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerReportHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Stateless apart from the shared message bundle, which supplies the text for an out-of-range
 * period request.
 */
public class GeneralLedgerReportWaiter implements GeneralLedgerReportHome {
    private static final ResourceBundle resources = ResourceBundle.getBundle(GeneralLedgerReportWaiter.class.getPackage().getName() + '.' + "Res");
    
	/**
	 * criteria must be a HashMap holding Integer FROM_YEAR, TO_YEAR, FROM_PERD and TO_PERD and an
	 * optional String AC_NUM. dataHolder must already hold the RecordSet that receives the rows.
	 */
	public boolean report(Object criteria, VariantHolder<Object> dataHolder, VariantHolder<String> errorHolder) throws RemoteException {
       try{
    	   
    	   //是否允许使用“财务总帐”呢？
    	   AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
    	   
           //首先验证是否具有“财务总帐_财务总帐报表”功能权限
           if(!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "GENERAL_LEDGER_REPORT", Global.UNKNOWN_ID, errorHolder)) {
               throw new Exception(errorHolder.value);
           }

           //从会话对象中取缺省UNIT_ID
           BigDecimal unitId = (BigDecimal)(WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

           //客户端条件参数处理
           HashMap crit = (HashMap)criteria;
           BigDecimal initYear = new BigDecimal(((Integer)(crit.get("FROM_YEAR"))).intValue());
           BigDecimal finalYear = new BigDecimal(((Integer)(crit.get("TO_YEAR"))).intValue());
           BigDecimal initFSCalPerd = new BigDecimal(((Integer)(crit.get("FROM_PERD"))).intValue());
           BigDecimal finalFSCalPerd = new BigDecimal(((Integer)(crit.get("TO_PERD"))).intValue());
           // A null or empty AC_NUM means no account-number filter is applied.
           String acNumFilter = (String)crit.get("AC_NUM");

           //保存传递过来的输出记录集实例
           RecordSet rSet = (RecordSet)dataHolder.value;

           //获取当前会计期间并验证请求的报表期间是否有效
           AccountBookHome abHome = WaiterFactory.getWaiter(AccountBookHome.class);
           VariantHolder abRecords=new VariantHolder();
           // The account book lookup takes an array of three record sets, and only the first one
           // is read below.
           abRecords.value = new RecordSet[] {
        		   new RecordSet(), null, null
        	   };
           if(!abHome.get(unitId, abRecords, errorHolder)) {
               throw new Exception(errorHolder.value);
           }
           // These lines read only record 0, so the account book is expected to have at least one
           // row for the unit.
           BigDecimal curFSCalYear = ((RecordSet[])abRecords.value)[0].getRecord(0).getField("CUR_FSCL_YEAR").getNumber();
           BigDecimal curFSCalPerd = ((RecordSet[])abRecords.value)[0].getRecord(0).getField("CUR_FSCL_PERD").getNumber();
           BigDecimal initFSCalYear = ((RecordSet[])abRecords.value)[0].getRecord(0).getField("INIT_FSCL_YEAR").getNumber();
           BigDecimal initBookFSCalPerd = ((RecordSet[])abRecords.value)[0].getRecord(0).getField("INIT_FSCL_PERD").getNumber();
           // Periods are compared as year*100+period. For example, 2023 period 4 gives 202304. The
           // request is rejected if it starts before the book's initial period (for example
           // 202201) or ends after the current period.
           if((initYear.intValue() * 100 + initFSCalPerd.intValue()) < (initFSCalYear.intValue() * 100 + initBookFSCalPerd.intValue()) ||
              (finalYear.intValue() * 100 + finalFSCalPerd.intValue()) > (curFSCalYear.intValue() * 100 + curFSCalPerd.intValue())) {
               throw new Exception(resources.getString("MSG_FISCAL_PERIOD_IN_REPORT_EXCEEDS_LIMIT"));
           }
           // When the report ends at the current period, the live GEN_LEDG balances must be
           // included because they are not yet in the GEN_LEDG_H history.
           boolean isQueryCurrentRecord = ((finalYear.intValue() * 100 + finalFSCalPerd.intValue()) == (curFSCalYear.intValue() * 100 + curFSCalPerd.intValue()));

           //执行查询,获取记录集
           NamedStatement ns = new NamedStatement(TxUnit.getConnection());
           // The opening balances come only from the starting period's row and the closing
           // balances only from the ending period's row, while debits and credits are summed over
           // the whole span. The LEFT OUTER JOIN keeps detail accounts that have no ledger rows;
           // their sums come back empty.
           String sql =
               "SELECT A.AC_ID, A.AC_NUM, A.AC_NAME, " +
               "SUM($IIF$(B.FSCL_YEAR = " + initYear.intValue() + " AND B.FSCL_PERD = " + initFSCalPerd.intValue() + ", B.INIT_DB_BAL, 0)) AS INIT_DB_BAL, " +
               "SUM($IIF$(B.FSCL_YEAR = " + initYear.intValue() + " AND B.FSCL_PERD = " + initFSCalPerd.intValue() + ", B.INIT_CR_BAL, 0)) AS INIT_CR_BAL, " +
               "SUM(B.DB_VAL) AS DB_VAL, " +
               "SUM(B.CR_VAL) AS CR_VAL, " +
               "SUM($IIF$(B.FSCL_YEAR = " + finalYear.intValue() + " AND B.FSCL_PERD = " + finalFSCalPerd.intValue() + ", B.FNL_DB_BAL, 0)) AS FNL_DB_BAL, " +
               "SUM($IIF$(B.FSCL_YEAR = " + finalYear.intValue() + " AND B.FSCL_PERD = " + finalFSCalPerd.intValue() + ", B.FNL_CR_BAL, 0)) AS FNL_CR_BAL " +
               "FROM " +
               "(SELECT A.UNIT_ID, B.AC_ID, B.AC_NUM, B.AC_NAME " +
               "FROM (AB_PF A INNER JOIN ACCOUNT B ON (A.AB_TYPE = B.AB_TYPE)) " +
               "WHERE A.UNIT_ID = " + unitId + " AND B.IS_DTL = '" + "T" + "') A " +
               "LEFT OUTER JOIN " +
               ((isQueryCurrentRecord)?
               ("(SELECT UNIT_ID, FSCL_YEAR, FSCL_PERD, AC_ID, INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL FROM GEN_LEDG_H UNION ALL " +
               "SELECT UNIT_ID, " + finalYear.intValue() + " AS FSCL_YEAR, " + finalFSCalPerd.intValue() + " AS FSCL_PERD, AC_ID, INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL " +
               "FROM GEN_LEDG)"):
               ("GEN_LEDG_H")) +
               " B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID AND " +
               "B.FSCL_YEAR * 100 + B.FSCL_PERD BETWEEN " + (initYear.intValue() * 100 + initFSCalPerd.intValue()) + " AND " + (finalYear.intValue() * 100 + finalFSCalPerd.intValue()) + ")";
           if(acNumFilter != null && acNumFilter.length() != 0) {
               // The filter is a prefix match on account number. Single quotes are doubled so that
               // the text stays inside the SQL string literal.
               sql = sql + " " + "WHERE A.AC_NUM LIKE '" + acNumFilter.replace("'", "''") + "%' ";
           }
           // The GROUP BY collapses each account's period rows into one row, and the ORDER BY
           // sorts the result by account number.
           sql = sql + "GROUP BY A.AC_ID, A.AC_NUM, A.AC_NAME ORDER BY A.AC_NUM";
           ns.prepare(sql);
           RecordSetHelper.loadFromResultSet(ns.executeQuery(), rSet);
           ns.close();

           return true;
       }
       
       catch(Exception ex){
           // Every exception, including permission and period-range failures, is turned into
           // errorHolder text rather than being rethrown.
           ExceptionFormat.format(ex, errorHolder);
           return false;
       }
   }
}
