/*
 * Splits assorted boxes: each input box is broken into one new box per commodity line supplied for
 * it. New sales and purchase contracts are then added that take boxes off the original contract
 * lines and put them on matching split lines. split walks the boxes in order. It unboxes through
 * notes when a warehouse is given and directly through the box service when it is not. Along the
 * way it accumulates per-document line changes in four record sets shared across the loop. Once
 * every box is done, those changes become contracts priced by fillPricing, and any failure is
 * formatted into message with the transaction marked for rollback.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.AssortedBoxSplitHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.UnboxNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtRateHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtRateHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no fields, so every call to split rebuilds all of its state in locals.
 */
public class AssortedBoxSplitWaiter implements AssortedBoxSplitHome {
  /**
   * Returns true with the codes of all new boxes in results, or false with the reason in message
   * and the transaction set to roll back. boxes must be a RecordSet of boxes and operands a
   * RecordSet of commodity lines keyed by BOX_CODE; params is not read. warehId chooses the path:
   * null unpacks and repacks boxes directly, otherwise unbox and box notes are raised in that
   * warehouse.
   */
  public boolean split(BigDecimal warehId, Object params, Object boxes, Object operands, VariantHolder<String[]> results, VariantHolder<String> message) throws RemoteException {
    try {
      // The permission check runs before anything is read or written; a refusal is rethrown with
      // the message the check filled in, so it reaches the caller through the outer catch.
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "ASSORTED_BOX_SPLIT", Global.UNKNOWN_ID, message))
        throw new Exception(message.value); 
      // Both inputs are cast without checks, so anything other than a RecordSet fails here with a
      // ClassCastException, which the outer catch turns into a false result.
      RecordSet inputBox = (RecordSet)boxes;
      RecordSet inputCmdty = (RecordSet)operands;
      ArrayList<String> boxCodes = new ArrayList();
      // The index lets list(boxCode) later return the commodity records of one box; those records
      // are edited and posted when their eigen strings gain a unit suffix.
      Index inputBoxIdx = new Index(new String[] { "BOX_CODE" });
      inputCmdty.addIndex("Index", inputBoxIdx);
      EigenStringHome eigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
      BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
      UnboxNoteHome unboxNoteHome = null;
      BoxNoteHome boxNoteHome = null;
      // Only one of these is filled, depending on warehId: boxNoteOperand holds the box note
      // template for the warehouse path, docBoxOperand the box template for the direct path.
      RecordSet[] boxNoteOperand = null;
      RecordSet[] docBoxOperand = null;
      // decBoxSlcDoc collects one row per sales document reached from a purchase-sourced box, with
      // its unit, number and PSC number; each row later seeds the header of new sales contracts.
      // decBoxPucDoc plays the same role for purchase documents.
      RecordFormat recordFormat = new RecordFormat("@");
      recordFormat.appendField(new RecordFieldFormat("SLC.UNIT_ID"));
      recordFormat.appendField(new RecordFieldFormat("SLC.SLC_NUM"));
      recordFormat.appendField(new RecordFieldFormat("PSC.PSC_NUM"));
      RecordSet decBoxSlcDoc = new RecordSet(recordFormat);
      // Created lazily from the first query result's format, so it has the query's columns
      // including IS_ORIGINAL. Whenever decBoxSlcDoc has rows this set exists, since both are
      // filled in the same loop after its creation.
      RecordSet decBoxSlcCmdty = null;
      RecordFormat recordFormat2 = new RecordFormat("@");
      recordFormat2.appendField(new RecordFieldFormat("PUC.UNIT_ID"));
      recordFormat2.appendField(new RecordFieldFormat("PUC.PUC_NUM"));
      recordFormat2.appendField(new RecordFieldFormat("PSC.PSC_NUM"));
      RecordSet decBoxPucDoc = new RecordSet(recordFormat2);
      RecordSet decBoxPucCmdty = null;
      RecordFormat noteFormat = null;
      // Stays false on the direct path; on the warehouse path it carries the warehouse's
      // LOC_ADOPTED flag into every unbox and box note.
      boolean locAdopted = false;
      // Receives the open DOC_BOX rows of the box being split; every new box is later attached to
      // each of those documents.
      RecordSet docBox = new RecordSet();
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Without a warehouse only the box structure is needed, as the three-set template filled by
      // getStructure.
      if (warehId == null) {
        VariantHolder<RecordSet[]> structure = new VariantHolder();
        structure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
        if (!boxHome.getStructure((VariantHolder) structure, message))
          throw new Exception(message.value); 
        docBoxOperand = structure.value;
      } else {
        // The warehouse's LOC_ADOPTED flag is read once and its boolean reused for every note
        // raised by this call.
        stmt.prepare("SELECT LOC_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
        stmt.setBigDecimal("WAREH_ID", warehId);
        ResultSet resultSet = stmt.executeQuery();
        resultSet.next();
        locAdopted = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
        resultSet.close();
        // The unbox note template is fetched only for its header format; each box later builds a
        // fresh one-record note set in that format.
        unboxNoteHome = WaiterFactory.getWaiter(UnboxNoteHome.class);
        VariantHolder<RecordSet[]> structure = new VariantHolder();
        structure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
        if (!unboxNoteHome.getStructure((VariantHolder) structure, message))
          throw new Exception(message.value); 
        noteFormat = structure.value[0].getFormat();
        boxNoteHome = WaiterFactory.getWaiter(BoxNoteHome.class);
        structure = new VariantHolder();
        structure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
        // The box note template is kept whole and is refilled, saved and cleared once per new box.
        if (!boxNoteHome.getStructure((VariantHolder) structure, message))
          throw new Exception(message.value); 
        boxNoteOperand = structure.value;
      } 
      NamedStatement stmt2 = new NamedStatement(TxUnit.getConnection());
      // Lists products of one class, color and edition whose spec has a detail row for the given
      // eigen string, with that row's QTY. Class, color and edition are bound once per box and
      // EGN_STR once per new box; the rows become the new box's detail lines.
      stmt2.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, B.QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR");
      SalesContractHome salesContractHome = WaiterFactory.getWaiter(SalesContractHome.class);
      // Remembered before the grant below, so the finally block revokes the passkey only when this
      // call granted it; a caller who already held it keeps it.
      boolean sysSuperior = sysUserPaHome.hasPasskey();
      // Field name pairs handed to copyFrom when the input box record is copied into notes and
      // boxes, relating the REL_DOC_* fields to the input's SRC_DOC_* fields.
      HashMap<String, String> h2h = new HashMap<String, String>();
      h2h.put("REL_DOC_UNIT_ID", "SRC_DOC_UNIT_ID");
      h2h.put("REL_DOC_NUM", "SRC_DOC_NUM");
      h2h.put("REL_DOC_TYPE", "SRC_DOC_TYPE");
      // Three delta sets reused for every new box: each is filled from the template by
      // saveToDeltaRecordSet, sent with add, then cleared.
      DeltaRecordSet[] operand = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
      SysParameterHome sysPmtHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String unallocMark;
      boolean vendeeBinding;
      // Both values fall back together: if either lookup or the table parse throws, unallocMark
      // becomes empty and vendeeBinding false, even when the first lookup had already succeeded.
      try {
        unallocMark = sysPmtHome.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        vendeeBinding = BoolStr.getBoolean((new PatternedCodeTable(sysPmtHome.getValue("DOC_BXI_UNIT_BINDING"))).get(new String[] { "PUC", "V" }, null));
      } catch (Exception excepion) {
        unallocMark = "";
        vendeeBinding = false;
      }
      try {
        // Granted for the whole split so the note, box and contract calls below run with it; the
        // finally block undoes it.
        sysUserPaHome.grantPasskey();
        // One scratch set shared by every new box; it is cleared before each product query so
        // detail lines never carry rows from an earlier box.
        RecordSet prodRecords = new RecordSet();
        // Each input box goes through three steps. Purchase-sourced boxes first work out which
        // contract lines lose and gain a box. Then the box is unpacked and one new box is made per
        // commodity line. Finally the new boxes are attached to the original's open documents.
        for (int boxIndex = 0; boxIndex < inputBox.recordCount(); boxIndex++) {
          ArrayList<String> newBoxCodes = new ArrayList();
          Record record = inputBox.getRecord(boxIndex);
          String boxCode = record.getField("BOX_CODE").getString();
          BigDecimal prodClsId = record.getField("PROD_CLS_ID").getNumber();
          BigDecimal colorId = record.getField("COLOR_ID").getNumber();
          String edition = record.getField("EDITION").getString();
          String egnString = record.getField("EGN_STR").getString();
          // the eigen string may carry a unit id after '@'
          BigDecimal at = null;
          // For example an eigen string ending in "@105" gives at = 105, while a non-numeric
          // suffix or a string without '@' leaves at null.
          int indexAt = egnString.indexOf('@');
          if (indexAt >= 0)
            try {
              at = new BigDecimal(egnString.substring(indexAt + 1));
            } catch (NumberFormatException numberFormatException) {} 
          // The commodity lines supplied for this box; their count decides how many new boxes are
          // made from it.
          Record[] fakeCmdtys = inputBoxIdx.list(boxCode);
          // Open document links are read before the box is unpacked, so they still reflect the
          // original box.
          stmt.prepare("SELECT * FROM DOC_BOX WHERE BOX_CODE = :BOX_CODE AND CLOSED = :CLOSED");
          stmt.setString("BOX_CODE", boxCode);
          stmt.setString("CLOSED", "F");
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docBox);
          // Contract bookkeeping happens only for boxes whose source document type is PUC; other
          // boxes are split without touching any contract.
          if (record.getField("SRC_DOC_TYPE").getString().equals("PUC")) {
            // Finds sales-document lines linked through PSC_BXI_SRC to this box's purchase
            // document, matching its class, color, edition and eigen string, in uncancelled
            // contracts. Lines must still have undelivered boxes, counted as BOX minus DELIV_BOX
            // with a null delivery as zero. SRC_BOX is the link row's box count, IS_ORIGINAL is
            // fixed to 'T', and rows come oldest document date first, so older lines give up boxes
            // first.
            stmt.prepare("SELECT A.BOX AS SRC_BOX, B.*, 'T' AS IS_ORIGINAL FROM ((PSC_BXI_SRC A INNER JOIN PUC A1 ON(A.PSC_NUM = A1.PSC_NUM)) INNER JOIN (SELECT B.UNIT_ID, B.SLC_NUM, C.DOC_DATE, C.VENDEE_ID, C.PSC_NUM, C.CANCELLED, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.LINE_NUM, D.SAT_ID, D.UNIT_QTY, D.REQD_DATE, D.BOX - $IIF$(D.DELIV_BOX IS NULL, 0, D.DELIV_BOX) AS BOX FROM ((SLC B INNER JOIN PSC C ON(B.PSC_NUM = C.PSC_NUM)) INNER JOIN PSC_BXI D ON (C.PSC_NUM = D.PSC_NUM))) B ON(A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.UNIT_ID AND A.SRC_DOC_NUM = B.SLC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) WHERE A1.UNIT_ID = :UNIT_ID AND A1.PUC_NUM = :PUC_NUM AND B.CANCELLED = :CANCELLED AND B.PROD_CLS_ID = :PROD_CLS_ID AND B.COLOR_ID = :COLOR_ID AND B.EDITION = :EDITION AND B.EGN_STR = :EGN_STR AND B.BOX > 0 ORDER BY B.DOC_DATE ASC");
            stmt.setString("PUC_NUM", record.getField("SRC_DOC_NUM").getString());
            stmt.setBigDecimal("UNIT_ID", record.getField("SRC_DOC_UNIT_ID").getNumber());
            stmt.setString("SRC_DOC_TYPE", "SLC");
            stmt.setString("CANCELLED", "F");
            stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
            stmt.setBigDecimal("COLOR_ID", colorId);
            stmt.setString("EDITION", edition);
            stmt.setString("EGN_STR", egnString);
            RecordSet buf = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), buf);
            if (decBoxSlcCmdty == null)
              decBoxSlcCmdty = new RecordSet(buf.getFormat()); 
            // Original and split lines of one document differ only by IS_ORIGINAL, so the eigen
            // string plus this flag keeps a split line from merging into the original line.
            String[] slcCmdtyKeys = { "UNIT_ID", "SLC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "IS_ORIGINAL" };
            // only one box is moved, so the loop ends after the first line that takes it
            for (int srcIndex = 0; srcIndex < buf.recordCount(); srcIndex++) {
              Record srcRecord = buf.getRecord(srcIndex);
              BigDecimal unitId = srcRecord.getField("UNIT_ID").getNumber();
              String slcNum = srcRecord.getField("SLC_NUM").getString();
              BigDecimal vendeeId = srcRecord.getField("VENDEE_ID").getNumber();
              // The document header is added the first time one of its lines is used; later boxes
              // from the same document find it and add nothing.
              if (decBoxSlcDoc.locate(0, new String[] { "UNIT_ID", "SLC_NUM" }, new Object[] { unitId, slcNum }, 32) < 0) {
                Record docRecord = decBoxSlcDoc.append();
                docRecord.copyFrom(srcRecord, null);
                docRecord.post();
              } 
              int located = decBoxSlcCmdty.locate(0, slcCmdtyKeys, new Object[] { unitId, slcNum, prodClsId, colorId, edition, egnString, "T" }, 32);
              if (located < 0) {
                Record cmdtyRecord = decBoxSlcCmdty.append();
                cmdtyRecord.copyFrom(srcRecord, null);
                // An original line records boxes taken away as a negative count, so after three
                // boxes from the same line BOX is -3; fillPricing later multiplies product
                // quantities by this count.
                cmdtyRecord.getField("BOX").setNumber(BigDecimal.ONE.negate());
                srcIndex = buf.recordCount();
                cmdtyRecord.post();
              } else {
                BigDecimal movedBoxes = decBoxSlcCmdty.getRecord(located).getField("BOX").getNumber();
                // A line is exhausted when boxes already taken equal the smaller of its
                // undelivered boxes and its SRC_BOX; the next line in date order is then tried.
                // Example: BOX 5, SRC_BOX 2 and -2 recorded gives 2 = min(5, 2), so the line is
                // skipped. If every line is exhausted or none matched, nothing is recorded for
                // this box here.
                if (movedBoxes.abs().compareTo(srcRecord.getField("BOX").getNumber().min(srcRecord.getField("SRC_BOX").getNumber())) == 0)
                  continue; 
                decBoxSlcCmdty.getRecord(located).getField("BOX").setNumber(movedBoxes.subtract(BigDecimal.ONE));
                srcIndex = buf.recordCount();
              } 
              // Posts whichever change the branch above made, either the appended line or the
              // decremented count.
              decBoxSlcCmdty.post();
              // The one box taken from the source line reappears as one box on a split line per
              // commodity of this box, each line carrying that commodity's eigen string.
              for (int cmdtyIndex = 0; cmdtyIndex < fakeCmdtys.length; cmdtyIndex++) {
                String cmdtyEgnStr = fakeCmdtys[cmdtyIndex].getField("EGN_STR").getString();
                // A unit from the box's own eigen string takes priority; otherwise, when
                // vendeeBinding is set, the source line's VENDEE_ID is used. For example "S=2|M=3"
                // with at = 105 becomes "S=2|M=3@105".
                if (at != null) {
                  cmdtyEgnStr = cmdtyEgnStr + '@' + at;
                } else if (at == null && vendeeBinding) {
                  cmdtyEgnStr = cmdtyEgnStr + '@' + vendeeId;
                } 
                // The suffixed string is written back to the commodity record, so the purchase
                // section and box creation further down read the suffixed form.
                fakeCmdtys[cmdtyIndex].getField("EGN_STR").setString(cmdtyEgnStr);
                fakeCmdtys[cmdtyIndex].post();
                located = decBoxSlcCmdty.locate(0, slcCmdtyKeys, new Object[] { unitId, slcNum, prodClsId, colorId, edition, cmdtyEgnStr, "F" }, 32);
                if (located < 0) {
                  Record cmdtyRecord = decBoxSlcCmdty.append();
                  cmdtyRecord.copyFrom(srcRecord, null);
                  // A new split line copies the source line but has no SAT_ID, one box,
                  // IS_ORIGINAL 'F', and a UNIT_QTY equal to the sum of quantities in its eigen
                  // string, as computed by sumQuantity.
                  cmdtyRecord.getField("SAT_ID").setNumber(null);
                  cmdtyRecord.getField("BOX").setNumber(BigDecimal.ONE);
                  cmdtyRecord.getField("EGN_STR").setString(cmdtyEgnStr);
                  cmdtyRecord.getField("UNIT_QTY").setNumber(sumQuantity(cmdtyEgnStr));
                  cmdtyRecord.getField("IS_ORIGINAL").setString("F");
                  srcIndex = buf.recordCount();
                  cmdtyRecord.post();
                } else {
                  // A split line with the same document, eigen string and flag already exists,
                  // from this box or an earlier one, so one more box is added to it.
                  decBoxSlcCmdty.getRecord(located).getField("BOX").setNumber(decBoxSlcCmdty.getRecord(located).getField("BOX").getNumber().add(BigDecimal.ONE));
                  srcIndex = buf.recordCount();
                } 
                decBoxSlcCmdty.post();
              } 
            } 
            // Finds the purchase-document lines this box is linked to through the BOX table,
            // matching the box's attributes on the link and still holding unreceived boxes,
            // counted as BOX minus RCV_BOX with a null receipt as zero.
            stmt.prepare("SELECT B.*, 'T' AS IS_ORIGINAL FROM (BOX A INNER JOIN (SELECT B.UNIT_ID, B.PUC_NUM, C.PSC_NUM, C.VENDEE_ID, C.CANCELLED, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.LINE_NUM, D.SAT_ID, D.UNIT_QTY, D.REQD_DATE, D.BOX - $IIF$(D.RCV_BOX IS NULL, 0, D.RCV_BOX) AS BOX FROM ((PUC B INNER JOIN PSC C ON(B.PSC_NUM = C.PSC_NUM)) INNER JOIN PSC_BXI D ON (C.PSC_NUM = D.PSC_NUM))) B ON(A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.UNIT_ID AND A.SRC_DOC_NUM = B.PUC_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) WHERE A.BOX_CODE = :BOX_CODE AND B.BOX > 0");
            stmt.setString("SRC_DOC_TYPE", "PUC");
            stmt.setString("BOX_CODE", boxCode);
            RecordSet pucLines = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), pucLines);
            // Created lazily like decBoxSlcCmdty, using the purchase query's format.
            if (decBoxPucCmdty == null)
              decBoxPucCmdty = new RecordSet(pucLines.getFormat()); 
            String[] pucCmdtyKeys = { "UNIT_ID", "PUC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "IS_ORIGINAL" };
            for (int srcIndex = 0; srcIndex < pucLines.recordCount(); srcIndex++) {
              Record pucLine = pucLines.getRecord(srcIndex);
              BigDecimal unitId = pucLine.getField("UNIT_ID").getNumber();
              String pucNum = pucLine.getField("PUC_NUM").getString();
              if (decBoxPucDoc.locate(0, new String[] { "UNIT_ID", "PUC_NUM" }, new Object[] { unitId, pucNum }, 32) < 0) {
                Record docRecord = decBoxPucDoc.append();
                docRecord.copyFrom(pucLine, null);
                docRecord.post();
              } 
              // The original purchase line is looked up with the box's class, color, edition and
              // eigen string from the input record, and flag 'T'.
              int located = decBoxPucCmdty.locate(0, pucCmdtyKeys, new Object[] { unitId, pucNum, prodClsId, colorId, edition, egnString, "T" }, 32);
              if (located < 0) {
                Record cmdtyRecord = decBoxPucCmdty.append();
                cmdtyRecord.copyFrom(pucLine, null);
                cmdtyRecord.getField("BOX").setNumber(BigDecimal.ONE.negate());
                srcIndex = pucLines.recordCount();
                cmdtyRecord.post();
              } else {
                // No exhausted check is made here: each further box from the same document
                // subtracts one more, for example -1 then -2.
                decBoxPucCmdty.getRecord(located).getField("BOX").setNumber(decBoxPucCmdty.getRecord(located).getField("BOX").getNumber().subtract(BigDecimal.ONE));
                srcIndex = pucLines.recordCount();
              } 
              decBoxPucCmdty.post();
              // Each commodity of the box again gains one box on a split purchase line; its eigen
              // string may already carry a suffix from the sales section above.
              for (int cmdtyIndex = 0; cmdtyIndex < fakeCmdtys.length; cmdtyIndex++) {
                String cmdtyEgnStr = fakeCmdtys[cmdtyIndex].getField("EGN_STR").getString();
                String str = null;
                int indexAt2 = cmdtyEgnStr.indexOf('@');
                // When the box names no unit, a commodity string whose '@' part is missing or not
                // a number gets the purchase line's UNIT_ID appended if vendeeBinding is set. For
                // example "S=2" with UNIT_ID 12 becomes "S=2@12"; otherwise the string is left as
                // it is.
                if (at == null) {
                  BigDecimal cmdtyUnitId = null;
                  if (indexAt2 >= 0)
                    try {
                      cmdtyUnitId = new BigDecimal(cmdtyEgnStr.substring(indexAt2 + 1));
                    } catch (NumberFormatException numberFormatException1) {} 
                  if (cmdtyUnitId == null && vendeeBinding && (cmdtyUnitId == null || unallocMark.equalsIgnoreCase("A") || unallocMark.equalsIgnoreCase("S") && cmdtyUnitId.compareTo(unitId) == 0)) {
                    str = cmdtyEgnStr + '@' + unitId;
                  } else {
                    str = cmdtyEgnStr;
                  } 
                } else if (indexAt2 < 0) {
                  // With a unit from the box, only strings still lacking '@' gain it; a string
                  // already suffixed in the sales section keeps its suffix and str stays null.
                  str = cmdtyEgnStr + '@' + at;
                } 
                // A null str means the string is unchanged, so the commodity record is not
                // rewritten; any other value is written back and posted.
                if (str == null) {
                  str = cmdtyEgnStr;
                } else {
                  fakeCmdtys[cmdtyIndex].getField("EGN_STR").setString(str);
                  fakeCmdtys[cmdtyIndex].post();
                } 
                // Split lines are keyed by the final string, so commodities ending with the same
                // string share a line whose BOX counts them.
                located = decBoxPucCmdty.locate(0, pucCmdtyKeys, new Object[] { unitId, pucNum, prodClsId, colorId, edition, str, "F" }, 32);
                if (located < 0) {
                  Record cmdtyRecord = decBoxPucCmdty.append();
                  cmdtyRecord.copyFrom(pucLine, null);
                  cmdtyRecord.getField("SAT_ID").setNumber(null);
                  cmdtyRecord.getField("BOX").setNumber(BigDecimal.ONE);
                  cmdtyRecord.getField("EGN_STR").setString(str);
                  cmdtyRecord.getField("UNIT_QTY").setNumber(sumQuantity(str));
                  cmdtyRecord.getField("IS_ORIGINAL").setString("F");
                  srcIndex = pucLines.recordCount();
                  cmdtyRecord.post();
                } else {
                  decBoxPucCmdty.getRecord(located).getField("BOX").setNumber(decBoxPucCmdty.getRecord(located).getField("BOX").getNumber().add(BigDecimal.ONE));
                  srcIndex = pucLines.recordCount();
                } 
                decBoxPucCmdty.post();
              } 
            } 
          } 
          // Class, color and edition are bound once per box; only EGN_STR changes between the new
          // boxes below.
          stmt2.setBigDecimal("PROD_CLS_ID", prodClsId);
          stmt2.setBigDecimal("COLOR_ID", colorId);
          stmt2.setString("EDITION", edition);
          // Warehouse path: the original box is taken apart through an unbox note and each new box
          // is built through a box note, both in warehId.
          if (warehId != null) {
            RecordSet note = new RecordSet(noteFormat);
            Record unboxRecord = note.append();
            // The unbox header copies the input box record through the h2h pairs, then receives
            // the warehouse, its location flag, reason 'R', kind 'AA' and the box code.
            unboxRecord.copyFrom(record, h2h);
            unboxRecord.getField("WAREH_ID").setNumber(warehId);
            unboxRecord.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));
            unboxRecord.getField("UNBOX_RSN").setString("R");
            unboxRecord.getField("UNBOX_KIND").setString("AA");
            unboxRecord.getField("BOX_CODE").setString(boxCode);
            unboxRecord.post();
            DeltaRecordSet[] noteOperand = new DeltaRecordSet[3];
            noteOperand[0] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(note, noteOperand[0]);
            VariantHolder<Object> unboxKey = new VariantHolder();
            // The calls short-circuit: confirm runs only after add succeeds and unpack only after
            // confirm, and the first false stops the split with that call's message. add returns
            // the note key through unboxKey.
            if (!unboxNoteHome.add(null, noteOperand, unboxKey, null, message) || !unboxNoteHome.confirm(unboxKey.value, null, message) || !unboxNoteHome.unpack(unboxKey.value, null, message))
              throw new Exception(message.value); 
            // One new box per commodity line; with n lines this loop runs n times.
            for (int cmdtyIndex = 0; cmdtyIndex < fakeCmdtys.length; cmdtyIndex++) {
              String egnStr = fakeCmdtys[cmdtyIndex].getField("EGN_STR").getString();
              // When the box names a unit and the string has no '@' yet, the unit is appended
              // before the box is created.
              if (at != null && egnStr.indexOf('@') < 0)
                egnStr = egnStr + '@' + at; 
              // The eigen string is registered before the box using it is created, followed by a
              // fixed 500 ms pause, so splitting into 4 boxes spends 2 seconds sleeping.
              eigenStringHome.register(egnStr);
              Thread.sleep(500L);
              // The box note header starts from the input box record; SAT_ID and BOX_CODE are
              // cleared, and the new code is read back after pack.
              Record noteRecord = boxNoteOperand[0].append();
              noteRecord.copyFrom(record, h2h);
              noteRecord.getField("SAT_ID").setNumber(null);
              noteRecord.getField("BOX_CODE").setString(null);
              noteRecord.getField("WAREH_ID").setNumber(warehId);
              noteRecord.getField("BOX_RSN").setString("R");
              noteRecord.getField("UID_ENABLED").setString("F");
              noteRecord.getField("BXI_ENABLED").setString("T");
              noteRecord.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));
              noteRecord.getField("BOX_KIND").setString("AA");
              noteRecord.getField("EGN_STR").setString(egnStr);
              // REMARKS gets a fixed text followed by the original box code, so each new box names
              // the box it came from.
              noteRecord.getField("REMARKS").setString("拆分自原始箱码：" + boxCode);
              stmt2.setString("EGN_STR", egnStr);
              // Cleared first so the detail lines below list only products for this eigen string.
              prodRecords.clear();
              RecordSetHelper.loadFromResultSet(stmt2.executeQuery(), prodRecords);
              // Each product row becomes one detail line of the box note; a string with no
              // matching product gives a note without details.
              for (int prodIndex = 0; prodIndex < prodRecords.recordCount(); prodIndex++) {
                Record detailRecord = boxNoteOperand[1].append();
                detailRecord.copyFrom(prodRecords.getRecord(prodIndex), null);
                detailRecord.post();
              } 
              VariantHolder<Object> noteKey = new VariantHolder();
              VariantHolder<RecordSet[]> packed = new VariantHolder();
              // All three template sets are converted into the shared delta sets just before add.
              RecordSetHelper.saveToDeltaRecordSet(boxNoteOperand[0], operand[0]);
              RecordSetHelper.saveToDeltaRecordSet(boxNoteOperand[1], operand[1]);
              RecordSetHelper.saveToDeltaRecordSet(boxNoteOperand[2], operand[2]);
              // add, confirm and pack run in order and stop at the first failure; pack returns the
              // packed note, whose first header record holds the code assigned to the new box.
              if (!boxNoteHome.add(null, new DeltaRecordSet[] { operand[0], operand[1], operand[2] }, noteKey, null, message) || !boxNoteHome.confirm(noteKey.value, null, message) || !boxNoteHome.pack(noteKey.value, (VariantHolder) packed, message))
                throw new Exception(message.value); 
              String newBoxCode = packed.value[0].getRecord(0).getField("BOX_CODE").getString();
              boxCodes.add(newBoxCode);
              newBoxCodes.add(newBoxCode);
              // Clearing the deltas and the header and detail templates readies them for the next
              // commodity; otherwise each new note would repeat earlier headers and lines.
              operand[0].clear();
              operand[1].clear();
              boxNoteOperand[0].clear();
              boxNoteOperand[1].clear();
            } 
          } else {
            // Direct path: the original box is unpacked by its code before any replacement box is
            // created, and a failure stops the split.
            if (!boxHome.unpack(boxCode, null, message))
              throw new Exception(message.value); 
            for (int cmdtyIndex = 0; cmdtyIndex < fakeCmdtys.length; cmdtyIndex++) {
              String egnStr = fakeCmdtys[cmdtyIndex].getField("EGN_STR").getString();
              if (at != null && egnStr.indexOf('@') < 0)
                egnStr = egnStr + '@' + at; 
              eigenStringHome.register(egnStr);
              Thread.sleep(500L);
              // The box header copies the input record through h2h with SAT_ID and BOX_CODE
              // cleared; no warehouse fields are set on this path.
              Record boxRecord = docBoxOperand[0].append();
              boxRecord.copyFrom(record, h2h);
              boxRecord.getField("SAT_ID").setNumber(null);
              boxRecord.getField("BOX_CODE").setString(null);
              boxRecord.getField("UID_ENABLED").setString("F");
              boxRecord.getField("BXI_ENABLED").setString("T");
              boxRecord.getField("EGN_STR").setString(egnStr);
              boxRecord.getField("REMARKS").setString("拆分自原始箱码：" + boxCode);
              stmt2.setString("EGN_STR", egnStr);
              prodRecords.clear();
              RecordSetHelper.loadFromResultSet(stmt2.executeQuery(), prodRecords);
              for (int prodIndex = 0; prodIndex < prodRecords.recordCount(); prodIndex++) {
                Record detailRecord = docBoxOperand[1].append();
                detailRecord.copyFrom(prodRecords.getRecord(prodIndex), null);
                detailRecord.post();
              } 
              VariantHolder<Object> boxKey = new VariantHolder();
              RecordSetHelper.saveToDeltaRecordSet(docBoxOperand[0], operand[0]);
              RecordSetHelper.saveToDeltaRecordSet(docBoxOperand[1], operand[1]);
              RecordSetHelper.saveToDeltaRecordSet(docBoxOperand[2], operand[2]);
              // Here add returns the new box's key, which is taken as its code below.
              if (!boxHome.add(null, new DeltaRecordSet[] { operand[0], operand[1], operand[2] }, boxKey, null, message) || !boxHome.confirm(boxKey.value, null, message) || !boxHome.pack(boxKey.value, null, message))
                throw new Exception(message.value); 
              boxCodes.add(boxKey.value.toString());
              newBoxCodes.add(boxKey.value.toString());
              // All three deltas and templates are cleared, so the next box starts from empty
              // sets.
              operand[0].clear();
              operand[1].clear();
              operand[2].clear();
              docBoxOperand[0].clear();
              docBoxOperand[1].clear();
              docBoxOperand[2].clear();
            } 
          } 
          // Every new box from this input box is attached to every open document of the original,
          // so 2 open documents and 3 new boxes make 6 attach calls. Without a warehouse the
          // document's own WAREH_ID is used, otherwise warehId.
          for (int docIndex = 0; docIndex < docBox.recordCount(); docIndex++) {
            for (int codeIndex = 0; codeIndex < newBoxCodes.size(); codeIndex++) {
              if (!boxHome.attach(newBoxCodes.get(codeIndex), docBox.getRecord(docIndex).getField("DOC_TYPE").getString(), docBox.getRecord(docIndex).getField("DOC_UNIT_ID").getNumber(), docBox.getRecord(docIndex).getField("DOC_NUM").getString(), (warehId == null) ? docBox.getRecord(docIndex).getField("WAREH_ID").getNumber() : warehId, docBox.getRecord(docIndex).getField("STK_TYPE").getString(), false, message))
                throw new Exception(message.value); 
            } 
          } 
        } 
        // Contracts are built only after all boxes are processed, so each sales document gathers
        // the moves of every box in this call.
        if (decBoxSlcDoc.recordCount() > 0) {
          VariantHolder<RecordSet[]> contractStructure = new VariantHolder();
          VariantHolder<String[]> contractKey = new VariantHolder();
          contractStructure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };
          if (!salesContractHome.getStructure((VariantHolder) contractStructure, message))
            throw new Exception(message.value); 
          // The index is built once over the finished line set, grouping lines by document and
          // IS_ORIGINAL.
          Index slcCmdtyIdx = new Index(new String[] { "UNIT_ID", "SLC_NUM", "IS_ORIGINAL" });
          slcCmdtyIdx.build(decBoxSlcCmdty);
          RecordSet[] contractOperand = contractStructure.value;
          VariantHolder<RecordSet[]> contractHolder = new VariantHolder();
          // Only slot 0 is prepared for get, since only the existing contract's first header
          // record is read.
          RecordSet[] contractData = new RecordSet[4];
          contractData[0] = new RecordSet();
          contractHolder.value = contractData;
          // Four delta sets match the contract template's four sets; slots 1 and 2 are cleared
          // after each add while slot 0 keeps the header until the document is done.
          DeltaRecordSet[] deltaOperand = new DeltaRecordSet[4];
          deltaOperand[0] = new DeltaRecordSet();
          deltaOperand[1] = new DeltaRecordSet();
          deltaOperand[2] = new DeltaRecordSet();
          deltaOperand[3] = new DeltaRecordSet();
          for (int docIndex = 0; docIndex < decBoxSlcDoc.recordCount(); docIndex++) {
            Record docRecord = decBoxSlcDoc.getRecord(docIndex);
            BigDecimal unitId = docRecord.getField("UNIT_ID").getNumber();
            String slcNum = docRecord.getField("SLC_NUM").getString();
            // Loads the existing sales contract by unit and number; its first header record seeds
            // the new contract's header.
            if (!salesContractHome.get(new Object[] { unitId, slcNum }, (VariantHolder) contractHolder, message))
              throw new Exception(message.value); 
            Record masterRecord = contractOperand[0].append();
            masterRecord.copyFrom(contractHolder.value[0].getRecord(0), null);
            // DOC_DATE is cleared, and the new header is tied back to the PSC number and sales
            // contract number from the collected document row.
            masterRecord.getField("DOC_DATE").setDate(null);
            masterRecord.getField("BASE_PSC_NUM").setString(docRecord.getField("PSC_NUM").getString());
            masterRecord.getField("BASE_SLC_NUM").setString(slcNum);
            masterRecord.post();
            // original lines and split lines are saved as separate contracts
            String[] originalFlags = { "T", "F" };
            // 'T' lines carry negative box counts and 'F' lines positive ones; a flag whose list
            // is null adds no contract, so one document yields zero to two new contracts.
            for (int flagIndex = 0; flagIndex < originalFlags.length; flagIndex++) {
              String isOriginal = originalFlags[flagIndex];
              Record[] cmdtyRecords = slcCmdtyIdx.list(new Object[] { unitId, slcNum, isOriginal });
              if (cmdtyRecords != null) {
                for (int cmdtyIndex = 0; cmdtyIndex < cmdtyRecords.length; cmdtyIndex++) {
                  Record lineRecord = contractOperand[2].append();
                  lineRecord.copyFrom(cmdtyRecords[cmdtyIndex], null);
                  lineRecord.post();
                } 
                // The pricing parameters are read from the new header, so they come from the
                // existing contract copied above.
                HashMap<String, Object> pricingParams = new HashMap<String, Object>();
                pricingParams.put("VENDEE_ID", masterRecord.getField("VENDEE_ID").getNumber());
                pricingParams.put("VDR_WAREH_ID", masterRecord.getField("VDR_WAREH_ID").getNumber());
                pricingParams.put("VDE_WAREH_ID", masterRecord.getField("VDE_WAREH_ID").getNumber());
                pricingParams.put("VENDER_ID", masterRecord.getField("VENDER_ID").getNumber());
                pricingParams.put("PSC_TYPE", masterRecord.getField("PSC_TYPE").getString());
                pricingParams.put("IS_SPOT", masterRecord.getField("IS_SPOT").getString());
                pricingParams.put("IS_CMS", masterRecord.getField("IS_CMS").getString());
                // Expands the box-level lines in slot 2 into priced product lines in slot 1, using
                // sales pricing.
                fillPricing(contractOperand[2], contractOperand[1], pricingParams, true);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[0], deltaOperand[0]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[1], deltaOperand[1]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[2], deltaOperand[2]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[3], deltaOperand[3]);
                // add, confirm and check must all succeed in that order; the new key comes back in
                // contractKey and is overwritten by the next contract.
                if (!salesContractHome.add(null, deltaOperand, (VariantHolder) contractKey, null, message) || !salesContractHome.confirm(contractKey.value, null, message) || !salesContractHome.check(contractKey.value, null, message))
                  throw new Exception(message.value); 
                // Only the line sets are cleared, so the same header is sent again with the next
                // flag's lines.
                deltaOperand[1].clear();
                deltaOperand[2].clear();
                contractOperand[1].clear();
                contractOperand[2].clear();
              } 
            } 
            // The header is cleared once both flags are done, ready for the next document.
            deltaOperand[0].clear();
            contractOperand[0].clear();
          } 
        } 
        // Same construction for purchase documents, through the purchase contract service.
        if (decBoxPucDoc.recordCount() > 0) {
          PurchaseContractHome purchaseContractHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
          VariantHolder<RecordSet[]> contractStructure = new VariantHolder();
          VariantHolder<String[]> contractKey = new VariantHolder();
          contractStructure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };
          if (!purchaseContractHome.getStructure((VariantHolder) contractStructure, message))
            throw new Exception(message.value); 
          Index pucCmdtyIdx = new Index(new String[] { "UNIT_ID", "PUC_NUM", "IS_ORIGINAL" });
          pucCmdtyIdx.build(decBoxPucCmdty);
          RecordSet[] contractOperand = contractStructure.value;
          VariantHolder<RecordSet[]> contractHolder = new VariantHolder();
          RecordSet[] contractData = new RecordSet[4];
          contractData[0] = new RecordSet();
          contractHolder.value = contractData;
          DeltaRecordSet[] deltaOperand = new DeltaRecordSet[4];
          deltaOperand[0] = new DeltaRecordSet();
          deltaOperand[1] = new DeltaRecordSet();
          deltaOperand[2] = new DeltaRecordSet();
          deltaOperand[3] = new DeltaRecordSet();
          for (int docIndex = 0; docIndex < decBoxPucDoc.recordCount(); docIndex++) {
            Record docRecord = decBoxPucDoc.getRecord(docIndex);
            BigDecimal unitId = docRecord.getField("UNIT_ID").getNumber();
            String pucNum = docRecord.getField("PUC_NUM").getString();
            if (!purchaseContractHome.get(new Object[] { unitId, pucNum }, (VariantHolder) contractHolder, message))
              throw new Exception(message.value); 
            Record masterRecord = contractOperand[0].append();
            masterRecord.copyFrom(contractHolder.value[0].getRecord(0), null);
            masterRecord.getField("DOC_DATE").setDate(null);
            masterRecord.getField("BASE_PSC_NUM").setString(docRecord.getField("PSC_NUM").getString());
            // The new purchase header points back to its PSC number and to the purchase contract
            // it was derived from.
            masterRecord.getField("BASE_PUC_NUM").setString(pucNum);
            masterRecord.post();
            String[] originalFlags = { "T", "F" };
            for (int flagIndex = 0; flagIndex < originalFlags.length; flagIndex++) {
              String isOriginal = originalFlags[flagIndex];
              Record[] cmdtyRecords = pucCmdtyIdx.list(new Object[] { unitId, pucNum, isOriginal });
              if (cmdtyRecords != null) {
                for (int cmdtyIndex = 0; cmdtyIndex < cmdtyRecords.length; cmdtyIndex++) {
                  Record lineRecord = contractOperand[2].append();
                  lineRecord.copyFrom(cmdtyRecords[cmdtyIndex], null);
                  lineRecord.post();
                } 
                HashMap<String, Object> pricingParams = new HashMap<String, Object>();
                pricingParams.put("VENDER_ID", masterRecord.getField("VENDER_ID").getNumber());
                pricingParams.put("VDR_WAREH_ID", masterRecord.getField("VDR_WAREH_ID").getNumber());
                pricingParams.put("VDE_WAREH_ID", masterRecord.getField("VDE_WAREH_ID").getNumber());
                pricingParams.put("VENDEE_ID", masterRecord.getField("VENDEE_ID").getNumber());
                pricingParams.put("PSC_TYPE", masterRecord.getField("PSC_TYPE").getString());
                pricingParams.put("IS_SPOT", masterRecord.getField("IS_SPOT").getString());
                pricingParams.put("IS_CMS", masterRecord.getField("IS_CMS").getString());
                // false selects purchase prices and return rates, which are looked up with vendee
                // and vender in the reverse order of the sales call.
                fillPricing(contractOperand[2], contractOperand[1], pricingParams, false);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[0], deltaOperand[0]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[1], deltaOperand[1]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[2], deltaOperand[2]);
                RecordSetHelper.saveToDeltaRecordSet(contractOperand[3], deltaOperand[3]);
                if (!purchaseContractHome.add(null, deltaOperand, (VariantHolder) contractKey, null, message) || !purchaseContractHome.confirm(contractKey.value, null, message) || !purchaseContractHome.check(contractKey.value, null, message))
                  throw new Exception(message.value); 
                deltaOperand[1].clear();
                deltaOperand[2].clear();
                contractOperand[1].clear();
                contractOperand[2].clear();
              } 
            } 
            deltaOperand[0].clear();
            contractOperand[0].clear();
          } 
        } 
        // results lists new box codes in creation order, grouped by input box, and is set only
        // when everything above succeeded.
        results.value = boxCodes.toArray(new String[0]);
        stmt2.close();
        stmt.close();
      } finally {
        // Runs on both success and failure; a passkey held before the call is left in place.
        if (!sysSuperior)
          sysUserPaHome.revokePasskey(); 
      } 
    } catch (Exception e) {
      // Any exception, including a false return turned into one above, is formatted into message
      // and the shared transaction is marked for rollback before returning false.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    } 
    return true;
  }
  
  /**
   * Performs the same operation as split, passing cmdtySpec in the box-set position and
   * boxesBoxCode in the commodity-set position.
   */
  public boolean bind(BigDecimal warehId, Object params, Object cmdtySpec, Object boxesBoxCode, VariantHolder<String[]> results, VariantHolder<String> message) throws RemoteException {
    return split(warehId, params, cmdtySpec, boxesBoxCode, results, message);
  }
  
  // sums the quantities of an eigen string of the form "a=1|b=2", ignoring a trailing "@unit"
  private BigDecimal sumQuantity(String egnStr) {
    // Example: "S=2|M=3@105" loses "@105", splits into "S=2" and "M=3" and sums to 5; null or
    // empty input returns zero.
    BigDecimal total = BigDecimal.ZERO;
    if (egnStr == null || egnStr.length() == 0)
      return total; 
    String string = egnStr;
    int indexAt = string.indexOf('@');
    if (indexAt >= 0)
      string = string.substring(0, indexAt); 
    String[] parts = string.split("\\|");
    for (int i = 0; i < parts.length; i++) {
      String[] pair = parts[i].split("=");
      // A part without '=' adds nothing, while a value after '=' that is not a number throws
      // NumberFormatException to the caller.
      if (pair.length > 1) {
        BigDecimal qty = new BigDecimal(pair[1]);
        total = total.add(qty);
      } 
    } 
    return total;
  }
  
  /**
   * For each line in fake, one line per product is added to or merged into newItemRecordSet.
   * Quantity, prices, return rate, tax and values are filled in. pricingParams carries the contract header
   * values, and isSales chooses between sales and purchase pricing.
   */
  private void fillPricing(RecordSet fake, RecordSet newItemRecordSet, Object pricingParams, boolean isSales) throws Exception {
    // pricingParams must be a HashMap holding the header keys put by split; each value is cast to
    // the type expected for it.
    HashMap<String, Object> ht = (HashMap<String, Object>)pricingParams;
    String pscType = (String)ht.get("PSC_TYPE");
    // IS_CMS wins over IS_SPOT: both set gives "CM", only IS_SPOT gives "SP", neither gives "FT".
    String vipStatus = BoolStr.getBoolean((String)ht.get("IS_CMS")) ? "CM" : (BoolStr.getBoolean((String)ht.get("IS_SPOT")) ? "SP" : "FT");
    VariantHolder<Object> priceHolder = new VariantHolder();
    VariantHolder<Object> rtRateHolder = new VariantHolder();
    VariantHolder<String> message = new VariantHolder();
    SalesPriceHome salesPriceHome = null;
    PurchaseRtRateHome purchaseRtRateHome = null;
    PurchasePriceHome purchasePriceHome = null;
    SalesRtRateHome salesRtRateHome = null;
    RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
    SysParameterHome sysPmtHome = WaiterFactory.getWaiter(SysParameterHome.class);
    boolean saleAbsent = false;
    boolean purAbsent = false;
    BigDecimal vendeeId = (BigDecimal)ht.get("VENDEE_ID");
    BigDecimal venderId = (BigDecimal)ht.get("VENDER_ID");
    BigDecimal retailUnitId;
    BigDecimal retailWarehId;
    // PSC_RETAIL_PRICE_SOURCE 'R' takes the retail price from the vender and its warehouse; any
    // other value takes it from the vendee side.
    if (sysPmtHome.getValue("PSC_RETAIL_PRICE_SOURCE").equals("R")) {
      retailUnitId = venderId;
      retailWarehId = (BigDecimal)ht.get("VDR_WAREH_ID");
    } else {
      retailUnitId = vendeeId;
      retailWarehId = (BigDecimal)ht.get("VDE_WAREH_ID");
    } 
    // Only the chosen side's services are fetched, along with that side's flag allowing a missing
    // price to default to zero.
    if (isSales) {
      salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
      salesRtRateHome = WaiterFactory.getWaiter(SalesRtRateHome.class);
      saleAbsent = BoolStr.getBoolean(sysPmtHome.getValue("SALES_PRICE_ABSENTABLE"));
    } else {
      purchasePriceHome = WaiterFactory.getWaiter(PurchasePriceHome.class);
      purchaseRtRateHome = WaiterFactory.getWaiter(PurchaseRtRateHome.class);
      purAbsent = BoolStr.getBoolean(sysPmtHome.getValue("PURCHASE_PRICE_ABSENTABLE"));
    } 
    RecordSet prodRecords = new RecordSet();
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // QTY is the spec quantity times the line's BOX, so an original line with BOX -2 and spec
    // quantity 6 gives -12 for that product.
    stmt.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
    PriceValue priceValue = null;
    // The last looked-up prices persist across lines, so consecutive products of one class share
    // one lookup.
    BigDecimal lastProdClsId = null;
    PriceValue retailPrice = null;
    BigDecimal defaultTax;
    // A missing or unparsable DEFAULT_TAX_RATE falls back to zero; the rate is used only for
    // defaulted prices.
    try {
      defaultTax = new BigDecimal(sysPmtHome.getValue("DEFAULT_TAX_RATE"));
    } catch (Exception exception) {
      defaultTax = BigDecimal.ZERO;
    } 
    // Each box-level line is expanded into product lines; products already present in
    // newItemRecordSet are merged rather than duplicated.
    for (int itemIndex = 0; itemIndex < fake.recordCount(); itemIndex++) {
      Record oldRecord = fake.getRecord(itemIndex);
      stmt.setBigDecimal("PROD_CLS_ID", oldRecord.getField("PROD_CLS_ID").getNumber());
      stmt.setBigDecimal("COLOR_ID", oldRecord.getField("COLOR_ID").getNumber());
      stmt.setString("EDITION", oldRecord.getField("EDITION").getString());
      stmt.setString("EGN_STR", oldRecord.getField("EGN_STR").getString());
      stmt.setBigDecimal("BOX", oldRecord.getField("BOX").getNumber());
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), prodRecords);
      Record newRecord = null;
      for (int prodIndex = 0; prodIndex < prodRecords.recordCount(); prodIndex++) {
        // Products whose quantity works out to zero are skipped and add no line.
        if (prodRecords.getRecord(prodIndex).getField("QTY").getNumber().compareTo(BigDecimal.ZERO) == 0)
          continue; 
        // Merging is by PROD_ID alone, so a product found in several box lines gets one line with
        // summed QTY, e.g. 12 + 6 = 18; its values are then recomputed from the total.
        int located = newItemRecordSet.locate(0, "PROD_ID", prodRecords.getRecord(prodIndex).getField("PROD_ID").getNumber(), 0);
        if (located >= 0) {
          newRecord = newItemRecordSet.getRecord(located);
          BigDecimal qty = newRecord.getField("QTY").getNumber();
          qty = qty.add(prodRecords.getRecord(prodIndex).getField("QTY").getNumber());
          newRecord.getField("QTY").setNumber(qty);
        } else {
          // A new line starts from the box-level line and takes the product's id, spec and
          // quantity.
          newRecord = newItemRecordSet.append();
          newRecord.copyFrom(oldRecord, null);
          newRecord.getField("PROD_ID").setNumber(prodRecords.getRecord(prodIndex).getField("PROD_ID").getNumber());
          newRecord.getField("SPEC_ID").setNumber(prodRecords.getRecord(prodIndex).getField("SPEC_ID").getNumber());
          newRecord.getField("QTY").setNumber(prodRecords.getRecord(prodIndex).getField("QTY").getNumber());
        } 
        BigDecimal prodClsId = prodRecords.getRecord(prodIndex).getField("PROD_CLS_ID").getNumber();
        // prices are looked up again only when the product class changes
        if (!prodClsId.equals(lastProdClsId) || priceValue == null) {
          // Prices are fetched into a fresh PriceValue, so the object cached for an earlier class
          // is not altered.
          priceHolder.value = new PriceValue();
          if (isSales) {
            // Sales prices are looked up with vender first and vendee second.
            if (!salesPriceHome.get(venderId, vendeeId, vipStatus, pscType, prodClsId, (VariantHolder)priceHolder, message)) {
              // When prices may be absent, a failed lookup yields zero prices, a discount rate of
              // 1 and the default tax instead of stopping.
              if (saleAbsent) {
                priceValue = (PriceValue)priceHolder.value;
                priceValue.prodClsId = prodClsId;
                priceValue.unitPrice = BigDecimal.ZERO;
                priceValue.discountRate = BigDecimal.ONE;
                priceValue.finalPrice = BigDecimal.ZERO;
                priceValue.taxRate = defaultTax;
              } else {
                throw new Exception(message.value);
              } 
            } 
            priceValue = (PriceValue)priceHolder.value;
            // The return rate has no fallback: a failed lookup always stops the pricing.
            if (!salesRtRateHome.get(venderId, vendeeId, pscType, prodClsId, (VariantHolder)rtRateHolder, message))
              throw new Exception(message.value); 
          } else {
            if (!purchasePriceHome.get(vendeeId, venderId, vipStatus, pscType, prodClsId, (VariantHolder)priceHolder, message)) {
              if (purAbsent) {
                priceValue = (PriceValue)priceHolder.value;
                priceValue.prodClsId = prodClsId;
                priceValue.unitPrice = BigDecimal.ZERO;
                priceValue.discountRate = BigDecimal.ONE;
                priceValue.finalPrice = BigDecimal.ZERO;
                priceValue.taxRate = defaultTax;
              } else {
                throw new Exception(message.value);
              } 
            } 
            priceValue = (PriceValue)priceHolder.value;
            if (!purchaseRtRateHome.get(vendeeId, venderId, pscType, prodClsId, (VariantHolder)rtRateHolder, message))
              throw new Exception(message.value); 
          } 
          // The retail price is optional; on failure retailPrice becomes null and MK_UNIT_PRICE
          // keeps the value the line already held.
          VariantHolder<Object> retailHolder = new VariantHolder();
          retailHolder.value = new PriceValue();
          if (retailPriceHome.get(retailUnitId, retailWarehId, "PB", prodClsId, (VariantHolder)retailHolder, message)) {
            retailPrice = (PriceValue)retailHolder.value;
          } else {
            retailPrice = null;
          } 
        } 
        // Read for every product, cached ones included, so it is the rate from the last lookup.
        BigDecimal rtnaRate = (BigDecimal)rtRateHolder.value;
        lastProdClsId = prodClsId;
        newRecord.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
        newRecord.getField("DISC_RATE").setNumber(priceValue.discountRate);
        newRecord.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
        // When a retail price exists, the market unit price is its final price.
        if (retailPrice != null)
          newRecord.getField("MK_UNIT_PRICE").setNumber(retailPrice.finalPrice); 
        newRecord.getField("TAX_RATE").setNumber(priceValue.taxRate);
        newRecord.getField("RTNA_RATE").setNumber(rtnaRate);
        newRecord.getField("TAX_RATE").setNumber(priceValue.taxRate);
        // Value and tax are computed in double and rounded half-up to two places; FNL_PRICE 12.5
        // and QTY 3 give VAL 37.50.
        newRecord.getField("VAL").setNumber((new BigDecimal(newRecord.getField("FNL_PRICE").getDouble() * newRecord.getField("QTY").getDouble())).setScale(2, BigDecimal.ROUND_HALF_UP));
        // TAX treats VAL as tax-inclusive: VAL 113.00 at TAX_RATE 0.13 gives 113 × 0.13 / 1.13 =
        // 13.00.
        newRecord.getField("TAX").setNumber((new BigDecimal(newRecord.getField("VAL").getDouble() * newRecord.getField("TAX_RATE").getDouble() / (1.0D + newRecord.getField("TAX_RATE").getDouble()))).setScale(2, BigDecimal.ROUND_HALF_UP));
        // MKV uses the line's market price, either set from the retail price above or left from
        // what the line already held.
        newRecord.getField("MKV").setNumber((new BigDecimal(newRecord.getField("MK_UNIT_PRICE").getDouble() * newRecord.getField("QTY").getDouble())).setScale(2, BigDecimal.ROUND_HALF_UP));
      } 
    } 
    // Closed once every line has been priced.
    stmt.close();
  }
}
