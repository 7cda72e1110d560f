package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {
  private static final ResourceBundle messages = ResourceBundle.
      getBundle(CustomerDeliveryOrderWaiter.class.getPackage().getName() +
                ".Res");
  private static final String CDO_UID_QUERY =
      "SELECT A.PROD_UID, A.PROD_ID, A.QTY " +
      "FROM CDO_UID A";

  private void sendPickUpNotice(String CDONum) throws Exception {
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    stmt.prepare("SELECT A.CUO_NUM, A.DELIV_UNIT_ID, A.CUST_MBL_NUM, " +
                 "A.TTL_QTY, A.TTL_DELIV_QTY, " +
                 "C.CUST_ID, $IIF$(C.CUST_OWNER_ID IS NULL, R.OWNER_ID, C.CUST_OWNER_ID) AS CUST_OWNER_ID, Y.PRSNL_NUM AS CUST_NUM, A.CUST_NAME, " +
                 "C.EX_CUO_NUM, FS.ADDRESS, FS.TEL_NUM, A.FCH_UNIT_ID, A.FCH_SHOP_ID, " +
                 "FC.UNIT_NUM AS FCH_SHOP_NUM, FS.UNIT_NAME AS FCH_SHOP_NAME, D.REG_UNIT_ID, A2.FCH_CODE, A.PROGRESS " +
                 "FROM (((((((CDO A " +
                 "INNER JOIN CUO C ON (A.CUO_NUM = C.CUO_NUM)) " +
                 "INNER JOIN RCC R ON (C.RCC_ID = R.RCC_ID)) " +
                 "LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) " +
                 "LEFT OUTER JOIN SYS_UNIT FS ON (A.FCH_SHOP_ID = FS.UNIT_ID))" +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
                 "LEFT OUTER JOIN CUST D ON (C.CUST_ID = D.CUST_ID AND C.CUST_OWNER_ID = D.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER Y ON (D.CUST_ID = Y.PRSNL_ID AND D.OWNER_ID = Y.OWNER_ID))" +
                 "WHERE A.CDO_NUM = :CDO_NUM");
    stmt.setString("CDO_NUM", CDONum);
    ResultSet rs = stmt.executeQuery();
    // The row is assumed to exist, because the only caller has just updated this CDO_NUM; if it
    // were missing, the getters would fail.
    rs.next();
    BigDecimal custId = rs.getBigDecimal("CUST_ID");
    BigDecimal custOwnerId = rs.getBigDecimal("CUST_OWNER_ID");
    BigDecimal delivUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
    BigDecimal regUnitId = rs.getBigDecimal("REG_UNIT_ID");
    BigDecimal ttlQty = rs.getBigDecimal("TTL_QTY");
    BigDecimal ttlDelivQty = rs.getBigDecimal("TTL_DELIV_QTY");
    String exCUONum = rs.getString("EX_CUO_NUM");
    String CUONum = rs.getString("CUO_NUM");
    String custMblNum = rs.getString("CUST_MBL_NUM");
    String fchCode = rs.getString("FCH_CODE");
    String custNum = rs.getString("CUST_NUM");
    String custName = rs.getString("CUST_NAME");
    String fchShopNum = rs.getString("FCH_SHOP_NUM");
    String fchShopName = rs.getString("FCH_SHOP_NAME");
    String fchShopAddr = rs.getString("ADDRESS");
    String fchShopTelNum = rs.getString("TEL_NUM");
    String progress = rs.getString("PROGRESS");

    rs.close();

    // 取得系统默认触发SMS的环节
    SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
    HashMap entity = new HashMap();
    entity.put("OWNER_ID", custOwnerId);
    // A trailing ';' is added so every key in the list, including the last one, ends in ';'. The
    // indexOf test below can then match whole keys only, so a longer key that only begins with
    // PICK_UP_NOTICE does not count.
    String defaultSMSTriggerPoints = sysParameterHome.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", entity).toUpperCase() + ';';

    // 取得系统提货通知SMS的发送方式
    String pickUpNoticeKey = "PICK_UP_NOTICE";
    if (defaultSMSTriggerPoints.indexOf(pickUpNoticeKey + ';') >= 0) {
      String defaultSMSWays = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS", entity)).get(new String[] { pickUpNoticeKey }, null);
      if (defaultSMSWays == null || defaultSMSWays.length() == 0) {
        defaultSMSWays = "SMS";
      }

      // A way value such as "SMS+EMAIL" lists several channels. "SMS" means the mobile number on
      // the order; any other name is looked up as an EA_TYPE among the customer's addresses.
      String[] SMSWays = defaultSMSWays.split("\\+");

      // 取得接收人号码
      String mobileNum = null;
      StringBuffer SMSTo = new StringBuffer();
      RecordSet custEa = null;
      int index = -1;
      for (String SMSWay : SMSWays) {
        if (SMSWay.equals("SMS")) {
          if (custMblNum != null && custMblNum.length() > 0) {
            SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(custMblNum);
          }
        }
        else {
          // Customer addresses are read only for a real customer; a null id or the global id has
          // no CUST_EA rows to look up.
          if (custId != null && custId.compareTo(com.jalratro.crosslink.types.Global.GLOBAL_ID) != 0) {
            // CUST_EA is loaded once and reused for every non-SMS way in the list.
            if (custEa == null) {
              custEa = new RecordSet();
              stmt.prepare("SELECT EA_TYPE, EA_ID FROM CUST_EA WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
              stmt.setBigDecimal("CUST_ID", custId);
              stmt.setBigDecimal("OWNER_ID", custOwnerId);
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), custEa);
            }

            index = custEa.locate(0, "EA_TYPE", SMSWay, 0);
            if (index >= 0) {
              String EAID = custEa.getRecord(index).getField("EA_ID").getString();
              SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(SMSWay + ":" + EAID);
            }
          }
        }
      }
      if (SMSTo.length() == 0) {
        // When no recipient was found for an anonymous or global customer, the order's mobile
        // number is used anyway. It can be null here, and then the text "null" is appended.
        if (custId == null || custId.compareTo(com.jalratro.crosslink.types.Global.GLOBAL_ID) == 0) {
          SMSTo.append((SMSTo.length() > 0) ? ";" : "").append(custMblNum);
        }
      }

      if (SMSTo != null && SMSTo.toString().length() > 0) {
        // 取得默认的SMS发件人
        String defaultSender = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_SENDER", entity)).get(new String[] { pickUpNoticeKey }, null);
        // Any sender setting other than REG_UNIT_SA or BIZ_UNIT_SA, including none at all, falls
        // back to OWNER_SA.
        if (defaultSender == null ||
            !(defaultSender.equalsIgnoreCase("REG_UNIT_SA") || defaultSender.equalsIgnoreCase("BIZ_UNIT_SA"))) {
          defaultSender = "OWNER_SA";
        }
        // 取得销售货主
        if (regUnitId == null) {
          // With no registered unit on the customer, the sales owner stands in, so REG_UNIT_SA
          // then sends from the owner.
          regUnitId = custOwnerId;
        }
        // 取得发件人ID
        BigDecimal SMSUnitId = defaultSender.equalsIgnoreCase("BIZ_UNIT_SA") ? delivUnitId :
            defaultSender.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId : custOwnerId;

        // 发送SMS
        SmsQueueHome smsQueueHome = (SmsQueueHome)WaiterFactory.getWaiter(SmsQueueHome.class);
        HashMap smsEntity = new HashMap();
        VariantHolder SMSId = new VariantHolder();
        //=================== SMS模板契入 ===================
        // 取得SMS模板内容
        HashMap values = new HashMap();

        values.put("CUO_NUM", CUONum);
        values.put("EX_CUO_NUM", exCUONum);
        values.put("CDO_NUM", CDONum);
        values.put("FCH_CODE", fchCode);
        values.put("ORD_QTY", ttlQty);
        // In progress TA the delivered quantity is reported; otherwise the ordered total is used.
        // progress must not be null, or this throws.
        values.put("DELIV_QTY", progress.equals("TA") ? ttlDelivQty : ttlQty);
        values.put("CUST_NUM", custNum);
        values.put("CUST_NAME", custName);
        values.put("FCH_SHOP_NUM", fchShopNum);
        values.put("FCH_SHOP_NAME", fchShopName);
        values.put("FCH_SHOP_ADDR", fchShopAddr);
        values.put("FCH_SHOP_TEL_NUM", fchShopTelNum);

        // 取得SMS模板
        SysCodeHome sysCodeHome = (SysCodeHome)WaiterFactory.getWaiter(SysCodeHome.class);
        String SMSText = sysCodeHome.getCodeDescription("CUST_SMS_TEMPLET", pickUpNoticeKey);

        // 分析SMS模板, 生成SMS消息
        SymbolParser sp = new SymbolParser(SMSText, '{', '}');
        String content = "";
        int pos = 0;
        Object value;
        while (sp.find()) { // 有模板参数需要处理
            // 处理模板文本
            content += SMSText.substring(pos, sp.getBeginIndex());
            // 处理模板参数
            value = values.get(sp.getNet());
            // Placeholders with no value are dropped from the text, not kept as "{NAME}".
            if (value != null) // 参数已输入,则替换参数占位符
                content += value;
            pos = sp.getEndIndex();
        }
        // 处理模板文本
        content += SMSText.substring(pos);
        //======================================================
        smsEntity.put("UNIT_ID", SMSUnitId);
        smsEntity.put("SNDR_ID", null);
        smsEntity.put("TO_NUM", SMSTo.toString());
        smsEntity.put("CONTENT", content);
        smsQueueHome.post(smsEntity, SMSId, new VariantHolder());
      }
    }
    stmt.close();
  }

  public boolean arrive(Object CDONum, VariantHolder<Object> result,
                        VariantHolder<String> errorMessage) throws RemoteException {
    try {
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The update can only succeed for a self-pickup order (DELIV_WAY S) in progress DD that is
      // shipped to a shop other than its warehouse and is neither rejected nor cancelled. When no
      // row matches, the IllogicException below is raised instead of a silent no-op.
      stmt.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS " +
                   "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
                   "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
      stmt.setString("CDO_NUM", (String)CDONum);
      stmt.setString("NEW_PROGRESS", "TA");
      stmt.setString("DELIV_WAY", "S");
      stmt.setString("PROGRESS", "DD");
      stmt.setString("FCH_CNCLD", "F");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_ARRIVE"),
                                            DataModel.getDefault().getCaption("CDO"), CDONum));
      }

      // 提货/自提模式下发送提货通知SMS
      String mobileNum = null;
      stmt.prepare("SELECT CUST_MBL_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
      stmt.setString("CDO_NUM", (String)CDONum);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        mobileNum = rs.getString("CUST_MBL_NUM");
      }
      rs.close();
      // A pickup notice is attempted only when the order carries a mobile number, even though
      // sendPickUpNotice can also reach other channels.
      if (mobileNum != null && mobileNum.length() > 0) {
        sendPickUpNotice((String)CDONum);
      }

      stmt.close();

      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".arrive",
                       CDONum);

      // When result is null the caller wants no refreshed copy, and true is returned without
      // reloading the order.
      return result == null ? true :
          ( (CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).
          get(CDONum, result, errorMessage);
    }
    catch (Exception e) {
      // Every failure, including notice sending, is turned into errorMessage and marks the
      // transaction for rollback, so the progress update is undone too.
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean reverseArrive(Object CDONum, VariantHolder<Object> result,
                               VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Reversal only checks progress TA and not cancelled; it does not recheck the delivery way
      // or shop conditions.
      stmt.prepare("UPDATE CDO SET PROGRESS = :NEW_PROGRESS " +
                   "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      stmt.setString("CDO_NUM", (String)CDONum);
      stmt.setString("NEW_PROGRESS", "DD");
      stmt.setString("PROGRESS", "TA");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REVERSE_ARRIVE"),
                                            DataModel.getDefault().getCaption("CDO"), CDONum));
      }

      stmt.close();

      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() +
                       ".reverseArrive", CDONum);

      return result == null ? true :
          ( (CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).
          get(CDONum, result, errorMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean reject(Object CDONum, VariantHolder<Object> result,
                        VariantHolder<String> errorMessage) throws RemoteException {
    boolean rolePlayed = false;
    SysUserPaHome sysUserPaHome = null;

    try {
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Reject sets FCH_CNCLD to T under the same conditions that arrive requires, so once an
      // order is rejected, arrive no longer matches it.
      stmt.prepare("UPDATE CDO SET FCH_CNCLD = :NEW_FCH_CNCLD " +
                   "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
                   "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
      stmt.setString("CDO_NUM", (String)CDONum);
      stmt.setString("NEW_FCH_CNCLD", "T");
      stmt.setString("DELIV_WAY", "S");
      stmt.setString("PROGRESS", "DD");
      stmt.setString("FCH_CNCLD", "F");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REJECT"),
                                            DataModel.getDefault().getCaption("CDO"), CDONum));
      }

      // 为送货客户退货单做准备
      String CUONum = null;
      String SCRType = null;
      BigDecimal DELIV_UNIT_ID =  null;
      BigDecimal DELIV_WAREH_ID =  null;
      stmt.prepare("SELECT A.CUO_NUM, B.RTN_WAY, A.DELIV_UNIT_ID, A.DELIV_WAREH_ID " +
                   "FROM ((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
                   "WHERE A.CDO_NUM = :CDO_NUM");
      stmt.setString("CDO_NUM", (String)CDONum);
      ResultSet rs = stmt.executeQuery();
      // The row is assumed to exist because the update above just matched this CDO_NUM.
      rs.next();
      CUONum = rs.getString("CUO_NUM");
      SCRType = rs.getString("RTN_WAY");
      DELIV_UNIT_ID = rs.getBigDecimal("DELIV_UNIT_ID");
      DELIV_WAREH_ID = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // The passkey is granted only for this call; rolePlayed records whether the caller already
      // held it, so the finally block revokes it only when this method granted it.
      rolePlayed = sysUserPaHome.hasPasskey();
      sysUserPaHome.grantPasskey();

      // 生成相应的送货客户退货单
      VariantHolder CROTypInfo = new VariantHolder();

      CROTypInfo.value = new TransientRecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      CustomerReturnOrderHome croHome = (CustomerReturnOrderHome)WaiterFactory.
          getWaiter(CustomerReturnOrderHome.class);
      // The three record sets must be filled with the return order's structure before any field is
      // set on them.
      if (!croHome.getStructure(CROTypInfo, errorMessage)) {
        throw new Exception( (String)errorMessage.value);
      }
      RecordSet CROMaster = ( (RecordSet[])CROTypInfo.value)[0];
      RecordSet CRODetail = ( (RecordSet[])CROTypInfo.value)[1];
      RecordSet CROExtra = ( (RecordSet[])CROTypInfo.value)[2];
      Record mainRecord = CROMaster.append();
      mainRecord.getField("CUO_NUM").setString(CUONum);
      mainRecord.getField("RCV_UNIT_ID").setNumber(DELIV_UNIT_ID);
      mainRecord.getField("RCV_WAREH_ID").setNumber(DELIV_WAREH_ID);
      mainRecord.getField("REG_UNIT_ID").setNumber(DELIV_UNIT_ID);
      mainRecord.getField("REG_WAREH_ID").setNumber(DELIV_WAREH_ID);
      mainRecord.getField("CDO_NUM").setString( (String)CDONum);
      mainRecord.getField("RTN_WAY").setString(SCRType);
      mainRecord.post();

      RecordSet CDODetail = new RecordSet();
      stmt.prepare("SELECT PROD_ID, LINE_NUM, ROW_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, DELIV_QTY AS QTY, DELIV_VAL AS VAL " +
                   "FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND DELIV_QTY > 0");
      stmt.setString("CDO_NUM", (String)CDONum);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), CDODetail);
      // CDODetailIndex is never reset to -1 inside the loop, so once a line has been matched, a
      // later product with no match in CRODetail still carries the old index and is summed into
      // that earlier line instead of getting its own line.
      int CDODetailIndex = -1;
      // 最近一次追加的记录, 每轮都会提交
      Record detailRecord = mainRecord;
      for (int i = 0; i < CDODetail.recordCount(); i ++) {
        // The locate is skipped while CRODetail is empty, so the first delivered line always takes
        // the append branch.
        if (CRODetail.recordCount() > 0) {
          CDODetailIndex = CRODetail.locate(0, "PROD_ID", CDODetail.getRecord(i).getField("PROD_ID").getNumber(), 0);
        }

        // 实作明细累加生成退货单明细
        if (CDODetailIndex >= 0) {
          // Lines of the same product are merged into one return line by adding QTY and VAL, for
          // example delivered quantities 2 and 3 of one product give a single line with QTY 5.
          CRODetail.getRecord(CDODetailIndex).getField("QTY").setNumber(CRODetail.getRecord(CDODetailIndex).getField("QTY").getNumber().add(CDODetail.getRecord(i).getField("QTY").getNumber()));
          CRODetail.getRecord(CDODetailIndex).getField("VAL").setNumber(CRODetail.getRecord(CDODetailIndex).getField("VAL").getNumber().add(CDODetail.getRecord(i).getField("VAL").getNumber()));
        }
        else {
          // A new return line copies its fields from the delivery line by name; QTY and VAL come
          // from the DELIV_QTY and DELIV_VAL aliases in the query above.
          detailRecord = CRODetail.append();
          detailRecord.copyFrom(CDODetail.getRecord(i), null);
          detailRecord.getField("RPL_MARK").setString("F");
        }
        detailRecord.post();
      }

      // The draft holds four slots, but only the first three are filled; the fourth is passed
      // empty.
      DeltaRecordSet[] CROTypDraft = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(CROMaster, CROTypDraft[0]);
      RecordSetHelper.saveToDeltaRecordSet(CRODetail, CROTypDraft[1]);
      RecordSetHelper.saveToDeltaRecordSet(CROExtra, CROTypDraft[2]);

      VariantHolder CROId = new VariantHolder();
      if (!croHome.add(null, CROTypDraft, new VariantHolder(), CROId, errorMessage)) {
        throw new Exception( (String) errorMessage.value);
      }

      stmt.close();

      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reject",
                       CDONum);

      return result == null ? true :
          ( (CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).
          get(CDONum, result, errorMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
    finally {
      // The passkey is revoked on both success and failure, but never when the caller held it
      // before the call, because that would strip a right the caller still needs.
      if (!rolePlayed && sysUserPaHome != null) {
        sysUserPaHome.revokePasskey();
      }
    }
  }

  public boolean reverseReject(Object CDONum, VariantHolder<Object> result, VariantHolder<String> errorMessage) throws RemoteException {
    boolean rolePlayed = false;
    SysUserPaHome sysUserPaHome = null;

    try {
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("UPDATE CDO SET FCH_CNCLD = :NEW_FCH_CNCLD " +
                   "WHERE CDO_NUM = :CDO_NUM AND DELIV_WAY  = :DELIV_WAY AND PROGRESS = :PROGRESS AND " +
                   "DELIV_WAREH_ID <> FCH_SHOP_ID AND FCH_CNCLD = :FCH_CNCLD AND CANCELLED = :CANCELLED");
      stmt.setString("CDO_NUM", (String)CDONum);
      stmt.setString("NEW_FCH_CNCLD", "F");
      stmt.setString("DELIV_WAY", "S");
      stmt.setString("PROGRESS", "DD");
      stmt.setString("FCH_CNCLD", "T");
      stmt.setString("CANCELLED", "F");
      if (stmt.executeUpdate() == 0) {
        // This reuses the reject message text, so a failed reversal reports the same wording as a
        // failed reject.
        throw new IllogicException(MessageFormat.format(messages.getString("MSG_DOC_CAN_NOT_REJECT"),
                                            DataModel.getDefault().getCaption("CDO"), CDONum));
      }

      // 为拒绝送货客户退货单做准备
      RecordSet CRONums = new RecordSet();
      // Only return orders that are not cancelled are picked up, so running this again does not
      // try to abolish an order twice.
      stmt.prepare("SELECT A.CRO_NUM FROM (CDO A INNER JOIN CRO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE A.CDO_NUM = :CDO_NUM AND B.CANCELLED = :CANCELLED");
      stmt.setString("CDO_NUM", (String)CDONum);
      stmt.setString("CANCELLED", "F");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), CRONums);
      if (CRONums.recordCount() > 0) {
        sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        // The passkey is taken only when there are return orders to abolish; with none,
        // sysUserPaHome stays null and the finally block does nothing.
        rolePlayed = sysUserPaHome.hasPasskey();
        sysUserPaHome.grantPasskey();

        // 取消相应的送货客户退货单
        CustomerReturnOrderHome croHome = (CustomerReturnOrderHome)WaiterFactory.getWaiter(CustomerReturnOrderHome.class);
        for (int i = 0; i < CRONums.recordCount(); i ++) {
          // Any failed abolish aborts the loop, and the catch block marks the whole transaction
          // for rollback, so no return order is left half cancelled.
          if (!croHome.abolish(CRONums.getRecord(i).getField("CRO_NUM").getString(), null, errorMessage)) {
            throw new Exception( (String) errorMessage.value);
          }
        }
      }

      stmt.close();

      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".reverseReject", CDONum);

      return result == null ? true :
          ( (CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).get(CDONum, result, errorMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
    finally {
      if (!rolePlayed && sysUserPaHome != null) {
        sysUserPaHome.revokePasskey();
      }
    }
  }
}
