package com.jalratro.crosslink.material.customersupply.waiter;
import com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome;
import com.jalratro.crosslink.material.selfsupply.waiter.MaterialRequisitionWaiter;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 客供料到货通知 业务处理构件服务端代理 <br>
 * Adds and modifies customer material arrival notes, validating privileges,
 * numbering documents and saving their records.
 */
public class MaterialArrivalNoteWaiter implements MaterialArrivalNoteHome {
  private final static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(MaterialRequisitionWaiter.class.getPackage().getName() + ".Res");

  /**
   * 存储到货通知单据 <br>
   * @see com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome#add(java.lang.Object,
   *      java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder,
   *      com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean add(Object key, Object arg, VariantHolder<Object> retKey,
      VariantHolder<Object> retArgs, VariantHolder<String> message) throws RemoteException {
    boolean success = true;
    try {
      BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
      DeltaRecordSet mtu = ((DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mtuDtl = ((DeltaRecordSet[]) arg)[1];

      // add accepts exactly one header row in state 1, a new insert. Any other shape is rejected
      // before privileges, numbering or saving are touched.
      if (mtu.recordCount() != 1 || mtu.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // When the key carries no owner, the session's OWNER_ID is used. That owner fills UNIT_ID
      // and RCV_UNIT_ID on the MAV side.
      if (ownerId == null) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      }

      // 获取操作权限
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      // dataPrivilege is compared by calling equals on it, so a missing parameter value fails
      // here. That failure is caught below and reported as an unsuccessful add.
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception( (String) message.value);
        }
      } else if (dataPrivilege.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception( (String) message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
        // Under "WAREHOUSE AND VENDEE" both checks must pass. The || stops at the first refusal,
        // so message carries the reason for that refusal.
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception( (String) message.value);
        }
      } else {
        // The fallback rule, used for any other parameter value, is an either-or. The add fails
        // only when both the receiving warehouse and the delivering unit are refused, and message
        // then holds the text from the second check.
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_ADD", mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), message)) {
          throw new Exception( (String) message.value);
        }
      }

      // 给到货备货通知单据编号赋值
      String mtuNum = ""; //到货通知编号
      String mavNum; //到货备货通知编号

      boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
          "MATERIAL_DOCUMENT_UNIQUED_NUMBERED")); //是否对于该单据编码唯一(即对到货通知单和到货备货通知单统一编码)

      SysRefNumberHome sysRefNumberHome = (SysRefNumberHome)
          WaiterFactory.getWaiter(SysRefNumberHome.class);

      //获取到货通知编号
      mtuNum = (String) sysRefNumberHome.fetch("MTU_NUM", Global.GLOBAL_ID,1);


      // Without a caller key, the MAV number either reuses the MTU number (unique numbering) or
      // comes from the owner's own MAV sequence. With a key, the given number is used, and in
      // unique mode it becomes the MTU number too.
      if (key == null || ( ( (Object[]) key)[1] == null)) { //单据编号为空，需要重新产生
        if (isUniqueNumbered) { // 对该单据编码唯一
          mavNum = mtuNum;
        }
        else {
          mavNum = (String) sysRefNumberHome.fetch("MAV_NUM", ownerId, 1);
        }
      } else {
        mavNum = (String) ((Object[]) key)[1];
        if (isUniqueNumbered) { // 对该单据编码唯一
          mtuNum = mavNum;
        }
      }

      // The returned key is (owner, MAV number), the same shape that modify receives as key.
      retKey.value = new Object[]{ownerId, mavNum};

      SysInformationHome sysInformationHome = (SysInformationHome)
          WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();

      //为字段赋值
      if(mtu.getNewRecord(0).getField("DOC_DATE").isNull()){
          //如果没有业务日期，则设置为业务日期为当前服务端日期
          mtu.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mtu.getNewRecord(0).getField("MTU_NUM").setString(mtuNum);
      mtu.getNewRecord(0).getField("MRQ_GEN").setString("F");
      boolean deliverUnitInvalid = false;
      // The invalid flag comes from the domain lookup's return value. A null delivering unit
      // leaves the flag false.
      if (!mtu.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = ((SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class)).get(
            mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mtu.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));
      // Totals start at zero and are replaced by the detail sums only when detail rows are sent. A
      // note with no details keeps both totals at 0.
      mtu.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      mtu.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      mtu.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mtu.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mtu.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mtu.getNewRecord(0).getField("OP_TIME").setTimestamp(time);
      mtu.getNewRecord(0).getField("EFFECTIVE").setString("F");
      mtu.getNewRecord(0).getField("PROGRESS").setString("PG");
      mtu.getNewRecord(0).getField("SUSPENDED").setString("F");
      mtu.getNewRecord(0).getField("CANCELLED").setString("F");


      //处理到货通知数据部分
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MAV_NUM", mavNum);
      foreignKeyValues.put("RCV_UNIT_ID",ownerId);
      // These key values are applied to both the MTU and MAV saves. The note is therefore stored
      // as already received by the owner and as having its MAV generated.
      foreignKeyValues.put("RCV_UNIT_INVD","T");
      foreignKeyValues.put("MAV_GEN","T");

      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      resolveHelper.omitFields = new String[]{
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME"};
      resolveHelper.save(mtu);

      //处理到货备货通知数据部分
      resolveHelper.table = "MAV";
      // The same header record set is written a second time into MAV, keeping the MTU and MAV
      // headers in step. omitFields and the key values from the MTU save still apply.
      resolveHelper.save(mtu);

      if (mtuDtl.recordCount() > 0) {
        resolveHelper.table = "MTU_DTL";
        // The details are keyed only by MTU_NUM. Clearing the map keeps the owner and MAV keys
        // from being pushed into detail rows.
        foreignKeyValues.clear();
        foreignKeyValues.put("MTU_NUM", mtuNum);
        resolveHelper.omitFields = new String[]{"DELIV_QTY", "DELIV_VAL", "RCV_QTY","RCV_VAL"};
        resolveHelper.save(mtuDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

        // The QTY and VAL columns of the saved details are summed into the header's TTL_QTY and
        // TTL_VAL. For example, rows of 3 and 2 give TTL_QTY 5.
        Object[] values = resolveHelper.aggregate(aggregates, "MTU");
        if (mtu.recordCount() == 1) {
          mtu.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mtu.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      // Three slots are allocated but only the first two are filled. Callers read header changes
      // from index 0 and detail changes from index 1.
      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mtu, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mtuDtl, dss[1]);

      retArgs.value = dss;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      success = false;
      // On any failure the whole transaction is marked for rollback, so a partial save of MTU, MAV
      // or details does not persist. false is returned with the formatted message.
      TxUnit.setRollback();
    }
    return success;
  }

  /**
   * 修改到货通知单据
   * @see com.jalratro.crosslink.material.customersupply.homeintf.MaterialArrivalNoteHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean modify(Object key, Object arg, VariantHolder<Object> retKey, VariantHolder<Object> retArgs,
                        VariantHolder<String> message) throws RemoteException {
    boolean success = true;
    try {
      DeltaRecordSet mtu = ( (DeltaRecordSet[]) arg)[0];
      DeltaRecordSet mtuDtl = ( (DeltaRecordSet[]) arg)[1];

      // modify accepts exactly one header row in state 2, a modified row. The old record is read
      // later for MTU_NUM, MRQ_GEN and MAV_TYPE.
      if (mtu.recordCount() != 1 || mtu.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      // 检查权限
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

      // 由仓库和总客户控制
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String dataPrivilege = sysParameterHome.getValue("CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");
      BigDecimal rcvUnitId = mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber();
      if (dataPrivilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)) {
          throw new Exception( (String) message.value);
        }
      } else if (dataPrivilege.equals("VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception( (String) message.value);
        }
      } else if (dataPrivilege.equals("WAREHOUSE AND VENDEE")) {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            ||
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception( (String) message.value);
        }
      } else {
        if (!sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", mtu.getNewRecord(0).getField("RCV_WAREH_ID").getNumber(), message)
            &&
            !sysUserPaHome.validate(null, "MATERIAL_ARRIVAL_NOTE_MODIFY", rcvUnitId, message)) {
          throw new Exception( (String) message.value);
        }
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      String mavNo1 = (String) ((Object[]) key)[1];
      String mtuNo1 = null;

      // An empty retKey means the key is unchanged. Otherwise, when the owner or the number
      // differs, the MAV key is renamed first.
      if (retKey.value == null) {
        retKey.value = key;
      } else {
        BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
        String mtuNo = (String) ((Object[]) retKey.value)[1];
        if (!(ownerId.compareTo((BigDecimal) ((Object[]) key)[0]) == 0 &&
              mavNo1.equals(mtuNo))) {
          resolveHelper.table = "MAV";
          resolveHelper.changeKey(key, retKey.value);

          boolean isUniqueNumbered = BoolStr.getBoolean(sysParameterHome.getValue(
              "MATERIAL_DOCUMENT_UNIQUED_NUMBERED"));
          // In unique-numbering mode the MTU number follows the renamed MAV number, along with its
          // MRQ and MTU_DTL children. An MRQ already generated from this note is also rekeyed,
          // under the delivering unit.
          if (isUniqueNumbered) {
            resolveHelper.table = "MTU";
            resolveHelper.childTables = new String[] {"MRQ","MTU_DTL"};
            resolveHelper.changeKey(mavNo1, mtuNo);
            mtuNo1 = mtuNo;

            // 如果单据已经自动生成需求备货通知单，则需要修改MRQ中的编码和MRQ中的对应关系
            if (BoolStr.getBoolean(mtu.getOldRecord(0).getField("MRQ_GEN").getString())) {
              resolveHelper.table = "MRQ";
              resolveHelper.changeKey(new Object[]{rcvUnitId, mavNo1},
                                      new Object[]{rcvUnitId, mtuNo});
            }
          }

        }
      }

      BigDecimal ownerId = (BigDecimal) ((Object[]) retKey.value)[0];
      String mavNo = (String) ((Object[]) retKey.value)[1];

      String mtuNo = null;

      // Without a rename, the existing MTU number is kept, so the client cannot change MTU_NUM
      // directly.
      if (mtuNo1 == null) {
        mtuNo = mtu.getOldRecord(0).getField("MTU_NUM").getString();
      }
      else {
        mtuNo = mtuNo1;
      }

      mtu.getNewRecord(0).getField("MTU_NUM").setString(mtuNo);

      //如果已经产生过需求单，需求单位不允许修改
      if(BoolStr.getBoolean(mtu.getOldRecord(0).getField("MRQ_GEN").getString()) ){
        mtu.getNewRecord(0).getField("DELIV_UNIT_ID").copyFrom(
            mtu.getOldRecord(0).getField("DELIV_UNIT_ID")); //需求单位
      }

      boolean deliverUnitInvalid = false;
      if (!mtu.getNewRecord(0).getField("DELIV_UNIT_ID").isNull()) {
        VariantHolder flag = new VariantHolder();
        flag.value = null;
        deliverUnitInvalid = ((SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class)).get(
            mtu.getNewRecord(0).getField("DELIV_UNIT_ID").getNumber(), flag, message);
      }
      mtu.getNewRecord(0).getField("DELIV_UNIT_INVD").setString(BoolStr.getString(deliverUnitInvalid));

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // The no-op UPDATE takes a row lock on the MAV header and matches only if it is not
      // suspended. A count other than 1 means the note is missing or suspended, and the modify
      // stops before any save.
      statement.prepare("UPDATE MAV SET SUSPENDED = SUSPENDED " +
                        "WHERE UNIT_ID = :UNIT_ID AND MAV_NUM = :MAV_NUM AND " +
                        "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("MAV_NUM", mavNo);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MAV"),
                                                 mavNo));
      }
      // The second no-op UPDATE locks the MTU header and allows the change only while PROGRESS is
      // still "PG" and the note is not cancelled. The error message names the MAV document even
      // when this MTU check fails.
      statement.prepare(
          "UPDATE MTU SET PROGRESS = PROGRESS " +
          "WHERE MTU_NUM = :MTU_NUM AND PROGRESS = :PROGRESS AND " +
          "CANCELLED = :CANCELLED");
      statement.setString("MTU_NUM", mtuNo);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("MAV"),
                                                 mavNo));
      }

      // 获取系统时间
      SysInformationHome sysInformationHome = (SysInformationHome)
          WaiterFactory.getWaiter(SysInformationHome.class);
      Date time = sysInformationHome.now();


      //为字段赋值
      if(mtu.getNewRecord(0).getField("DOC_DATE").isNull()){
          //如果没有业务日期，则设置为业务日期为当前服务端日期
          mtu.getNewRecord(0).getField("DOC_DATE").setDate(time);
      }

      mtu.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      mtu.getNewRecord(0).getField("OPR_CODE").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      mtu.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      mtu.getNewRecord(0).getField("OP_TIME").setTimestamp(time);

      //处理到货通知数据部分
      resolveHelper.table = "MTU";
      resolveHelper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("MTU_NUM", mtuNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;

      // Status, progress, generation flags and received or delivered totals are omitted so that a
      // modify never overwrites them.
      resolveHelper.omitFields = new String[] {
          "RCV_UNIT_ID", "RCV_UNIT_INVD", "MRQ_AUTO_GEN",
          "MRQ_GEN","MRQ_AUTO_CHK","MAV_GEN",
          "TTL_DELIV_QTY","TTL_DELIV_VAL","TTL_RCV_QTY",
          "TTL_RCV_VAL","CHKR_ID","CHK_TIME","PROGRESS",
          "EFFECTIVE","SUSPENDED","CANCELLED"}; //禁止修改字段
      resolveHelper.save(mtu);

      //处理到货备货数据部分
      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", ownerId);
      foreignKeyValues.put("MAV_NUM", mavNo);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "MAV";
      resolveHelper.save(mtu);

      if (mtuDtl.recordCount() > 0) {
        resolveHelper.table = "MTU_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("MTU_NUM", mtuNo);

        resolveHelper.omitFields = new String[]{"DELIV_QTY","DELIV_VAL","RCV_QTY","RCV_VAL"}; //禁止修改字段
        resolveHelper.save(mtuDtl);

        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[2];
        aggregates[0] = new ResolveHelper.Aggregate(0,
                                                    "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(0,
                                                    "VAL", "TTL_VAL");

        Object[] values = resolveHelper.aggregate(aggregates, "MTU");
        if (mtu.recordCount() == 1) {
          mtu.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal) values[0]);
          mtu.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal) values[1]);
        }
      }

      DeltaRecordSet[] dss = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(mtu, dss[0]);
      RecordSetHelper.saveToDeltaRecordSet(mtuDtl, dss[1]);

      retArgs.value = dss;

      //判断是单据类型是否已经修改，若修改，则对应的需求单类型也需要修改
      Object[] peerKey = (Object[]) getPeerKey(key);
      BigDecimal unitId = null;
      String mrqNum = null;
      if (peerKey != null) {
        unitId = (BigDecimal) peerKey[0];
        mrqNum = (String) peerKey[1];
      }
      if (unitId != null && mrqNum != null) {
        String oldMavType = mtu.getOldRecord(0).getField("MAV_TYPE").getString();
        if (!mtu.getNewRecord(0).getField("MAV_TYPE").getString().equals(oldMavType)) {
          String mtuType = mtu.getNewRecord(0).getField("MTU_TYPE").getString();
          // 获取新的需求单类型
          statement.prepare("SELECT MRQ_TYPE FROM MRQ_TYPE  WHERE MTU_TYPE = :MTU_TYPE ");
          statement.setString("MTU_TYPE", mtuType);
          ResultSet rs = statement.executeQuery();
          if (!rs.next()) {
            throw new Exception(MessageFormat.format(
                resourceBundle.getString("MSG_MRQ_TYPE_NOT_EXISTS"), new Object[] {
                mtuType}));
          }
          String mrqType = rs.getString("MRQ_TYPE");
          rs.close();

          // 更新对应需求订单类型
          statement.prepare("UPDATE MRQ SET MRQ_TYPE = :MRQ_TYPE WHERE UNIT_ID = :UNIT_ID AND MRQ_NUM = :MRQ_NUM");
          statement.setString("MRQ_TYPE", mrqType);
          statement.setBigDecimal("UNIT_ID", unitId);
          statement.setString("MRQ_NUM", mrqNum);
          statement.executeUpdate();
        }
      }

      statement.close();
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      success = false;
      TxUnit.setRollback();
    }
    return success;
  }

}
