package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleRequisitionHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.DataHelper;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * <p>Description: 外部接口单据任务执行服务</p>
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome
{
  /**
   * 接口逻辑用户
   */
  private String     USER_CODE="INTF_USER";

/**
   * 根据传入的单据资料生成物品领用单，确认并检查；若要求自动执行，则继续执行发货流程。参数定义如下：
   *
   * @param option HashMap<String, Object> 领用单据资料保存在参数里：<br>
      Key=MASTER。 资料类型RecordSet，主表资料；<br>
      Key=DTL。    资料类型RecordSet，从表资料；<br>
  *   @param backfill 回写参数,Hashmap 包含如下key:<br>
   *      DELIV_UNIT_ID:发货单位；<br>
   *      DELIV_WAREH_ID:发货仓库；<br>
   *      RCV_UNIT_ID:收货单位；<br>
   *      RCV_WAREH_ID:收货仓库；<br>
   *      TTL_QTY:总数量；<br>
   *      TTL_VAL:总金额；<br>
   *      REMARKS:备注；<br>
   *      REL_DOC_TYPE:关联单据类型；<br>
   *      REL_DOC_UNIT_ID:关联单据单位；<br>
   *      REL_DOC_NUM:关联单据号；<br>
   *      REL_SRC_DOC_TYPE:关联源单单据类型；<br>
   *      REL_SRC_DOC_UNIT_ID:关联源单单位；<br>
   *      REL_SRC_DOC_NUM:关联源单单据号；
   * @param errMsg 若执行失败，错误消息从错误参数返回
   * @return boolean
   */
  private boolean generateArq(HashMap<String, Object> option, VariantHolder<Object> backfill,
                        VariantHolder<String> errMsg) throws Exception {
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.
          class);
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
          "OWNER_ID");
      boolean hasPasskey = sysUserPa.hasPasskey();
      try {
              sysUserPa.grantPasskey();
          // 切换到管理员模式，以便执行单据
          WaiterFactory.getSession().getContext().registerTopic(
              "OWNER_ID", BigDecimal.ONE);
          WaiterFactory.getSession().getContext().registerTopic(
              "USER_CODE", this.USER_CODE);
          // 源单据
          RecordSet stbDs = (RecordSet)option.get("MASTER");
          RecordSet stbDtlDs = (RecordSet)option.get("DTL");


          ArticleRequisitionHome articleRequisitionHome = (ArticleRequisitionHome) WaiterFactory
                  .getWaiter(ArticleRequisitionHome.class);
     // 零售价格服务
          RetailPriceHome retailPriceHome=(RetailPriceHome) WaiterFactory
              .getWaiter(RetailPriceHome.class);
          VariantHolder<PriceValue> price=new VariantHolder<PriceValue>();
          VariantHolder<Object> data = new VariantHolder<Object>();
          data.value = new TransientRecordSet[] {
                       new TransientRecordSet(), new TransientRecordSet(),
                       new TransientRecordSet(),new TransientRecordSet() };
          if (!articleRequisitionHome.getStructure(data, errMsg)) {
              throw new Exception(errMsg.value);
          }
          // 主表
          RecordSet ds = ( (RecordSet[]) data.value)[0];
          // 从表
          RecordSet dtlDs = ( (RecordSet[]) data.value)[1];
          // 特性表
          RecordSet bxiDs = ( (RecordSet[]) data.value)[2];
          Record targetRecord = null;
          Record sourceRecord = null;

          BigDecimal ownerUnitId=null;
          BigDecimal matrUnitId=null;
          BigDecimal ownerWarehId=null;
          BigDecimal matrWarehId=null;
          // 自动执行标志
          boolean autoExec = false;
          // 外部系统单据号
          String extSysDocNum = "";


          // The master is built only when exactly one source master record is given. Otherwise ds
          // stays empty and the owner and warehouse ids stay null, and they are used unchanged
          // further on.
          if (stbDs != null && stbDs.recordCount() == 1) {
              sourceRecord = stbDs.getRecord(0);
              targetRecord = ds.append();
              ownerWarehId=sourceRecord.getField("DELIV_WAREH_ID").getNumber();
              matrWarehId=sourceRecord.getField("RCV_WAREH_ID").getNumber();
              ownerUnitId=sourceRecord.getField("DELIV_UNIT_ID").getNumber();
              matrUnitId=sourceRecord.getField("RCV_UNIT_ID").getNumber();

              // 通过 发货仓库获取货主单位
              ownerUnitId = DataHelper.getOwnerIdByWareh(ownerWarehId);
              extSysDocNum = sourceRecord.getField("EXT_ATTR_1").getString();
              // From here on the session acts as the unit that owns the delivering warehouse, not
              // as the caller's unit. The requisition key below uses the same unit.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);
              autoExec = BoolStr.getBoolean(sourceRecord.getField("AUTO_EXEC")
                                                     .getString());
              String busiType = sourceRecord.getField("BUSI_TYPE").getString();
              String deftBusiType = DataHelper.getDefaultBusiTypeByDocType("ARQ");
              // A blank or missing BUSI_TYPE falls back to the default business type for "ARQ".
              busiType = (busiType == null || busiType.trim().length() == 0)?
                         deftBusiType:busiType;

              targetRecord.getField("UNIT_ID").setNumber(ownerUnitId);
              targetRecord.getField("DOC_DATE").setDate(sourceRecord.getField("DOC_DATE")
                                                        .getDate());
              targetRecord.getField("ARQ_TYPE").setString(busiType);
              targetRecord.getField("DELIV_WAREH_ID").setNumber(ownerWarehId);
              targetRecord.getField("ARQ_RSN").setString("");
              targetRecord.getField("BXI_ENABLED").setString("F");
              targetRecord.getField("TTL_QTY").setNumber(sourceRecord.getField("TTL_QTY").getNumber());
             String gdnNum=sourceRecord.getField("GDN_NUM").getString();
              String remarks = sourceRecord.getField("REMARKS").getString();
              // Remarks become the GDN_NUM of the source, followed by "|" and the source remarks
              // only when those are non-blank. GDN_NUM "G1" and remarks "x" give "G1|x".
              targetRecord.getField("REMARKS").setString(gdnNum
                      + ((remarks==null||remarks.trim().length()<=0) ? "" : ('|' + remarks)));
              targetRecord.post();
          }
          // 从表
          if (stbDtlDs != null && stbDtlDs.recordCount() > 0) {
              BigDecimal lineNum = new BigDecimal(0);
              for (int i = 0; i < stbDtlDs.recordCount(); i++) {
                  // 源单据从表记录
                  sourceRecord = stbDtlDs.getRecord(i);
                  // 领用单从表，信息取自源单据
                  targetRecord = dtlDs.append();
                  // 产品
                  targetRecord.getField("PROD_ID").setNumber(sourceRecord.getField("PROD_ID").getNumber());

                  // Line numbers restart at 1 for each call and follow the order of the source
                  // detail records.
                  lineNum = lineNum.add(BigDecimal.ONE);
                  targetRecord.getField("LINE_NUM").setNumber(lineNum);
                  BigDecimal qty = sourceRecord.getField("QTY").getNumber();
                  // Negative source quantities are turned positive; a source quantity of -3
                  // becomes 3. Because the value is written back to the source detail below, the
                  // caller's DTL record set also ends up holding the positive value.
                  qty = (qty.compareTo(BigDecimal.ZERO) < 0) ? (qty.negate()) : qty;
                  targetRecord.getField("QTY").setNumber(qty);
                   // 获取产品的 售价
                  if(!retailPriceHome.get(null, Global.GLOBAL_ID, "PB",
                                 getProdClsId(sourceRecord.getField("PROD_CODE").getString())
                                              ,price, errMsg)){
                      throw new Exception(errMsg.value);
                  }
                  // 写入 折前价 折后价 折扣 金额等信息
                  targetRecord.getField("UNIT_PRICE").setNumber(price.value.unitPrice);
                  // The discount rate is fixed at 1 here, while the unit price and final price are
                  // copied from the price lookup as they come.
                  targetRecord.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  targetRecord.getField("FNL_PRICE").setNumber(price.value.finalPrice);
                  // Line value is the final price times the positive quantity, rounded half-up to
                  // 2 places. With a final price of 19.995 and a quantity of 3, that is 59.985,
                  // which becomes 59.99.
                  targetRecord.getField("VAL")
                      .setNumber(price.value.finalPrice.multiply(qty)
                                        .setScale(2, RoundingMode.HALF_UP));
                  targetRecord.getField("REMARKS").setString(sourceRecord.getField("REMARKS").getString());
                  targetRecord.post();

                  sourceRecord.getField("QTY").setNumber(qty);
                  sourceRecord.post();
              }
          }

          // 领用单回写
          VariantHolder<Object> arqBackfill = new VariantHolder<Object>();
          // 领用单增量资料
          DeltaRecordSet[] delta = {
                         new DeltaRecordSet(), new DeltaRecordSet(),
                         new DeltaRecordSet(),new DeltaRecordSet()};
         // The record sets are saved to delta sets in the order master, detail, characteristics.
         // add receives them in this order, so the indexes must not change.
         RecordSetHelper.saveToDeltaRecordSet(ds, delta[0]);
          RecordSetHelper.saveToDeltaRecordSet(dtlDs, delta[1]);
          RecordSetHelper.saveToDeltaRecordSet(bxiDs, delta[2]);
          VariantHolder<Object> newKey = new VariantHolder<Object>();
          data.value = new TransientRecordSet[] {
                       new TransientRecordSet(), new TransientRecordSet(),
                       new TransientRecordSet(),new TransientRecordSet() };
          String newDocNum="";
          // A non-blank external document number is used as the requisition number as it stands,
          // so resending the same external document yields the same key for add.
          if(extSysDocNum != null && extSysDocNum.trim().length() > 0)
              newDocNum=extSysDocNum;
          else{
              SysRefNumberHome generator = (SysRefNumberHome)WaiterFactory.getWaiter(
                      SysRefNumberHome.class);
              // The sequence is fetched under the caller's original unit (unitId), while the
              // document key uses ownerUnitId. One number comes from the sequence; with "CP_" in
              // front, a fetched "0001" gives "CP_0001".
              String docNum = (String) generator.fetch("ARQ_NUM", unitId,1);
              newDocNum="CP_"+docNum;
          }
          Object []docKey={ownerUnitId,newDocNum};
          data.value = new TransientRecordSet[] {
                       new TransientRecordSet(), new TransientRecordSet(),
                       new TransientRecordSet(),new TransientRecordSet() };
          if (!articleRequisitionHome.add(docKey, delta, newKey, arqBackfill, errMsg)) {
              throw new Exception(errMsg.value);
          }
          // 确认单据
          if (!articleRequisitionHome.confirm(newKey.value, null, errMsg)) {
              throw new Exception(errMsg.value);
          }
          // 逻辑检查
          if (!articleRequisitionHome.check(newKey.value, data, errMsg)) {
              throw new Exception(errMsg.value);
          }
          // 获取领用单待执行任务情况
          RecordSet taskDs = ( (RecordSet[]) data.value)[0];
         // 领用单主键
          Object arqKey = newKey.value;
          // 领用单单位
          BigDecimal arqUnitId = (BigDecimal) ( (Object[]) newKey.value)[0];
          // 领用单号
          String arqNum = (String) ( (Object[]) newKey.value)[1];



          // 发货单主键
          Object gdnKey = new Object();
          // 发货单单位
          BigDecimal gdnUnitId = null;
          // 发货单号
          String gdnNum = "";
          // 收货单主键
          Object grnKey = new Object();
          // 收货单单位
          BigDecimal grnUnitId = null;
          // 收货单号
          String grnNum = "";


          // 总数量
          BigDecimal ttlQty = null;
          // 总金额
          BigDecimal ttlVal = null;

          // 关联单据类型
          String relDocType = null;
          // 关联单据单位
          BigDecimal relDocUnitId = null;
          // 关联单据号
          String relDocNum = null;
          // 关联源单单据类型
          String relSrcDocType = "";
          // 关联源单单位
          BigDecimal relSrcDocUnitId = null;
          // 关联源单单据号
          String relSrcDocNum = "";
          // 备注
          String remarks = "";
     // Without auto execution, the totals and remarks come from the first pending-task record that
     // check returned, and the related document is the requisition itself.
     if (!autoExec) {
         // 单据未执行
              Record record = taskDs.getRecord(0);
              // 获取待执行任务的下列信息
              ttlQty = record.getField("TTL_QTY").getNumber();
              ttlVal = record.getField("TTL_VAL").getNumber();

              relDocType = "ARQ";
              relDocUnitId = arqUnitId;
              relDocNum = arqNum;

              relSrcDocType = null;
              relSrcDocUnitId = null;
              relSrcDocNum = null;
              remarks = record.getField("REMARKS").getString();
          }
          else {
              // 单据自动执行

              // 获取领用单对应的发货单信息
                 gdnKey = DataHelper.getGdnDocBySrcDoc("ARQ", arqKey);
              // 如果发货单不存在，则执行发货流程
              if (gdnKey == null||((Object[]) gdnKey)[0] == null ||((Object[]) gdnKey)[1] == null) {
                      // 切换到发货单位，以便执行单据
                      WaiterFactory.getSession().getContext().registerTopic(
                          "OWNER_ID", ownerUnitId);
                      // 执行发货流程
                      if (!excuteGdnTask("ARQ", arqUnitId, arqNum, ownerWarehId, option, backfill, errMsg)) {
                          throw new Exception(errMsg.value);
                      }
              }
              // 获取发货回写记录
              HashMap<String, Object> map = (HashMap<String, Object> ) backfill.value;
              gdnNum = (String) map.get("REL_DOC_NUM");
              // The delivery note key is rebuilt from the requisition unit and the number taken
              // from backfill. The delivery note is therefore assumed to belong to the same unit
              // as the requisition.
              gdnKey = new Object[] {
                       arqUnitId, gdnNum};
              GoodsDeliveryNoteHome goodsDeliveryNoteHome = (GoodsDeliveryNoteHome)
                  WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

              // 获取发货单的内容


                  gdnUnitId = (BigDecimal) ( (Object[]) gdnKey)[0];
                  gdnNum = (String) ( (Object[]) gdnKey)[1];
                  // Seven empty record sets are passed to the delivery note get, and only the
                  // first one, the master, is read.
                  data.value = new TransientRecordSet[] {
                               new TransientRecordSet(),
                               new TransientRecordSet(),
                               new TransientRecordSet(),
                               new TransientRecordSet(),
                               new TransientRecordSet(),
                               new TransientRecordSet(),
                               new TransientRecordSet()
                  };
                  if (!goodsDeliveryNoteHome.get(gdnKey, data, errMsg)) {
                      throw new Exception(errMsg.value);
                  }
                  RecordSet gdnDs = ( (RecordSet[]) data.value)[0];
                  Record record = gdnDs.getRecord(0);
                  // 获取发货单中主要信息
                  // 收货单位
                  rcvUnitId= record.getField("RCV_UNIT_ID").getNumber();
                  // 收货仓库
                  rcvWarehId = record.getField("RCV_WAREH_ID").getNumber();
                  ttlQty = record.getField("TTL_QTY").getNumber();
                  ttlVal = record.getField("TTL_VAL").getNumber();
                  relDocType = "GDN";
                  relDocUnitId = gdnUnitId;
                  relDocNum = gdnNum;
                  // 关联源单据类型取自发货单
                  relSrcDocType = record.getField("SRC_DOC_TYPE").getString();
                  relSrcDocUnitId = arqUnitId;
                  relSrcDocNum = arqNum;
                  // 发货单备注
                  remarks = record.getField("REMARKS").getString();

          }

          HashMap<String, Object> regOptions = new HashMap<String, Object>();

          regOptions.put("DELIV_UNIT_ID", ownerUnitId);
          regOptions.put("DELIV_WAREH_ID", ownerWarehId);

          regOptions.put("RCV_UNIT_ID", rcvUnitId);
          regOptions.put("RCV_WAREH_ID", rcvWarehId);
          regOptions.put("TTL_QTY", ttlQty);
          regOptions.put("TTL_VAL", ttlVal);
          regOptions.put("REL_DOC_TYPE", relDocType);
          regOptions.put("REL_DOC_UNIT_ID", relDocUnitId);
          regOptions.put("REL_DOC_NUM", relDocNum);
          regOptions.put("REL_SRC_DOC_TYPE", relSrcDocType);
          regOptions.put("REL_SRC_DOC_UNIT_ID", relSrcDocUnitId);
          regOptions.put("REL_SRC_DOC_NUM", relSrcDocNum);
          // These remarks replace the delivery or task remarks collected above, so the remarks
          // variable never reaches the caller.
          regOptions.put("REMARKS", "SW发起的物品领用单生成：【" + relDocType + "_" + relDocNum + "】");
          // backfill is replaced by this new map, so any keys the delivery step put there other
          // than these are dropped.
          backfill.value = regOptions;

      } catch (Exception e) {
          ExceptionFormat.format(e, errMsg);
          // Any failure past this point is reported only through errMsg and a false return, and
          // the whole transaction is marked for rollback, so a requisition added earlier in this
          // call does not survive a later confirm, check or delivery failure.
          TxUnit.setRollback();
          return false;
      } finally{
          // 释放管理员模块校验
              if (!hasPasskey) {
              sysUserPa.revokePasskey();
          }
          // This restores the OWNER_ID read on entry. The try block switches it to 1, then to the
          // delivering unit, and possibly again before the delivery step, so without this reset
          // the caller's session would keep the last unit set here.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",unitId);
      }
      return true;

  }

}
