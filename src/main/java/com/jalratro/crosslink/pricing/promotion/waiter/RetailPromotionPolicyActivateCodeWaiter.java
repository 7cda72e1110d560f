/*
 * Reads and saves the activation-code rows of one retail promotion policy. Both methods take the
 * same key: a two-element identifier array holding a retailer id and a policy number. list runs a
 * joined query and fills the caller's record set in vi, while flush writes a delta record set back
 * to TPP_ACT_CODE. On failure both format the exception into vo and return false.
 */
package com.jalratro.crosslink.pricing.promotion.waiter;

import com.jalratro.crosslink.pricing.promotion.homeintf.RetailPromotionPolicyActivateCodeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

public class RetailPromotionPolicyActivateCodeWaiter implements
    RetailPromotionPolicyActivateCodeHome {
  /**
   * Left outer joins keep every activation-code row even when its unit, policy, customer or
   * personnel row is missing, leaving those joined columns null.
   */
  private static final String ACTIVATE_CODE_QUERY =
      "SELECT A.RETAILER_ID, A.TPP_NUM, A.ACT_CODE, A.CUST_ID, A.CUST_OWNER_ID, "
      + "E.PRSNL_NUM AS CUST_NUM, F.FULL_NAME AS CUST_NAME, "
      + "A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, "
      + "B.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.CLOSED FROM "
      + "(((((TPP_ACT_CODE A LEFT OUTER JOIN SYS_UNIT B ON "
      + "(A.DOC_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN TPP C ON "
      + "(A.RETAILER_ID = C.RETAILER_ID AND A.TPP_NUM = C.TPP_NUM)) "
      + "LEFT OUTER JOIN CUST D ON (A.CUST_ID = D.CUST_ID AND A.CUST_OWNER_ID = D.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (D.CUST_ID = E.PRSNL_ID AND D.OWNER_ID = E.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL F ON (A.CUST_ID = F.PRSNL_ID)) ";

  public boolean list(Object identifier, Object variant, VariantHolder<Object> vi,
                      VariantHolder<String> vo) throws RemoteException {
    try {
      // identifier must be an Object[] with a BigDecimal at index 0 and a String at index 1; any
      // other shape throws, is caught below and returns false.
      BigDecimal retailerId = (BigDecimal) ( (Object[]) identifier)[0];
      String tppNum = (String) ( (Object[]) identifier)[1];
      RecordSet activeCodes = (RecordSet) vi.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Pairs each joined output alias with its qualified source column; composeSql receives this
      // map together with variant.
      HashMap fieldMap = new HashMap();
      fieldMap.put("CUST_ID", "A.CUST_ID");
      fieldMap.put("CUST_NUM", "E.PRSNL_NUM");
      fieldMap.put("CUST_NAME", "F.FULL_NAME");
      fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
      fieldMap.put("DOC_UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("DOC_UNIT_NAME", "B.UNIT_NAME");
      ProvideHelper.composeSql(ns, ACTIVATE_CODE_QUERY,
                               "A.RETAILER_ID = :UNIT_ID AND A.TPP_NUM = :TPP_NUM",
                               "", "", "", variant, fieldMap);
      // Binds the :UNIT_ID and :TPP_NUM placeholders that appear in the condition passed to
      // composeSql.
      ns.setBigDecimal("UNIT_ID", retailerId);
      ns.setString("TPP_NUM", tppNum);
      // Rows go into the RecordSet already held in vi.value, so the caller must supply one there.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), activeCodes);
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, vo);
      return false;
    }
  }

  public boolean flush(Object identifier, Object variant, VariantHolder<Object> vi,
                       VariantHolder<String> vo) throws RemoteException {
    try {
      BigDecimal retailerId = (BigDecimal) ( (Object[]) identifier)[0];
      String tppNum = (String) ( (Object[]) identifier)[1];
      DeltaRecordSet activeCodesDl = (DeltaRecordSet) variant;
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "TPP_ACT_CODE";
      rh.option = 1;
      HashMap keyMap = new HashMap();
      keyMap.put("RETAILER_ID", retailerId);
      keyMap.put("TPP_NUM", tppNum);
      // Passes the retailer id and policy number to the resolver as its foreignKeyValues for
      // saving the delta rows.
      rh.foreignKeyValues = keyMap;
      rh.save(activeCodesDl);
      // vi is cleared on success.
      vi.value = null;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, vo);
      // flush writes, so its failure also marks the current transaction for rollback.
      TxUnit.setRollback();
      return false;
    }
  }
}
