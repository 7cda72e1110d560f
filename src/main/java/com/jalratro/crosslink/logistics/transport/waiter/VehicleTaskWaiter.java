/*
 * Handles vehicle tasks for delivery notes (GDN): listing notes that still need a vehicle,
 * creating a vehicle work card (VWC) from chosen notes, and counting waiting notes for a to-do
 * view. list and enquireTodo select with the same condition: STB joined to GDN on unit and number,
 * progress DD, not suspended, not cancelled, vehicle required and VWC_NUM still null. generate
 * reads each note through the GoodsDeliveryNoteHome waiter, fills a card master record partly from
 * the first note, adds one link record per note, and passes both to VehicleWorkCardHome.add.
 * Unless the multi-warehouse parameter is on, every note must have the first note's warehouse id.
 * list and generate format failures into errorMessage and return false.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.transport.homeintf.VehicleTaskHome;
import com.jalratro.crosslink.logistics.transport.homeintf.VehicleWorkCardHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 *
 * This is the stateless waiter class of
 * <b>VehicleTask</b>.
 *
 * <h3>Description</h3>
 * <p>
 * 车辆任务接口
 */
public class VehicleTaskWaiter implements VehicleTaskHome {

  public VehicleTaskWaiter() {
  }
  /**
   * Loaded once when the class is initialised, from the Res bundle in this package; generate uses
   * it for the warehouse-mismatch message.
   */
  private final static ResourceBundle messages =
      ResourceBundle.getBundle(VehicleTaskWaiter.class.getPackage().getName() +
                               ".Res");

