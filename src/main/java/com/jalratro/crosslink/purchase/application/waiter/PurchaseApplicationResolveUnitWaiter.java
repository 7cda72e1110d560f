/*
 * Generates contracts from purchase applications. generatePua reads each application head and
 * groups its detail records by job document, and optionally by manufacturer. For each run of
 * details that share a vender, it saves one contract through PurchaseContractHome, and confirms it
 * when the PROGRESS parameter is CN. Details are priced per product class through
 * PurchasePriceHome and PsRtRateHome; when PURCHASE_PRICE_ABSENTABLE allows it, a missing price
 * falls back to zero. Heads with BXI_ENABLED instead hand their details to expandAndPriceProducts,
 * which turns them into PRODUCT rows. All work shares the current TxUnit connection, and any
 * failure marks that transaction for rollback.
 */
package com.jalratro.crosslink.purchase.application.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtRateHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationResolveUnitHome;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no fields, so every call builds its own statements, holders and working record sets.
 */
public class PurchaseApplicationResolveUnitWaiter implements
    PurchaseApplicationResolveUnitHome {

  /**
   * Replaces the contents of toSet with product rows derived from fromSet. Each source record
   * names a product class, colour, edition, EGN_STR and BOX count. Each matching product becomes a
   * row whose QTY is the table quantity times BOX. Rows for the same PROD_ID are merged, and every
   * row gets return rate, tax rate, value, tax and MKV. The parameter must be a HashMap holding
   * VENDER_ID, PUC_TYPE and XP_TYPE. Any lookup failure is thrown as an exception, and the caller
   * handles it.
   */
  private void expandAndPriceProducts(RecordSet fromSet, RecordSet toSet,
                                      Object parameter) throws Exception {
    HashMap h = (HashMap) parameter;
    BigDecimal venderId = (BigDecimal) h.get("VENDER_ID");
    String pucType = (String) h.get("PUC_TYPE");
    String xpType = (String) h.get("XP_TYPE");
    // The owner id comes from the session context, not from the parameter map, and is passed as
    // the first argument to both price and rate lookups.
    BigDecimal id = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    RecordSet temp = new RecordSet();
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    // The WHERE filter on B.EGN_STR keeps only products whose spec has a matching EGN_TBL_DTL row,
    // so the outer join behaves as an inner join here. For example, a table QTY of 2 with :BOX 6
    // yields a QTY of 12.
    ns.prepare(
        "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, " +
        "A.COLOR_ID, A.SPEC_ID, B.QTY " +
        "* :BOX" +
        " AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON " +
        "(A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND " +
        "A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND " +
        "B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
    int i, k;
    Record fr, fd;
    BigDecimal rtnaRate = null;
    BigDecimal lastBigDecimal = null;
    PriceValue priceValue = null,
        lastPV = null;
    VariantHolder lastVH = new VariantHolder();
    VariantHolder vh = new VariantHolder();
    vh.value = new PriceValue();
    VariantHolder vhError = new VariantHolder();
    SysParameterHome sparH = WaiterFactory.getWaiter(SysParameterHome.class);
    // When this parameter is true, a product class with no purchase price is priced at zero
    // instead of failing the whole call.
    boolean priceAbsentable = BoolStr.getBoolean(sparH.getValue(
        "PURCHASE_PRICE_ABSENTABLE"));
    BigDecimal defaultTaxRate;
    // A missing or unparsable DEFAULT_TAX_RATE value falls back to a tax rate of zero rather than
    // aborting.
    try {
      defaultTaxRate = new BigDecimal(sparH.getValue("DEFAULT_TAX_RATE"));
    }
    catch (Exception ex) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    PsRtRateHome ysrH = WaiterFactory.getWaiter(PsRtRateHome.class);
    PurchasePriceHome pupH = WaiterFactory.getWaiter(PurchasePriceHome.class);
    // Deletes from the last row down, so removing a row never shifts the index of a row still to
    // be deleted.
    for (i = toSet.recordCount() - 1; i >= 0; i--) {
      toSet.delete(i);
    }
    for (i = 0; i < fromSet.recordCount(); i++) {
      fr = fromSet.getRecord(i);
      // Binds all five parameters again for each source record, so each query sees only that
      // record's class, colour, edition, EGN_STR and box count.
      ns.setBigDecimal("PROD_CLS_ID", fr.getField("PROD_CLS_ID").getNumber());
      ns.setBigDecimal("COLOR_ID", fr.getField("COLOR_ID").getNumber());
      ns.setString("EDITION", fr.getField("EDITION").getString());
      ns.setString("EGN_STR", fr.getField("EGN_STR").getString());
      ns.setBigDecimal("BOX", fr.getField("BOX").getNumber());
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), temp);
      Object product = null;
      for (k = 0; k < temp.recordCount(); k++) {
        // Searches the rows already built from earlier source records or earlier products, so the
        // same PROD_ID reached twice ends up on one row.
        int row = toSet.locate(0, "PROD_ID",
                                          temp.getRecord(k).getField(
            "PROD_ID").getNumber(), 0);
        // When the product is already present, only QTY grows, for example from 12 to 18 when
        // another 6 arrive. The value, tax and MKV below are then recomputed from the summed
        // quantity.
        if (row >= 0) {
          fd = toSet.getRecord(row);
          BigDecimal sum = fd.getField("QTY").getNumber().add(temp.getRecord(k).
              getField("QTY").getNumber());
          fd.getField("QTY").setNumber(sum);
        }
        else {
          // A new row first takes every field of its source record, including FNL_PRICE and
          // MK_UNIT_PRICE, and then has its product identity and quantity overwritten from the
          // query result.
          fd = toSet.append();
          fd.copyFrom(fr, null);
          fd.getField("PROD_ID").setNumber(temp.getRecord(k).getField("PROD_ID").
                                           getNumber());
          fd.getField("PROD_CODE").setString(temp.getRecord(k).getField(
              "PROD_CODE").getString());
          fd.getField("COLOR_ID").setNumber(temp.getRecord(k).getField(
              "COLOR_ID").getNumber());
          fd.getField("EDITION").setString(temp.getRecord(k).getField(
              "EDITION").getString());
          fd.getField("SPEC_ID").setNumber(temp.getRecord(k).getField(
              "SPEC_ID").getNumber());
          fd.getField("QTY").setNumber(temp.getRecord(k).getField("QTY").getNumber());
        }
        BigDecimal pcid = temp.getRecord(k).getField("PROD_CLS_ID").getNumber();
        // lastBigDecimal is not assigned in this method, so the comparison against it decides
        // whether the lookup runs for this product class.
        if (!pcid.equals(lastBigDecimal)) {
          if (!pupH.get(id, venderId, xpType, pucType,
                        pcid, vh, vhError)) {
            // In the fallback, the shared PriceValue is filled with a zero unit and final price, a
            // discount rate of one and the default tax rate.
            if (!priceAbsentable) {
              throw new Exception( (String) vhError.value);
            }
            ( (PriceValue) vh.value).prodClsId = pcid;
            ( (PriceValue) vh.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) vh.value).discountRate = BigDecimal.ONE;
            ( (PriceValue) vh.value).finalPrice = BigDecimal.ZERO;
            ( (PriceValue) vh.value).taxRate = defaultTaxRate;
          }
          lastPV = (PriceValue) vh.value;
          // The return rate lookup has no fallback: a failure here always aborts, even when
          // missing prices are allowed.
          if (!ysrH.getByVender(id, venderId, pucType, pcid, lastVH, vhError)) {
            throw new Exception( (String) vhError.value);
          }
          rtnaRate = (BigDecimal) lastVH.value;
        }
        // A rate lookup that succeeds but leaves a null value is stored as zero.
        fd.getField("RTNA_RATE").setNumber( (rtnaRate == null) ? BigDecimal.ZERO :
                                           rtnaRate);
        fd.getField("TAX_RATE").setNumber(lastPV.taxRate);
        // VAL is computed in double and then rounded half-up to two places. For example, FNL_PRICE
        // 10.5 times QTY 3 gives 31.50.
        fd.getField("VAL").setNumber(new BigDecimal(fd.getField("FNL_PRICE").
                                                    getDouble() *
                                                    fd.getField("QTY").getDouble()).
                                     setScale(2, BigDecimal.ROUND_HALF_UP));
        // TAX is the tax contained in a tax-inclusive VAL: VAL × rate / (1 + rate). For example,
        // VAL 30 at rate 0.13 gives 3.4513, which rounds to 3.45.
        fd.getField("TAX").setNumber(new BigDecimal(fd.getField("VAL").
                                                    getDouble() *
                                                    fd.getField("TAX_RATE").
                                                    getDouble() /
                                                    (1.0 +
                                                     fd.getField("TAX_RATE").
                                                     getDouble())).setScale(2,
            BigDecimal.ROUND_HALF_UP));
        // MKV is MK_UNIT_PRICE times QTY, computed the same way as VAL, so it reflects the summed
        // quantity after a merge.
        fd.getField("MKV").setNumber(new BigDecimal(fd.getField("MK_UNIT_PRICE").
                                                    getDouble() *
                                                    fd.getField("QTY").getDouble()).
                                     setScale(2, BigDecimal.ROUND_HALF_UP));
      }
    }
    // The statement is closed only on normal completion; when an exception is thrown, it
    // propagates without reaching this line.
    ns.close();
  }

  /**
   * For each application number in nums, validates the application head, then builds and saves
   * contracts from the detail records in detailSet that match it, job document by job document.
   * Returns true when all succeed. On any exception, it writes the formatted message to ErrorMsg,
   * marks the transaction for rollback and returns false, so the caller must check the result
   * rather than catch.
   */
  public boolean generatePua(BigDecimal id,
                             String[] nums,
                             Object parameter,
                             Object opnJobDoc,
                             Object detailSet,
                             VariantHolder<String> ErrorMsg) throws RemoteException {
    SysUserPaHome spaH = null;
    boolean hasPasskey = false;
    try {
      spaH = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The permission check runs before anything is read, and a refusal is rethrown, so it ends
      // in the common catch block.
      if (!spaH.validate(null, "SALES_APPLICATION_RESOLVE", id,
                         ErrorMsg)) {
        throw new Exception(ErrorMsg.value);
      }
      // Records whether the user already held a passkey before grantPasskey below, so that finally
      // revokes only a passkey that this call granted.
      hasPasskey = spaH.hasPasskey();
      RecordSet opnjd = (RecordSet) opnJobDoc;
      RecordSet jda = (RecordSet) detailSet;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      HashMap pmap = (HashMap) parameter;
      String progress = (String) pmap.get("PROGRESS");
      boolean closed = BoolStr.getBoolean( (String) pmap.get("CLOSED"));
      // These three entries are unboxed directly, so each must be a non-null Boolean. A missing
      // one raises an exception that is reported through ErrorMsg.
      boolean closePsx = (Boolean) pmap.get("CLOSE_PSX");
      boolean splittedByMfr = (Boolean) pmap.get("SPLITTED_BY_MFR");
      boolean mfrAsVender = (Boolean) pmap.get("MFR_AS_VENDER");
      BigDecimal rtnaRate = null;
      BigDecimal lastBigDecimal = null;
      PriceValue priceValue = null,
          lastPV = null;
      VariantHolder lastVH = new VariantHolder();
      VariantHolder vh = new VariantHolder();
      vh.value = new PriceValue();
      Object rtid = null;
      // Indexing detail table
      Index idx;
      // The index key must match the lookups further down. With manufacturer splitting, the third
      // key value is MFR_ID, and it may be null.
      if (splittedByMfr) {
        idx = new Index(new String[] {"PUA_NUM", "JOB_DOC_NUM", "MFR_ID"});
      }
      else {
        idx = new Index(new String[] {"PUA_NUM", "JOB_DOC_NUM"});
      }
      idx.build(jda);

      int i, j, k;
      Record fr, fd;
      PsRtRateHome ysrH = WaiterFactory.getWaiter(PsRtRateHome.class);
      PurchasePriceHome pupH = WaiterFactory.getWaiter(PurchasePriceHome.class);
      PurchaseContractHome purpH = WaiterFactory.getWaiter(PurchaseContractHome.class);
      PucTypeHome putH = WaiterFactory.getWaiter(PucTypeHome.class);
      PurchaseApplicationHome puah = WaiterFactory.getWaiter(PurchaseApplicationHome.class);
      SysParameterHome sparH = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean priceAbsentable = BoolStr.getBoolean(sparH.getValue(
          "PURCHASE_PRICE_ABSENTABLE"));
      BigDecimal defaultTaxRate;
      try {
        defaultTaxRate = new BigDecimal(sparH.getValue("DEFAULT_TAX_RATE"));
      }
      catch (Exception ex) {
        defaultTaxRate = BigDecimal.ZERO;
      }
      RecordSet jdbh, jddh, bid, jdbf;
      VariantHolder vh1 = new VariantHolder();
      // getStructure fills these four empty sets with the contract's head, detail, bid and jdbf
      // formats. They are reused, and cleared, for every contract built below.
      vh1.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()
      };
      if (!purpH.getStructure(vh1, ErrorMsg)) {
        throw new Exception(ErrorMsg.value);
      }
      jdbh = ( (RecordSet[]) vh1.value)[0];
      jddh = ( (RecordSet[]) vh1.value)[1];
      bid = ( (RecordSet[]) vh1.value)[2];
      jdbf = ( (RecordSet[]) vh1.value)[3];

      // The passkey is granted only after the structure lookup succeeds, and it stays in place
      // until finally, whatever the outcome.
      spaH.grantPasskey();
      // Uses the detail set's format and collects BXI details until the end of a vender run, when
      // they are expanded and the set is cleared.
      RecordSet bidfd = new RecordSet(jda.getFormat());
      for (i = 0; i < nums.length; i++) {
        VariantHolder vhJdbfHead = new VariantHolder(),
            vhCode = new VariantHolder();
        int jdbfHeadRow = 0;
        BigDecimal venderID = null,
            venderWID = null,
            vdeWID = null,
            vdeUID = null,
            vdeWID2 = null,
            vdrUID = null,
            vdrWID2 = null;
        Object[] key = new Object[] {
            id, nums[i]};
        // Only the first of the three slots gets a set; the head is read from row 0 of it.
        vhJdbfHead.value = new TransientRecordSet[] {new TransientRecordSet(), null, null};
        if (!puah.get(key, vhJdbfHead, ErrorMsg)) {
          throw new Exception(ErrorMsg.value);
        }
        fr = ((RecordSet[])vhJdbfHead.value)[0].getRecord(jdbfHeadRow);
        boolean enableBxiEnabled = BoolStr.getBoolean(fr.getField("BXI_ENABLED").
            getString());
        // A field equal to Global.GLOBAL_ID is treated the same as null, so the matching local
        // variable stays null.
        if (!fr.getField("VENDER_ID").isNull()
            && fr.getField("VENDER_ID").getNumber().compareTo(Global.
            GLOBAL_ID) != 0) {
          venderID = fr.getField("VENDER_ID").getNumber();
        }
        if (!fr.getField("RCV_WAREH_ID").isNull() && fr.getField("RCV_WAREH_ID").getNumber().compareTo(Global.GLOBAL_ID) !=
            0) {
          venderWID = fr.getField("RCV_WAREH_ID").getNumber();
        }
        if (!fr.getField("DELIV_WAREH_ID").isNull() && fr.getField("DELIV_WAREH_ID").getNumber().compareTo(Global.
            GLOBAL_ID) != 0) {
          vdeWID = fr.getField("DELIV_WAREH_ID").getNumber();
        }
        if (!fr.getField("ST_UNIT_ID").isNull() && fr.getField("ST_UNIT_ID").getNumber().compareTo(Global.GLOBAL_ID) !=
            0) {
          vdeUID = fr.getField("ST_UNIT_ID").getNumber();
          // The start warehouse is taken only when a start unit is set; the end unit and end
          // warehouse below follow the same rule.
          if (!fr.getField("ST_WAREH_ID").isNull() && fr.getField("ST_WAREH_ID").getNumber().compareTo(Global.
                                                               GLOBAL_ID) !=
              0) {
            vdeWID2 = fr.getField("ST_WAREH_ID").getNumber();
          }
        }
        if (!fr.getField("END_UNIT_ID").isNull() && fr.getField("END_UNIT_ID").getNumber().compareTo(Global.GLOBAL_ID) !=
            0) {
          vdrUID = fr.getField("END_UNIT_ID").getNumber();
          if (!fr.getField("END_WAREH_ID").isNull() && fr.getField("END_WAREH_ID").getNumber().compareTo(Global.
                                                                GLOBAL_ID) !=
              0) {
            vdrWID2 = fr.getField("END_WAREH_ID").getNumber();
          }
        }
        // Only applications with PROGRESS CK that are not suspended (SUSPENDED F) are processed.
        // Any other state stops the whole call with an invalid-object message.
        if (!fr.getField("PROGRESS").getString().equals("CK")
            || !fr.getField("SUSPENDED").getString().equals("F")) {
          throw new IllogicException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_OBJECT_IS_NOT_VALID"), DataModel.getDefault().
              getCaption("PUA"), nums[
              i]));
        }
        Object product = null,
            lastProduct = null;
        // Each open job document yields at most one head per manufacturer key, and one or more
        // contracts, one per vender run.
        for (j = 0; j < opnjd.recordCount(); j++) {
          BigDecimal i_vid = opnjd.getRecord(j).getField("VENDER_ID").getNumber();
          jdbh.clear();
          jddh.clear();
          bid.clear();
          jdbf.clear();
          Record[] keys;
          ArrayList splittedMKeys = new ArrayList();
          Object splittedMKey = null;
          int mk;
          splittedMKeys.clear();
          // Collects each distinct MFR_ID found anywhere in the detail set, with null counted once
          // as its own key, in first-seen order.
          if (splittedByMfr) {
            for (mk = 0; mk < jda.recordCount(); mk++) {
              BigDecimal mfrID = null;
              if (!jda.getRecord(mk).getField("MFR_ID").isNull()) {
                mfrID = jda.getRecord(mk).getField("MFR_ID").
                    getNumber();
              }
              if (splittedMKeys.indexOf(mfrID) < 0) {
                splittedMKeys.add(mfrID);
              }
            } // for (mk)
          }
          else { // if (splittedByMfr)
            // a single placeholder key when not splitting by manufacturer
            splittedMKeys.add(BigDecimal.ZERO);
          }
          for (mk = 0; mk < splittedMKeys.size(); mk++) {
            splittedMKey = null;
            if (splittedByMfr) {
              // list gives the detail records for this application, job document and manufacturer.
              // A null result means there are none, and the key is skipped without building a
              // head.
              keys = idx.list(new Object[] {
                              nums[i],
                              opnjd.getRecord(j).getField("JOB_DOC_NUM").
                              getString(),
                              splittedMKeys.get(mk)});
            }
            else {
              keys = idx.list(new Object[] {
                              nums[i],
                              opnjd.getRecord(j).getField("JOB_DOC_NUM").
                              getString()});
            }
            // With manufacturer-as-vender, the manufacturer key itself becomes the vender.
            // Otherwise the job document's vender is used only when the head has no VENDER_ID.
            if (mfrAsVender) {
              venderID = (BigDecimal) splittedMKeys.get(mk);
            }
            else {
              if (fr.getField("VENDER_ID").isNull()) {
                venderID = i_vid;
              }
            }
            if (keys != null) {
              if (venderID == null) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel.getDefault().
                    getCaption("VENDER")));
              }
              String pucType = opnjd.getRecord(j).getField("PUC_TYPE").getString();
              String xpType;
              vhCode.value = new TransientRecordSet();
              // The PUC type record supplies the initial head fields and the IS_CMS and IS_SPOT
              // flags. IS_CMS takes priority: true gives CM, otherwise IS_SPOT chooses SP or FT.
              if (!putH.get(pucType, vhCode,
                            ErrorMsg)) {
                throw new RemoteException(ErrorMsg.value);
              }
              RecordSet rs = (RecordSet) vhCode.value;
              if (BoolStr.getBoolean(rs.getRecord(0).getField("IS_CMS").
                                     getString())) {
                xpType = "CM";
              }
              else {
                xpType = BoolStr.getBoolean(rs.getRecord(0).getField("IS_SPOT").
                                            getString()) ? "SP" : "FT";
              }
              // Head
              jdbh.clear();
              // The head starts as a copy of the PUC type record. The application's receiving
              // warehouse becomes VDE_WAREH_ID, and its delivery warehouse becomes VDR_WAREH_ID.
              fd = jdbh.append();
              fd.copyFrom(rs.getRecord(0), null);
              fd.getField("VENDER_ID").setNumber(venderID);
              fd.getField("VDE_WAREH_ID").setNumber(venderWID);
              fd.getField("VENDEE_ID").setNumber(id);
              fd.getField("VDR_WAREH_ID").setNumber(vdeWID);
              fd.getField("PUC_TYPE").setString(pucType);
              fd.getField("PU_BRDG_MODE").setString("D");
              fd.getField("IS_PU_ITMD").setString("F");
              fd.getField("SRC_DOC_TYPE").setString("PUA");
              fd.getField("SRC_DOC_UNIT_ID").setNumber(id);
              fd.getField("SRC_DOC_NUM").setString(nums[i]);
              fd.getField("ST_UNIT_ID").setNumber(vdeUID);
              fd.getField("ST_WAREH_ID").setNumber(vdeWID2);
              fd.getField("END_UNIT_ID").setNumber(vdrUID);
              fd.getField("END_WAREH_ID").setNumber(vdrWID2);
              fd.getField("BXI_ENABLED").setString(BoolStr.getString(
                  enableBxiEnabled));
              fd.getField("ORD_TYPE").setString(fr.getField("ORD_TYPE").getString());
              fd.getField("REMARKS").setString(fr.getField("REMARKS").getString());
              fd.post();
              jddh.clear();
              bid.clear();
              for (k = 0, product = null, lastProduct = null;
                   k < keys.length; k++) {
                // Without manufacturer-as-vender, each detail's own VENDER_ID replaces the vender,
                // and that vender is what the run test below compares.
                if (!mfrAsVender) {
                  venderID = keys[k].getField("VENDER_ID").
                      getNumber();
                }
                // BXI details are copied to the bid set and gathered in bidfd for expansion; they
                // skip the per-class pricing of the other branch.
                if (enableBxiEnabled) {
                  bidfd.append( (Record) keys[k].clone());
                  fd = bid.append();
                  fd.copyFrom(keys[k], null);
                  fd.post();
                }
                else { // if (enableBxiEnabled)
                  BigDecimal pcid = keys[k].getField("PROD_CLS_ID").getNumber();
                  if (!pcid.equals(lastBigDecimal)) {
                    if (!pupH.get(ownerId, venderID,
                                  xpType, pucType, pcid, vh, ErrorMsg)) {
                      if (!priceAbsentable) {
                        throw new Exception(ErrorMsg.value);
                      }
                      ( (PriceValue) vh.value).prodClsId = pcid;
                      ( (PriceValue) vh.value).unitPrice = BigDecimal.ZERO;
                      ( (PriceValue) vh.value).discountRate = BigDecimal.ONE;
                      ( (PriceValue) vh.value).finalPrice = BigDecimal.ZERO;
                      ( (PriceValue) vh.value).taxRate = defaultTaxRate;
                    }
                    lastPV = (PriceValue) vh.value;
                    if (!ysrH.getByVender(ownerId, venderID, pucType,
                                          pcid, lastVH, ErrorMsg)) {
                      throw new Exception(ErrorMsg.value);
                    }
                    rtnaRate = (BigDecimal) lastVH.value;
                  }
                  fd = jddh.append();
                  fd.copyFrom(keys[k], null);
                  fd.getField("RTNA_RATE").setNumber( (rtnaRate == null) ?
                      BigDecimal.ZERO :
                      rtnaRate);
                  fd.getField("TAX_RATE").setNumber(lastPV.taxRate);
                  // Here VAL is the exact product of FNL_PRICE and QTY, with no rounding. TAX is
                  // rounded half-up to two places: for example, VAL 113 at rate 0.13 gives 14.69 /
                  // 1.13 = 13.00.
                  fd.getField("VAL").setNumber(fd.getField("FNL_PRICE").getNumber().multiply(
                      keys[k].getField("QTY").getNumber()));
                  fd.getField("TAX").setNumber(fd.getField("VAL").getNumber().multiply(lastPV.
                      taxRate).divide(lastPV.taxRate.add(BigDecimal.ONE), 2,
                                      BigDecimal.ROUND_HALF_UP));
                  fd.post();
                } // if (enableBxiEnabled)
                // save one contract per run of details with the same vender
                if (k == (keys.length - 1) ||
                    keys[k + 1].getField("VENDER_ID").getNumber().
                    compareTo(venderID) !=
                    0) {
                  // The gathered BXI details are expanded into the detail set in place of any rows
                  // it held, then cleared so the next run starts empty.
                  if (enableBxiEnabled) {
                    HashMap h = new HashMap();
                    h.put("VENDER_ID", venderID);
                    h.put("PUC_TYPE", pucType);
                    h.put("XP_TYPE", xpType);
                    expandAndPriceProducts(bidfd, jddh, (Object) h);
                    bidfd.clear();
                  }
                  // The four working sets are saved as deltas in the order the contract expects:
                  // head, details, bid and jdbf.
                  DeltaRecordSet[] d = new DeltaRecordSet[4];
                  d[0] = new DeltaRecordSet();
                  d[1] = new DeltaRecordSet();
                  d[2] = new DeltaRecordSet();
                  d[3] = new DeltaRecordSet();
                  RecordSetHelper.saveToDeltaRecordSet(jdbh, d[0]);
                  RecordSetHelper.saveToDeltaRecordSet(jddh, d[1]);
                  RecordSetHelper.saveToDeltaRecordSet(bid, d[2]);
                  RecordSetHelper.saveToDeltaRecordSet(jdbf, d[3]);
                  VariantHolder vh2 = new VariantHolder();
                  VariantHolder vh3 = new VariantHolder();
                  if (!purpH.add(null, d,
                                 vh2, vh3, ErrorMsg)) {
                    throw new RemoteException(ErrorMsg.value);
                  }
                  // Confirmation happens only when PROGRESS is CN, and it uses whatever add
                  // returned in vh2.
                  if (progress.equals("CN") && !purpH.confirm(vh2.
                      value,
                      null, ErrorMsg)) {
                    throw new RemoteException(ErrorMsg.value);
                  }
                  // Clearing after the save keeps a following vender run from saving this run's
                  // head or details a second time.
                  jdbh.clear();
                  jddh.clear();
                  bid.clear();
                  jdbf.clear();
                }
              } // for (k)
            } // if (keys != null)
          } // for (mk)
        } // for (j)
        // close the application only when no detail is left short of its quantity
        if (!closePsx && closed) {
          // Counts the products of this application's PSX_DTL lines that have no non-cancelled PSC
          // quantity sourced from it, or less than their own QTY. closePsx becomes true only when
          // the count is zero or below.
          ns.prepare(
              "SELECT COUNT(1) AS CNT FROM ((SELECT A.UNIT_ID, " +
              "A.PUA_NUM, B.PROD_ID, B.QTY FROM PUA A INNER JOIN PSX_DTL B ON (A." +
              "PSX_NUM = B.PSX_NUM)) A LEFT OUTER JOIN (SELECT A.SRC_DOC_UNIT_ID, " +
              "A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) AS PSC_QTY FROM PSC A INNER JOIN PSC_DTL B ON " +
              "(A.PSC_NUM = B.PSC_NUM) WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, " +
              "B.PROD_ID) B ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.PUA_NUM = B.SRC_DOC_NUM AND " +
              "A.PROD_ID = B.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND " +
              "A.PUA_NUM = :PUA_NUM AND (B.PSC_QTY IS NULL OR (A.QTY > B.PSC_QTY))");
          ns.setBigDecimal("UNIT_ID", id);
          ns.setString("PUA_NUM", nums[i]);
          ResultSet rs = ns.executeQuery();
          closePsx = rs.next() && (rs.getBigDecimal("CNT")
                                   .compareTo(BigDecimal.ZERO) <= 0);
        }
        // The application is closed either because CLOSE_PSX was requested or because the count
        // above found nothing outstanding.
        if (closePsx) {
          if (!puah.close(key, null, ErrorMsg)) {
            throw new RemoteException(ErrorMsg.value);
          }
        }
      } // for (i)
      ns.close();
      return true;
    }
    catch (Exception ex) {
      // Every failure, including an IllogicException from the state check, is turned into the
      // ErrorMsg text, and the whole transaction is rolled back.
      ExceptionFormat.format(ex, ErrorMsg);
      TxUnit.setRollback();
      return false;
    }
    finally {
      // Runs on success and on failure alike, so a passkey granted during this call never outlives
      // it.
      if (!hasPasskey) {
        spaH.revokePasskey();
      }
    }
  } // generatePua

}
