/*
 * Reads, accepts and reverses customer return orders (CRO) that are received piecemeal, and can
 * create such an order from a customer delivery order (CDO). Document references and contexts are
 * Object arrays whose first element is a document type and third a document number. Buffers are
 * always a three-slot RecordSet array: header, detail lines and product UID rows. get fills the
 * array, and accept or acceptBySource consume the caller's detail and UID slots. Each write path
 * checks the user against the stored receiving warehouse. It then grants a passkey around calls
 * into CustomerReturnOrderHome and revokes it afterwards only if the caller held none before.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderAcceptHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderReceiveHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderReturnHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerReturnOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ScatteredOrderAcceptWaiter implements ScatteredOrderAcceptHome {
  /**
   * Returns whether the CRO exists, reporting a missing one through resultMessage rather than an
   * exception. Any exception, including the feature check, is rethrown as a RemoteException.
   */
  public boolean get(Object context, VariantHolder<Object> buffers,
                     VariantHolder<String> resultMessage) throws RemoteException {
    try {
      // Runs before any query, so a disabled feature stops the lookup before the database is
      // touched.
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

      // The CRO number sits at index 2 of the context array, the same position accept and
      // reverseAccept read from docRef.
      String croNum = (String) ( (Object[]) context)[2];
      // Three empty transient sets are created only when the holder exists but is empty; an array
      // supplied by the caller is reused and filled in place.
      if (buffers != null && buffers.value == null) {
        TransientRecordSet trs0 = new TransientRecordSet();
        TransientRecordSet trs1 = new TransientRecordSet();
        TransientRecordSet trs2 = new TransientRecordSet();
        buffers.value = new RecordSet[] {trs0, trs1, trs2};
      }

      // With no holder, all three stay null, so only existence is tested and nothing is loaded.
      RecordSet rs0 = buffers == null ? null : ( (RecordSet[]) buffers.value) [0];
      RecordSet rs1 = buffers == null ? null : ( (RecordSet[]) buffers.value) [1];
      RecordSet rs2 = buffers == null ? null : ( (RecordSet[]) buffers.value) [2];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(headerQuery + " WHERE A.CRO_NUM = :CRO_NUM");
      ns.setString("CRO_NUM", croNum);
      ResultSet rst = ns.executeQuery();

      boolean exists;
      // Existence comes from the loaded row count when a header buffer exists, otherwise from
      // whether the result set has a first row.
      if (rs0 != null) {
        RecordSetHelper.loadFromResultSet(rst, rs0);
        exists = rs0.recordCount() > 0;
      } else {
        exists = rst.next();
      }

      // Detail and UID rows are loaded only for an existing order, each by re-preparing the same
      // statement with the shared base query plus the CRO filter.
      if (exists && rs1 != null) {
        ns.prepare(detailQuery + " WHERE A.CRO_NUM = :CRO_NUM");
        ns.setString("CRO_NUM", croNum);
        rst = ns.executeQuery();

        RecordSetHelper.loadFromResultSet(rst, rs1);
      }

      if (exists && rs2 != null) {
        ns.prepare(uidQuery + " WHERE A.CRO_NUM = :CRO_NUM");
        ns.setString("CRO_NUM", croNum);
        rst = ns.executeQuery();

        RecordSetHelper.loadFromResultSet(rst, rs2);
      }

      if (!exists) {
        resultMessage.value = MessageFormat.format(DataModel.getDefault().
                                                   getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("CRO"), croNum);
      }

      ns.close();

      return exists;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Only a DOC_TYPE of "CRO" is delegated, passing the context's DOC entry to
   * CustomerReturnOrderHome.list; any other type returns true with recordSets untouched. A false
   * from list becomes an exception carrying its message.
   */
  public boolean listByClue(Object con, VariantHolder<Object> recordSets,
                            VariantHolder<String> resultMessage) throws RemoteException {
    try {
      HashMap context = (HashMap) con;

      if ( ((String) context.get("DOC_TYPE")).equals("CRO")) {
        if (! WaiterFactory.getWaiter(
            CustomerReturnOrderHome.class).
            list(context.get("DOC"), recordSets, resultMessage)) {
          throw new RemoteException(resultMessage.value);
        }
      }

      return true;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Gives back the caller's detail lines for a CRO, reading detail from buffers slot 1 and UID
   * rows from slot 2, and ignoring slot 0. Failures return false with the message formatted into
   * resultMessage instead of throwing.
   */
  public boolean accept(Object docRef, Object options, Object buffers,
                        VariantHolder<String> resultMessage) {
    try {
      String croNum = (String) ( (Object[]) docRef)[2];
      boolean autoReceive = false;
      // AUTO_RCV is parsed with BoolStr; when no options map is given, automatic receiving stays
      // off.
      if (options != null) {
        autoReceive = BoolStr.getBoolean( (String) ( (HashMap) options).get(
            "AUTO_RCV"));
      }

      RecordSet drs = ( (RecordSet[]) buffers) [1];
      RecordSet urs = ( (RecordSet[]) buffers) [2];

      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The receiving warehouse is read from the stored CRO rather than the buffers, so the
      // permission check uses the persisted value. An unknown number fails here before any change.
      ns.prepare("SELECT A.RCV_WAREH_ID FROM CRO A WHERE A.CRO_NUM = :CRO_NUM");
      ns.setString("CRO_NUM", croNum);
      ResultSet wrst = ns.executeQuery();
      if (!wrst.next()) {
        wrst.close();
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().
            getCaption("CRO"), croNum));
      }
      BigDecimal rcvWarehId = wrst.getBigDecimal("RCV_WAREH_ID");
      wrst.close();

      // The current user must hold SCATTERED_ORDER_ACCEPT for that warehouse before any lines are
      // built.
      if (!sysUserPa.validate(null, "SCATTERED_ORDER_ACCEPT", rcvWarehId,
                              resultMessage)) {
        throw new Exception(resultMessage.value);
      }

      RecordSet rs = new RecordSet();

      // WHERE 1 = 2 yields no rows; the query only gives rs the column layout, including the
      // RPL_QTY and RPL_VAL aliases, for records appended below.
      ns.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, A.RPL_MARK, A.QTY, A.VAL"
                 + ", A.QTY AS RPL_QTY, A.VAL AS RPL_VAL"
                 + " FROM (CRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
                 + " WHERE 1 = 2 ");
      ResultSet rst = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rst, rs);

      Record r = null;
      // Only lines whose QTY is nonzero are copied. compareTo treats 0.00 as zero, so QTY values
      // 0, 2 and -1 give two records.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getRecord(i).getField("QTY").getNumber().compareTo(BigDecimal.
            ZERO) != 0) {
          r = drs.getRecord(i);

          Record nr = rs.append();
          nr.getField("PROD_CLS_ID").setNumber(r.getField("PROD_CLS_ID").
                                               getNumber());
          nr.getField("PROD_ID").setNumber(r.getField("PROD_ID").getNumber());
          nr.getField("RPL_MARK").setString(r.getField("RPL_MARK").
                                            getString());
          nr.getField("QTY").setNumber(r.getField("QTY").getNumber());
          nr.getField("VAL").setNumber(r.getField("VAL").getNumber());
          // Replacement lines, marked "T", also carry their QTY and VAL as RPL_QTY and RPL_VAL,
          // e.g. QTY 2 and VAL 30 give RPL_QTY 2 and RPL_VAL 30.
          if (r.getField("RPL_MARK").getString().equals("T")) {
            nr.getField("RPL_QTY").setNumber(r.getField("QTY").getNumber());
            nr.getField("RPL_VAL").setNumber(r.getField("VAL").getNumber());
          }

          nr.post();
        }
      }

      // When every line had zero quantity, nothing is given back, no receive is generated, and the
      // call still succeeds.
      if (rs.recordCount() == 0) {
        return true;
      }

      // The prior passkey state is recorded so the finally block revokes only a passkey this call
      // granted, leaving one the caller already held in place.
      boolean passkey = sysUserPa.hasPasskey();

      try {
        sysUserPa.grantPasskey();

        // The filtered lines go out with the UID buffer exactly as the caller supplied it.
        if (! WaiterFactory.getWaiter(
            CustomerReturnOrderHome.class).giveBack(croNum,
            new RecordSet[] {rs, urs}, resultMessage)) {
          throw new Exception(resultMessage.value);
        }

        // Receive generation runs inside the passkey block. It targets the stored receiving
        // warehouse with PROGRESS "RD" and passes docRef's document type and this CRO number.
        if (autoReceive) {
          ScatteredOrderReceiveHome sor = WaiterFactory.getWaiter(ScatteredOrderReceiveHome.class);
          VariantHolder resultBuffers = new VariantHolder();
          HashMap options1 = new HashMap();
          options1.put("WAREH_ID", rcvWarehId);
          options1.put("PROGRESS", "RD");
          if (!sor.generate( (String) ( (Object[]) docRef)[0],
                            new String[] {croNum},
                            options1, resultBuffers, resultMessage)) {
            throw new Exception(resultMessage.value);
          }
        }
      } finally {
        if (!passkey) {
          sysUserPa.revokePasskey();
        }
      }

      return true;
    } catch (Exception e) {
      // The exception text is placed into resultMessage, and false signals the failure.
      ExceptionFormat.format(e, resultMessage);
      return false;
    }
  }

  /**
   * Undoes an acceptance using the stored CRO_DTL and CRO_UID rows, not caller buffers. QTY and
   * VAL are negated and passed to reverseGiveBack under the same warehouse check and passkey
   * handling as accept.
   */
  public boolean reverseAccept(Object docRef, VariantHolder<String> resultMessage) {
    try {
      String croNum = (String) ( (Object[]) docRef)[2];

      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT A.RCV_WAREH_ID FROM CRO A WHERE A.CRO_NUM = :CRO_NUM");
      ns.setString("CRO_NUM", croNum);
      ResultSet rst = ns.executeQuery();
      rst.next();

      BigDecimal rcvWarehId = rst.getBigDecimal("RCV_WAREH_ID");

      rst.close();

      if (!sysUserPa.validate(null, "SCATTERED_ORDER_ACCEPT", rcvWarehId,
                              resultMessage)) {
        throw new Exception(resultMessage.value);
      }

      // Unlike accept, every stored line is included, whatever its quantity.
      RecordSet drs = new RecordSet();
      ns.prepare(
          "SELECT B.PROD_CLS_ID, A.PROD_ID, A.RPL_MARK, A.QTY, A.VAL, A.QTY AS RPL_QTY, A.VAL AS RPL_VAL FROM (CRO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) WHERE A.CRO_NUM = :CRO_NUM");
      ns.setString("CRO_NUM", croNum);
      rst = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rst, drs);

      // UID rows are passed exactly as loaded; only the detail amounts are negated.
      RecordSet urs = new RecordSet();
      ns.prepare("SELECT * FROM CRO_UID WHERE CRO_NUM = :CRO_NUM");
      ns.setString("CRO_NUM", croNum);
      rst = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rst, urs);

      Record r;
      for (int i = 0; i < drs.recordCount(); i++) {
        r = drs.getRecord(i);

        // Negation turns a line of QTY 3 and VAL 45.00 into QTY -3 and VAL -45.00.
        r.getField("QTY").setNumber(r.getField("QTY").getNumber().negate());
        r.getField("VAL").setNumber(r.getField("VAL").getNumber().negate());
        // QTY and VAL were already negated just above, so copying them writes the negated
        // amounts into RPL_QTY and RPL_VAL, e.g. QTY -3 gives RPL_QTY -3. Other lines send none,
        // as accept does.
        if (r.getField("RPL_MARK").getString().equals("T")) {
          r.getField("RPL_QTY").setNumber(r.getField("QTY").getNumber());
          r.getField("RPL_VAL").setNumber(r.getField("VAL").getNumber());
        } else {
          r.getField("RPL_QTY").clear();
          r.getField("RPL_VAL").clear();
        }

        r.post();
      }

      // Same grant-and-conditional-revoke pattern as accept, so an existing passkey survives the
      // call.
      boolean passkey = sysUserPa.hasPasskey();

      try {
        sysUserPa.grantPasskey();

        if (! WaiterFactory.getWaiter(
            CustomerReturnOrderHome.class).reverseGiveBack(croNum,
            new RecordSet[] {drs, urs}, resultMessage)) {
          throw new Exception(resultMessage.value);
        }
      } finally {
        if (!passkey) {
          sysUserPa.revokePasskey();
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, resultMessage);
      return false;
    }
  }

  /**
   * Accepts only a CDO reference; any other type returns false with a message. The delivery order
   * is loaded through CustomerDeliveryOrderHome.get using the number at index 2, and a false
   * result there becomes an exception.
   */
  public boolean getBySource(Object docRef, VariantHolder<Object> resultRecordSets,
                             VariantHolder<String> resultMessage) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

      if (! ( (String) ( (Object[]) docRef)[0]).equals("CDO")) {
        resultMessage.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
            DataModel.getDefault().
            getCaption("DOC_TYPE"), DataModel.getDefault().getCaption("CDO"));
        return false;
      }

      String cdoNum = (String) ( (Object[]) docRef)[2];
      if (! WaiterFactory.getWaiter(
          CustomerDeliveryOrderHome.class).
          get(cdoNum, resultRecordSets, resultMessage)) {
        throw new RemoteException(resultMessage.value);
      }

      return true;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Only a DOC_TYPE of "CDO" is delegated to CustomerOrderReturnHome.listCdoByClue with the whole
   * context; any other type returns true. equals is called on the raw map value, so no cast is
   * needed.
   */
  public boolean listSourceByClue(Object context, VariantHolder<Object> recordSets,
                                  VariantHolder<String> resultMessage) throws
      RemoteException {

    try {
      if ( ( (HashMap) context).get("DOC_TYPE").equals("CDO")) {
        if (! WaiterFactory.getWaiter(
            CustomerOrderReturnHome.class).listCdoByClue(context, recordSets,
            resultMessage)) {
          throw new RemoteException(resultMessage.value);
        }
      }

      return true;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Creates a new CRO from a CDO and then accepts it. Option keys read here are WAREH_ID,
   * RTN_KIND, RTN_RSN, RTN_DESC, FWDR_ID, TRK_NUM and AUTO_RCV. The wrong document type is thrown
   * inside the try, so it returns false with a message like any other failure.
   */
  public boolean acceptBySource(Object docRef, Object options, Object buffers,
                                VariantHolder<Object> resultRecordSets,
                                VariantHolder<String> resultMessage) throws
      RemoteException {
    try {
      if (! ( (String) ( (Object[]) docRef)[0]).equals("CDO")) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
                                                 DataModel.getDefault().
            getCaption("DOC_TYPE"), DataModel.getDefault().getCaption("CDO")));
      }

      String cdoNum = (String) ( (Object[]) docRef)[2];
      HashMap h = (HashMap) options;
      RecordSet rs0 = ( (RecordSet[]) buffers) [0];
      RecordSet rs1 = ( (RecordSet[]) buffers) [1];
      RecordSet rs2 = ( (RecordSet[]) buffers) [2];

      String croNum;

      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean passkey = sysUserPa.hasPasskey();

      try {
        sysUserPa.grantPasskey();

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        // The inner join with CUO means a CDO whose customer order row is absent is reported as
        // not existing.
        ns.prepare(
            "SELECT A.CUO_NUM, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID"
            + " FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM))"
            + " WHERE A.CDO_NUM = :CDO_NUM");
        ns.setString("CDO_NUM", cdoNum);
        ResultSet rs = ns.executeQuery();
        if (!rs.next()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().
              getCaption("CDO"), cdoNum));
        }
        String cuoNum = rs.getString("CUO_NUM");
        BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
        BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
        rs.close();

        CustomerReturnOrderHome cro = WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
        VariantHolder resultBuffers = new VariantHolder();
        // getStructure fills these three sets with the empty CRO header, detail and UID layouts
        // that the new order is built in.
        resultBuffers.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()};
        if (!cro.getStructure(resultBuffers, resultMessage)) {
          throw new Exception(resultMessage.value);
        }
        RecordSet crohrs = ( (RecordSet[]) resultBuffers.value) [0];
        RecordSet crodrs = ( (RecordSet[]) resultBuffers.value) [1];
        RecordSet crours = ( (RecordSet[]) resultBuffers.value) [2];

        BigDecimal rcvUnitId = null;
        // Without a WAREH_ID option, the order is received at the delivering unit and warehouse.
        // With one, the unit is that warehouse's OWNER_ID, and it stays null if no warehouse row
        // matches.
        BigDecimal rcvWarehId = (BigDecimal) h.get("WAREH_ID");
        if (rcvWarehId == null) {
          rcvUnitId = deliveryUnitId;
          rcvWarehId = delivWarehId;
        } else {
          ns.prepare("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
          ns.setBigDecimal("WAREH_ID", rcvWarehId);
          rs = ns.executeQuery();
          if (rs.next()) {
            rcvUnitId = rs.getBigDecimal("OWNER_ID");
          }
          rs.close();
        }

        Record cror;

        // The same unit and warehouse fill both the receiving and registering fields. Return way
        // is fixed to "R", and the other header values come straight from options.
        cror = crohrs.append();
        cror.getField("CUO_NUM").setString(cuoNum);
        cror.getField("RCV_UNIT_ID").setNumber(rcvUnitId);
        cror.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        cror.getField("REG_UNIT_ID").setNumber(rcvUnitId);
        cror.getField("REG_WAREH_ID").setNumber(rcvWarehId);
        cror.getField("CDO_NUM").setString(cdoNum);
        cror.getField("RTN_WAY").setString("R");
        cror.getField("RTN_KIND").setString( (String) h.get("RTN_KIND"));
        cror.getField("RTN_RSN").setString( (String) h.get("RTN_RSN"));
        cror.getField("RTN_DESC").setString( (String) h.get("RTN_DESC"));
        cror.getField("FWDR_ID").setNumber( (BigDecimal) h.get("FWDR_ID"));
        cror.getField("TRK_NUM").setString( (String) h.get("TRK_NUM"));
        cror.post();

        // The chosen warehouse is written back into the caller's header buffer, which must
        // therefore hold at least one record.
        rs0.getRecord(0).getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        rs0.post();

        // Detail and UID rows with nonzero QTY are copied whole into the new order's sets, so the
        // caller's records must carry a QTY field.
        for (int i = 0; i < rs1.recordCount(); i++) {
          if (rs1.getRecord(i).getField("QTY").getNumber().compareTo(BigDecimal.
              ZERO) != 0) {
            cror = rs1.getRecord(i);

            Record cror1 = crodrs.append();
            cror1.copyFrom(cror, null);
            cror1.post();
          }
        }

        for (int i = 0; i < rs2.recordCount(); i++) {
          if (rs2.getRecord(i).getField("QTY").getNumber().compareTo(BigDecimal.
              ZERO) != 0) {
            cror = rs2.getRecord(i);

            Record cror1 = crours.append();
            cror1.copyFrom(cror, null);
            cror1.post();
          }
        }

        // Four delta sets are passed to add, but only the first three are filled; the fourth stays
        // empty.
        DeltaRecordSet[] drs = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
            new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(crohrs, drs[0]);
        RecordSetHelper.saveToDeltaRecordSet(crodrs, drs[1]);
        RecordSetHelper.saveToDeltaRecordSet(crours, drs[2]);

        VariantHolder outputBuffer = new VariantHolder();
        // Short-circuit order: confirm runs only if add succeeded, and check only if both did. add
        // leaves the new CRO number in outputBuffer, which confirm and check receive.
        if (! (cro.add(null, drs, outputBuffer, null, resultMessage) &&
               cro.confirm(outputBuffer.value, null, resultMessage)) ||
            !cro.check(outputBuffer.value, null, resultMessage)) {
          throw new Exception(resultMessage.value);
        }

        croNum = (String) outputBuffer.value;

        SysParameterHome sp = WaiterFactory.getWaiter(
            SysParameterHome.class);

        // Undertaking happens only when the system parameter equals "M"; a null or any other value
        // skips it.
        String undertakeControl = sp.getValue(
            "CUSTOMER_RETURN_ORDER_UNDERTAKE_CONTROL");
        if (undertakeControl != null && undertakeControl.equals("M")) {
          if (!cro.undertake(croNum, null, resultMessage)) {
            throw new Exception(resultMessage.value);
          }
        }
      } finally {
        // The passkey is revoked here, before accept runs, so accept performs its own permission
        // check and grant.
        if (!passkey) {
          sysUserPa.revokePasskey();
        }
      }

      // The new order is accepted through the waiter factory with a CRO reference built from
      // Global.GLOBAL_ID. The caller's buffers are passed, so accept gives back the same nonzero
      // lines that were just copied. AUTO_RCV is forwarded unparsed.
      ScatteredOrderAcceptHome soa = WaiterFactory.getWaiter(ScatteredOrderAcceptHome.class);
      HashMap options1 = new HashMap();
      options1.put("AUTO_RCV", (String) h.get("AUTO_RCV"));
      if (!soa.accept(new Object[] {
                      "CRO", Global.GLOBAL_ID, croNum},
                      options1, (RecordSet[]) buffers, resultMessage)) {
        throw new Exception(resultMessage.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, resultMessage);
      return false;
    }
  }

  /**
   * Base header select without a filter; get appends the CRO_NUM condition. The inner join with
   * CUO makes a CRO lacking its customer order read as missing. RCV_WAREH_NUM comes from the
   * unit-owner row matching both the warehouse and its owner.
   */
  private static final String headerQuery
      = "SELECT A.CRO_NUM, A.DOC_DATE, A.CUO_NUM, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME"
      + ", A.RCV_FSCL_UNIT_ID,F.UNIT_CODE AS RCV_FSCL_UNIT_CODE, F.UNIT_NAME AS RCV_FSCL_UNIT_NAME"
      + ", E.RCC_ID, A.CDO_NUM, A.REQD_DATE, A.RTN_WAY, A.FWDR_ID, G.UNIT_CODE AS FWDR_CODE, G.UNIT_NAME AS FWDR_NAME, A.TRK_NUM"
      + ", A.TTL_QTY, A.TTL_VAL, A.TTL_RCV_QTY, A.TTL_RCV_VAL, A.PNT_DDT, A.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME"
      + ", A.CHKR_ID, L.PRSNL_CODE AS CHKR_CODE, L.FULL_NAME AS CHKR_NAME"
      + ", A.EXTR_ID, N.PRSNL_CODE AS EXTR_CODE, N.FULL_NAME AS EXTR_NAME, A.OP_TIME, A.CHK_TIME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
      + " FROM ((((((((("
      + "CRO A INNER JOIN CUO E ON (A.CUO_NUM = E.CUO_NUM)) "
      + "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_FSCL_UNIT_ID = F.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT G ON (A.FWDR_ID = G.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) "
      ;

  /**
   * Stored line QTY and VAL appear as EXPD_QTY and EXPD_VAL beside RCV_QTY and RCV_VAL. The inner
   * joins drop any line whose product or product class row is missing.
   */
  private static final String detailQuery
      = "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID"
      + ", C.SPEC_ID, B.DISC_RATE, B.FNL_PRICE, B.LINE_NUM, B.REMARKS"
      + ", B.ROW_NUM, B.RPL_MARK, B.UNIT_PRICE, B.QTY AS EXPD_QTY, B.VAL AS EXPD_VAL"
      + ", B.RCV_QTY, B.RCV_VAL"
      + " FROM (((CRO A"
      + " INNER JOIN CRO_DTL B ON (A.CRO_NUM = B.CRO_NUM))"
      + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
      + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

  /**
   * Selects each UID row's product UID, product and quantity; get appends the CRO_NUM filter.
   */
  private static final String uidQuery
      = "SELECT B.PROD_UID, B.PROD_ID, B.QTY FROM (CRO A INNER JOIN CRO_UID B ON (A.CRO_NUM = B.CRO_NUM))";
}