  /**
   * query for single result dataset
   */
  public boolean list(Object queryMode,
                      VariantHolder<Object> d, VariantHolder<String> errorMessage) throws
      RemoteException {
    try {
      RecordSet rs = (RecordSet) d.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The receiving warehouse number comes from SYS_UNIT_OWNER through the WAREH row's owner,
      // while the receiving unit number uses the note's own unit as owner.
      String preFromWhereStatement = "SELECT A.DOC_DATE, A.FSCL_DATE, B.GDN_NUM, B.RCV_UNIT_ID, D.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, B.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.TTL_QTY,A.TTL_BOX, A.TTL_PACK, A.REMARKS "
          + "FROM ((((((STB A "
          + "INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) "
          +
          "LEFT OUTER JOIN SYS_UNIT C ON (B.RCV_UNIT_ID = C.UNIT_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.RCV_UNIT_ID = D.UNIT_ID)) "
          + "LEFT OUTER JOIN WAREH G ON (B.RCV_WAREH_ID = G.WAREH_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G.OWNER_ID = F.OWNER_ID AND G.WAREH_ID = F.UNIT_ID))";
      // Maps result aliases to source expressions for the queryMode filter; WAREH_ID is not a
      // selected column, but the filter can still address A.WAREH_ID through it.
      HashMap fieldMap = new HashMap();
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap.put("GDN_NUM", "B.GDN_NUM");
      fieldMap.put("RCV_UNIT_ID", "B.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "F.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_BOX", "B.TTL_BOX");
      fieldMap.put("TTL_PACK", "B.TTL_PACK");
      fieldMap.put("REMARKS", "A.REMARKS");
      fieldMap.put("WAREH_ID", "A.WAREH_ID");
      String unionStatement = "";

      // queryMode is passed where composeSql takes the filter, and the rows are ordered by
      // GDN_NUM.
      ProvideHelper.composeSql(ns, preFromWhereStatement,
                               "A.UNIT_ID = :UNIT_ID"
                               + " AND B.PROGRESS = :PROGRESS"
                               +
                               " AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED"
                               + " AND B.VEH_REQD = :VEH_REQD"
                               + " AND B.VWC_NUM IS NULL",
                               "",
                               unionStatement, "GDN_NUM", queryMode, fieldMap);
      // The unit comes from the session context topic OWNER_ID rather than from an argument.
      ns.setBigDecimal("UNIT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      // Together with the flags below, this limits the list to notes at progress DD that are
      // active, need a vehicle and have no card yet.
      ns.setString("PROGRESS", "DD");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("VEH_REQD", "T");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  //新增
  public boolean generate(String[] gdnNums, HashMap<String, Object> params, VariantHolder<Object> vwcRecordSet,
                          VariantHolder<String> errorMessage) throws RemoteException {
    try {
      // One holder serves every waiter call below, and its value is replaced with a fresh
      // RecordSet array before each call.
      VariantHolder d = new VariantHolder();
      RecordSet[] rs = new RecordSet[4];
      rs[0] = new RecordSet();
      d.value = rs;
      //获取GDN,找到仓库ID,判断是否启用"允许同车装载多仓库物资"
      GoodsDeliveryNoteHome gdnHome = WaiterFactory.
          getWaiter(GoodsDeliveryNoteHome.class);
      SysParameterHome parameterHome = WaiterFactory.
                                       getWaiter(SysParameterHome.class);
      // When the system parameter is true, notes from different warehouses may share one card.
      boolean b = BoolStr.getBoolean(parameterHome.getValue("MULTI_WAREHOUSE_VEHICLE_ENABLED"));
      BigDecimal warehId1 = null,warehId2 = null;
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // The first note sets the reference warehouse; an empty gdnNums throws an index exception
      // here, which ends in a false return.
      if (!gdnHome.get(new Object[] {unitId, gdnNums[0]},
                       d, errorMessage))
        throw new Exception(errorMessage.value);
      rs = (RecordSet[]) d.value;
      RecordSet gdnRecordSet = rs[0];
      // A null warehouse id leaves warehId1 null, so later notes must then also have a null
      // warehouse.
      if (!gdnRecordSet.getRecord(0).getField("WAREH_ID").isNull()) {
        warehId1 = gdnRecordSet.getRecord(0).getField("WAREH_ID").
            getNumber();
      }

      VehicleWorkCardHome vehicleWorkCardHome = WaiterFactory.getWaiter(VehicleWorkCardHome.class);
      //获得VWC
      rs = new RecordSet[3];
      rs[0] = new RecordSet();
      rs[1] = new RecordSet();
      rs[2] = new RecordSet();
      d.value = rs;
      // getStructure fills the empty RecordSets with the card layout; slot 0 holds the master and
      // slot 1 the note links.
      if (! (vehicleWorkCardHome.getStructure(d, errorMessage)))
        throw new Exception(errorMessage.value);
      rs = (RecordSet[]) d.value;
      //赋值
      RecordSet vwcRecordSet1 = rs[0];
      RecordSet vwcRecordSetLinkRecord = rs[1];

      // copyFrom uses this map to pair GDN field names with VWC targets, for example DELIV_ADDR
      // with DESTINATION and DELIV_TIME with DPT_TIME.
      HashMap gdnToVwc = new HashMap();
      gdnToVwc.put("DOC_DATE", null);
      gdnToVwc.put("DELIV_ADDR", "DESTINATION");
      gdnToVwc.put("DELIV_TIME", "DPT_TIME");
      gdnToVwc.put("REMARKS", "REMARKS");

      Record vwcRecordSetMaster = vwcRecordSet1.append();
      vwcRecordSetMaster.copyFrom(gdnRecordSet.getRecord(0), gdnToVwc); //复制GDN的相同字段至VWC
      // The card's warehouse comes from params, not from the note.
      vwcRecordSetMaster.getField("WAREH_ID").setNumber( (BigDecimal) params.get(
          "WAREH_ID"));
      vwcRecordSetMaster.getField("VWC_SRC").setString("GDN"); //新增：生成来源为GDN
      if (params.get("VEH_NUM") != null)
        vwcRecordSetMaster.getField("VEH_NUM").setString(params.get("VEH_NUM").
            toString());
      // The master record is posted before any link record is added.
      vwcRecordSetMaster.post();

      int n = gdnNums.length;

      // rs1 sits in slot 0 of the holder's array, so the loop reads each note directly from rs1
      // after gdnHome.get has loaded it.
      rs = new RecordSet[4];
      rs[0] = new RecordSet();
      d.value = rs;
      Record vwcRecordSetLinkRecord1 = vwcRecordSetLinkRecord.append();

      // The first note is linked without a warehouse check because it defines warehId1.
      vwcRecordSetLinkRecord1.getField("GDN_NUM").setString(gdnNums[0]);

      RecordSet rs1 = new RecordSet();
      rs[0] = rs1;

      for (int i = 1; i < n; i++) {
        // rs1 is cleared first so that record 0 belongs to the note being read.
        rs1.clear();
        warehId2 = null;
        if (!gdnHome.get(new Object[] {unitId, gdnNums[i]},
                         d, errorMessage))
          throw new Exception(errorMessage.value);
        if (!rs1.getRecord(0).getField("WAREH_ID").isNull()) {
          warehId2 = rs1.getRecord(0).getField("WAREH_ID").
              getNumber();
        }

        //T：如果允许同车装载多仓库物资  直接GDNNUM append到VWCRecordSetLink
        Record vwcRecordSetLinkRecord2 = null;
        if (b) {
          vwcRecordSetLinkRecord2 = vwcRecordSetLinkRecord.append();
          vwcRecordSetLinkRecord2.getField("GDN_NUM").setString(gdnNums[i]);
        }
        else { //F：如果不允许，则检查GDN的仓库ID是否相同，相同append到VWCRecordSetlink
          // Warehouses match when both are null, or when both are set and compareTo gives 0;
          // compareTo ignores scale, so 5 and 5.00 match.
          if (warehId2 == null ? warehId1 == null
              : warehId1 != null && warehId2.compareTo(warehId1) == 0) {
            vwcRecordSetLinkRecord2 = vwcRecordSetLinkRecord.append();
            vwcRecordSetLinkRecord2.getField("GDN_NUM").
                setString(gdnNums[i]);
          }
          else {
            // The first mismatch aborts the whole call, and because add runs only after the loop,
            // no card is created.
            throw new Exception(messages.getString(
                "MSG_DIFFERENT_GDN_CAN_NOT_BE_GROUPED_IN_ONE_VWC"));
          }
        }
        vwcRecordSetLinkRecord2.post();
      }

      // ds[0] receives the master changes and ds[1] the links; ds[2] is passed on empty.
      DeltaRecordSet[] ds = new DeltaRecordSet[3];
      ds[0] = new DeltaRecordSet();
      ds[1] = new DeltaRecordSet();
      ds[2] = new DeltaRecordSet();

      RecordSetHelper.saveToDeltaRecordSet(vwcRecordSet1, ds[0]);
      RecordSetHelper.saveToDeltaRecordSet(vwcRecordSetLinkRecord, ds[1]);

      VariantHolder addedData = new VariantHolder();
      VariantHolder newKey = new VariantHolder();
      // The card is added under the key pair of the master's UNIT_ID and VWC_NUM.
      if (!(vehicleWorkCardHome.add(new Object[] {
                                    vwcRecordSet1.getRecord(0).getField(
          "UNIT_ID").
                                    getNumber(),
                                    vwcRecordSet1.getRecord(0).getField("VWC_NUM").
                                    getString()}, ds, newKey, addedData,
                                    errorMessage))) {
        throw new Exception(errorMessage.value);
      }

      // Element 1 of the key returned by add is handed back to the caller.
      vwcRecordSet.value = ( (Object[]) newKey.value)[1];

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      return false;
    }
  }

  public boolean enquireTodo(Object ownerIdPermanentIdPair, String role,
                             BigDecimal[] warehIds,
                             VariantHolder<Integer> cnt, VariantHolder<String> filter,
                             VariantHolder<String> errorMessage) {
    try {
      // Only element 1 of the pair is read; it is bound as UNIT_ID.
      BigDecimal permanentId = (BigDecimal) ( (Object[]) ownerIdPermanentIdPair)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      //构建查询条件
      ConditionTree ct = new ConditionTree();
      // With warehouse ids 10 and 20 the tree becomes WAREH_ID = 10 OR WAREH_ID = 20; a null or
      // empty array leaves the tree without a root.
      if (null != warehIds && warehIds.length > 0) {
        //仓库ID之间的连接关系为“或”
        ConditionJointNode tempNode = new ConditionJointNode("OR");
        ct.setRoot(tempNode);
        for (int i = 0; i < warehIds.length; i++) {
          ConditionLeafNode tempLeaf = new ConditionLeafNode("WAREH_ID",
              1, "=");
          tempLeaf.setNumber(warehIds[i]);
          ct.addChildLast(tempNode, tempLeaf);
        }
      }
      // The tree is wrapped under the key filter and passed to composeSql with no field map.
      HashMap param = new HashMap();
      param.put("filter", ct);

      ProvideHelper.composeSql(ns,
                               "SELECT COUNT(*) AS CNT FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)",
                               "A.UNIT_ID = :UNIT_ID"
                               + " AND B.PROGRESS = :PROGRESS"
                               +
                               " AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED"
                               + " AND B.VEH_REQD = :VEH_REQD"
                               + " AND B.VWC_NUM IS NULL",
                               "", "", "", param, null);
      ns.setBigDecimal("UNIT_ID", permanentId);
      ns.setString("PROGRESS", "DD");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("VEH_REQD", "T");
      ResultSet rset = ns.executeQuery();
      // COUNT(*) returns one row, and the else branch sets the count to 0 if no row comes back.
      if (rset.next()) {
        cnt.value = rset.getInt("CNT");
      }
      else {
        cnt.value = 0;
      }
      ns.close();

      // The marshalled tree is returned as text so the caller can apply the same warehouse
      // condition.
      filter.value = new String(ct.marshal());

      return true;
    }
    catch (Exception ex) {
      // Any failure returns false without setting errorMessage.
      return false;
    }

  }

}
