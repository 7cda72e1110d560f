/*
 * Serves the readme, which is the company record of the session's current owner unit. Both methods
 * read OWNER_ID from the session context, check a permission through SysUserPaHome, and then work
 * through CompanyHome. refresh builds a company record from the unit's code and name when none is
 * stored. store adds or modifies the record depending on whether COMPANY_ID is set. Any failure is
 * formatted into message, marks the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.document.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.document.homeintf.ReadmeHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

public class ReadmeWaiter implements ReadmeHome {

  @Override
  public boolean refresh(
          VariantHolder<Object> readme,
          VariantHolder<String> message)
          throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      CompanyHome cw = WaiterFactory.getWaiter(CompanyHome.class);
      SysUserPaHome upw = WaiterFactory.getWaiter(SysUserPaHome.class);
      // A refused permission leaves its reason in message, and that reason becomes the exception
      // text handled by the catch block.
      if (!upw.validate(null, "README_VIEW", ownerId, message))
        throw new Exception(message.value);
      if (!cw.get(ownerId, readme, message)) {
        // No company record yet: build one from the unit's code and name
        if (!cw.getStructure(readme, message))
          throw new Exception(message.value);
        // readme.value now holds the company structure returned by getStructure.
        RecordSet rsCompany = (RecordSet)readme.value;
        SysUnitHome uw = WaiterFactory.getWaiter(SysUnitHome.class);
        VariantHolder<Object> result = new VariantHolder();
        result.value = new RecordSet();
        if (!uw.get(ownerId, result, message))
          throw new Exception(message.value);
        RecordSet rsUnit = (RecordSet)result.value;
        HashMap<String, String> filter = new HashMap();
        // Pairs COMPANY_CODE with UNIT_CODE and COMPANY_NAME with UNIT_NAME for the copy from the
        // unit record.
        filter.put("COMPANY_CODE", "UNIT_CODE");
        filter.put("COMPANY_NAME", "UNIT_NAME");
        RecordSetHelper.appendFromRecordSet(rsCompany, rsUnit, filter);
        // The built record goes back to the caller through readme; refresh itself never calls add.
        rsCompany.applyUpdates();
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean store(
          Object readme,
          VariantHolder<Object> readmeNew,
          VariantHolder<String> message)
          throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      CompanyHome cw = WaiterFactory.getWaiter(CompanyHome.class);
      SysUserPaHome upw = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!upw.validate(null, "README_MODIFY", ownerId, message))
        throw new Exception(message.value);
      DeltaRecordSet drs = (DeltaRecordSet)readme;
      // An empty delta has nothing to save, so it succeeds right after the permission check.
      if (drs.recordCount() == 0)
        return true;
      VariantHolder<Object> result = new VariantHolder();
      // A null COMPANY_ID on the first new record means no company is stored yet for this owner.
      if (drs.getNewRecord(0).getField("COMPANY_ID").isNull()) {
        // No company record yet: store as a new record keyed by the owner
        drs.getNewRecord(0).getField("COMPANY_ID").setNumber(ownerId);
        drs.setState(0, 1);
        if (!cw.add(ownerId, readme, result, readmeNew, message))
          throw new Exception(message.value);
      } else {
        if (!cw.modify(ownerId, readme, result, readmeNew, message))
          throw new Exception(message.value);
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Failures in add or modify also land here, so partial writes are rolled back with the
      // transaction.
      TxUnit.setRollback();
      return false;
    }
  }

}
