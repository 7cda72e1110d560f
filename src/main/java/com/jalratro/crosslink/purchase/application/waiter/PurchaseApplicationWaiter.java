package com.jalratro.crosslink.purchase.application.waiter;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import java.util.ResourceBundle;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

// Declares the resource bundle and the SQL query strings used to read purchase
// application headers, items and allocation data.
public class PurchaseApplicationWaiter implements PurchaseApplicationHome {
  /**
   * Bundle looked up as Res in this class's package. confirmCandidate reads
   * MSG_PUA_GENERATING_FAILED from it and fills in the PSX number through MessageFormat. It is
   * loaded once, when the class initializes, so a missing bundle makes class loading fail rather
   * than a single call.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(PurchaseApplicationWaiter.class.getPackage().getName()
          + ".Res");

  /**
   * 获取待办业务数据数量
   *
   * @param favorId 授权识别
   * @param todoId  待办识别
   * @param oids    业务数据识别表
   * @param count   待办业务数据数量
   * @param filter  业务数据过滤条件
   * @param token   用于后继调用的令牌数据
   */
  public boolean enquireTodo(Object favorId, String todoId, BigDecimal[] oids, VariantHolder<Integer> count,
                 VariantHolder<String>
                     filter, VariantHolder<String> token) {
    // Any failure, from a bad favorId cast to a SQL error, lands in the catch and returns false
    // with no message, leaving count and filter as they were.
    try {
      // favorId must be an Object[] whose element 1 is the vendee unit id; it becomes the UNIT_ID
      // bound into the count query.
      BigDecimal vendeeId = (BigDecimal) ( (Object[]) favorId)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The filter is kept as a condition tree rather than SQL text so that it can be marshalled
      // back to the caller through filter. The AND root joins the three leaves added below.
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));
      if (todoId.endsWith("TO_CONFIRM")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("PG");
        tree.addChildLast(tree.getRoot(), node);
      } else if (todoId.endsWith("TO_CHECK")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("CN");
        tree.addChildLast(tree.getRoot(), node);
      } else {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        tree.addChildLast(tree.getRoot(), node);
      }
      // Cancelled and suspended documents are left out of the count whichever branch ran above.
      ConditionLeafNode node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      node.setString("F");
      tree.addChildLast(tree.getRoot(), node);
      ConditionLeafNode node1 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      node1.setString("F");
      tree.addChildLast(tree.getRoot(), node1);
      HashMap map = new HashMap();
      map.put("filter", tree);

      // composeSql merges the constant UNIT_ID condition with the tree passed under the map's
      // filter key. The UNIT_ID value is bound only after composeSql has built the statement from
      // these parts.
      ProvideHelper.composeSql(stmt,"SELECT COUNT(*) AS CNT FROM PUA","UNIT_ID = :UNIT_ID","","","",map,null);
      stmt.setBigDecimal("UNIT_ID", vendeeId);

      ResultSet rs = stmt.executeQuery();
      // COUNT(*) yields one row even when nothing matches, so the else branch is only a fallback
      // that reports 0.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }
      stmt.close();
      // The same tree that filtered the count is marshalled into filter, so a later listing can
      // apply exactly the conditions that produced this number.
      filter.value = new String(tree.marshal());

      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * 枚举超采数据列表
   *
   * @param favorId  授权识别
   * @param result   将结果列表写入指定的记录集对象中
   * @param errorMsg 错误信息
   */
  public boolean listCandidate(Object favorId, VariantHolder<Object> result,VariantHolder<String> errorMsg)
      throws RemoteException {
    try {
      // result.value must already hold the RecordSet to fill. A null or a different type throws,
      // and the method returns false with the formatted message.
      RecordSet recordSet = (RecordSet) result.value;
      HashMap map = new HashMap();
      // 表字段映射表
      map.put("PSX_NUM", "A.PSX_NUM");
      map.put("DOC_DATE", "A.DOC_DATE");
      map.put("VENDER_ID", "A.VENDER_ID");
      map.put("VENDER_CODE", "B.UNIT_CODE");
      map.put("VENDER_NUM", "A1.UNIT_NUM");
      map.put("VENDER_NAME", "B.UNIT_NAME");
      map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      map.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
      map.put("RCV_WAREH_NAME", "D.UNIT_NAME");
      map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      map.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
      map.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
      map.put("TTL_QTY", "A.TTL_QTY");
      map.put("TTL_BOX", "A.TTL_BOX");
      map.put("TTL_VAL", "A.TTL_VAL");
      map.put("TTL_TAX", "A.TTL_TAX");
      map.put("TTL_MKV", "A.TTL_MKV");
      map.put("REMARKS", "A.REMARKS");

      // Lists PSX rows with display columns resolved by left joins: vender code and name come from
      // SYS_UNIT, the vender's number as seen by the vendee from SYS_UNIT_OWNER (A1), and each
      // warehouse's number from SYS_UNIT_OWNER keyed by the warehouse's owner. Left joins keep a
      // PSX row even when a lookup row is missing, and that label then reads null. The map above
      // lets composeSql translate client field names into these qualified columns.
      String sql =
        "SELECT A.PSX_NUM, A.DOC_DATE, A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, "
        +
        "A1.UNIT_NUM AS VENDER_NUM, " +
        " A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, " +
        "E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, " +
        "A.TTL_MKV, A.REMARKS FROM ((((((((PSX A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT_OWNER C ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN " +
        "WAREH F1 ON (A.DELIV_WAREH_ID = F1.WAREH_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN " +
        "SYS_UNIT_OWNER A1 ON (A.VENDEE_ID = A1.OWNER_ID AND A.VENDER_ID = A1.UNIT_ID))" ;

      // This parameter decides which PSX column the permitted-unit list restricts. Its value is
      // compared below exactly, with case significant.
      String vder_osch_data_privilege = WaiterFactory.getWaiter(SysParameterHome.class).
        getValue(
          "PURCHASE_DATA_PRIVILEGE_FIELD");

      StringBuffer privWhere = new StringBuffer();
      VariantHolder holder = new VariantHolder();
      VariantHolder unitIds = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // examine fills holder with a Boolean telling whether the user may see every unit for
      // PURCHASE_APPLICATION_VIEW. When that is false, unitIds holds the permitted unit ids as a
      // BigDecimal[]. A false return from examine aborts the listing with its message.
      if (!sysUserPaHome.examine(null, "PURCHASE_APPLICATION_VIEW", holder, unitIds, errorMsg)) {
        throw new Exception(errorMsg.value);
      }
      if (!(Boolean) holder.value) {
        BigDecimal[] oids = (BigDecimal[]) unitIds.value;
        if (privWhere.length() > 0) {
          privWhere.append(" AND ");
        }
        StringBuffer where = new StringBuffer();
        // Builds a comma-separated id list with no separator before the first entry; for ids 101
        // and 205 the loop writes 101,205.
        for (int i = 0; i < oids.length; i++) {
          if (i > 0) {
            where.append(",");
          }
          where.append(oids[i]);
        }
        privWhere.append("(");
        // With ids 101,205 the four cases give: VENDER gives (A.VENDER_ID IN (101,205)); WAREHOUSE
        // gives (A.RCV_WAREH_ID IN (101,205)); VENDER AND WAREHOUSE joins both columns with AND.
        // Any other value, including an unset or misspelt one, joins both columns with OR, so a
        // match on either column admits the row.
        if (vder_osch_data_privilege.equals("VENDER")) {
          privWhere.append("A.VENDER_ID IN (");
          privWhere.append(where + ")");
        } else if (vder_osch_data_privilege.equals("WAREHOUSE")) {
          privWhere.append("A.RCV_WAREH_ID IN (");
          privWhere.append(where + ")");
        } else if (vder_osch_data_privilege.equals("VENDER AND WAREHOUSE")) {
          privWhere.append("A.VENDER_ID IN (");
          privWhere.append(where + ") ");
          privWhere.append("AND A.RCV_WAREH_ID IN (");
          privWhere.append(where + ")");
        } else {
          privWhere.append("A.VENDER_ID IN (");
          privWhere.append(where + ") ");
          privWhere.append("OR A.RCV_WAREH_ID IN (");
          privWhere.append(where + ")");
        }
        // The trailing AND is needed because constWhere appends its own conditions directly after
        // the privilege clause.
        privWhere.append(")");
        privWhere.append(" AND ");
      }

      // Candidates are the current owner's PSX rows that have VDE_INVD 'T', have no PUA yet
      // (PUA_GEN 'F'), stand at progress "CN" and are not cancelled. confirmCandidate later
      // requires the same PUA_GEN and progress values.
      String constWhere = privWhere.toString()
        + "A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " +
        "A.PUA_GEN = :PUA_GEN AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED";

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(stmt, sql, constWhere, "", "",
                   "PSX_NUM", favorId, map);
      // VENDEE_ID is bound from the session's OWNER_ID topic, so the candidates belong to the
      // logged-in owner whatever favorId holds.
      stmt.setBigDecimal("VENDEE_ID",
                 (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("VDE_INVD","T");
      stmt.setString("PUA_GEN", "F");
      stmt.setString("PROGRESS", "CN");
      stmt.setString("CANCELLED", "F");

      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs , recordSet);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      return false;
    }
  }

  /**
   * 确认枚举的采购申请单据,返回鍵值数据
   *
   * @param outerId 外部识别数据标识
   * @param key     复合键值数据
   */
  public boolean confirmCandidate(Object outerId, VariantHolder<Object> key,VariantHolder<String> errorMsg)
      throws RemoteException {
    // outerId is the PSX number of a candidate picked from listCandidate. All steps run in the
    // caller's transaction. When any later step fails, setRollback in the catch also undoes the
    // PUA_GEN flag set first.
    try {
      String psxNum = (String) outerId;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // This conditional update both marks the PSX and claims it. Only a row at progress "CN" with
      // PUA_GEN 'F' matches, so a second confirmation of the same PSX updates zero rows and fails
      // with MSG_PUA_GENERATING_FAILED instead of creating a duplicate PUA.
      stmt.prepare(
        "UPDATE PSX SET PUA_GEN = :NEW_PUA_GEN, VDE_INVD = :NEW_VDE_INVD WHERE PSX_NUM = :PSX_NUM AND " +
        "PROGRESS = :PROGRESS AND PUA_GEN = :PUA_GEN");
      stmt.setString("NEW_PUA_GEN", "T");
      stmt.setString("NEW_VDE_INVD", "T");
      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("PUA_GEN", "F");
      if (stmt.executeUpdate() == 0) { // 更新采购单据状态
        throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_PUA_GENERATING_FAILED"),
          psxNum));
      }

      // PUA_TYPE comes from the PUA_TYPE table keyed by the PSX's PSX_TYPE. Because this is a left
      // join, a PSX type without a mapping row yields a null type.
      stmt.prepare(
        "SELECT A.VENDER_ID, A.VENDEE_ID, A.RCV_WAREH_ID, B.PUA_TYPE FROM PSX A LEFT OUTER JOIN " +
        "PUA_TYPE B ON (A.PSX_TYPE = B.PSX_TYPE) WHERE PSX_NUM = :PSX_NUM");
      stmt.setString("PSX_NUM", psxNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal receivingWarehouseId = rs.getBigDecimal("RCV_WAREH_ID");
      String puaType = rs.getString("PUA_TYPE");
      rs.close();
      // A PSX without a vender, or whose type has no PUA_TYPE mapping, cannot become a PUA; the
      // thrown error also rolls back the flag update above.
      if (venderId == null || puaType == null) {
        throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_PUA_GENERATING_FAILED"),
          psxNum));
      }

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String vder_osch_data_privilege = sysParameterHome.
        getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // This privilege rule is repeated in each writing method. VENDER validates the vender,
      // WAREHOUSE validates the receiving warehouse, and VENDER AND WAREHOUSE needs both to pass.
      // Any other value passes if either check does. In that last branch the warehouse is tried
      // only when the vender check fails, and errorMsg then holds the warehouse check's failure
      // text.
      if (vder_osch_data_privilege.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      } else if (vder_osch_data_privilege.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                      receivingWarehouseId, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      } else if (vder_osch_data_privilege.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)
          ||
          !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                      receivingWarehouseId, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      } else {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)
          &&
          !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                      receivingWarehouseId, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      }

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      String puaNum = "";
      // With PS_DOCUMENT_UNIQUED_NUMBERED true, the PUA takes the PSX number itself, so PSX 000123
      // gives PUA 000123. Otherwise one number is drawn from the vendee unit's PUA_NUM sequence.
      boolean puaSharePosNum = BoolStr.getBoolean(
        sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
      if (puaSharePosNum) {
        puaNum = psxNum; // 与超采单共用单据号
      } else {
        // A PSX with no vendee falls back to the session's OWNER_ID. That value then also becomes
        // the new PUA row's UNIT_ID and element 0 of the returned key.
        if (vendeeId == null) {
          vendeeId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        }
        puaNum = (String) sysRefNumberHome.fetch("PUA_NUM", vendeeId, 1);
      }

      // The key {unit id, PUA number} is the composite key the other methods expect, as an
      // Object[] in that order. It is set before the insert, so key can carry a value even when
      // the method then returns false.
      Object[] newKey = {
        vendeeId, puaNum};
      key.value = newKey;

      // Only the key, link and type columns are inserted, with SUSPENDED 'F', so the SUSPENDED =
      // 'F' guards of the later state methods accept the row.
      stmt.prepare(
        "INSERT INTO PUA (UNIT_ID, PUA_NUM, PSX_NUM, PUA_TYPE, SUSPENDED) VALUES (:UNIT_ID, :PUA_NUM, " +
        ":PSX_NUM, :PUA_TYPE, :SUSPENDED)");
      stmt.setBigDecimal("UNIT_ID", vendeeId);
      stmt.setString("PUA_NUM", puaNum);
      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PUA_TYPE", puaType); // 将采购对应单据的采购类型存放于采购单
      stmt.setString("SUSPENDED", "F");
      stmt.executeUpdate();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 用于根据内部识别获取采购申请鍵值
   *
   * @param id 内部识别
   * @return 复合键值数据, 不合法时返回null
   */
  public Object getKeyByInnerId(Object id) throws RemoteException { //获取内部单据鍵值
    // Maps a PSX number to the PUA key {UNIT_ID, PUA_NUM}. Returns null when no PUA points at that
    // PSX or when anything fails, including a non-String id. Only the first matching row is read.
    try {
      Object[] key = null;

      String psxNum = (String) id; //超卖单号
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT UNIT_ID, PUA_NUM FROM PUA WHERE PSX_NUM = :PSX_NUM");
      stmt.setString("PSX_NUM", psxNum);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
        String puaNum = rs.getString("PUA_NUM");
        Object[] newKey = {
          vendeeId, puaNum};
        key = newKey;
      }
      rs.close();
      stmt.close();

      return key;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * 用于根据外部鍵值获取本系统对应接口鍵值
   *
   * @param key 复合键值数据
   * @return 本系统对应接口鍵值, 不合法时返回null
   */
  public Object getPeerKey(Object key) throws RemoteException { //获取外部单据鍵值
    // Resolves a PUA key to the linked sales application's key in two hops: first the PSX_NUM
    // stored on the PUA row, then SalesApplicationHome.getKeyByInnerId on that number. When no PUA
    // row matches, reading PSX_NUM throws and the catch returns null.
    try {
      Object newKey = null;

      BigDecimal vendeeId = (BigDecimal) ( (Object[]) key)[0];
      String puaNum = (String) ( (Object[]) key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT PSX_NUM FROM PUA WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      stmt.setBigDecimal("UNIT_ID", vendeeId);
      stmt.setString("PUA_NUM", puaNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      rs.close();
      newKey = WaiterFactory.getWaiter(SalesApplicationHome.class).getKeyByInnerId(psxNum);

      return newKey;
    }
    catch (Exception ex) {
      return null;
    }
  }

  /**
   * 用于获取与本系统对应接口类型
   *
   * @return 本系统对应接口类型
   */
  public String getPeerType() throws RemoteException { //获取外部单据类型
    // The peer type code is SLA, the same name this class uses for the sales application table in
    // modify and remove.
    return "SLA";
  }

  /**
   * 供应商确认了与采购申请对应的销售单
   *
   * @param key	PSX 单据号
   */
  public boolean venderChecked(Object key, VariantHolder<String> errorMsg) {
    // Called with a PSX number when the vender side confirms its linked sales document. The inner
    // join needs both a PSX row and a PUA row. Without them, reading the first row throws and the
    // method returns false with rollback flagged.
    try {
      String psxNum = (String)key;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "SELECT B.UNIT_ID, B.PUA_NUM, A.PUA_AUTO_CHK, A.PROGRESS FROM (PSX A INNER JOIN PUA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");
      stmt.setString("PSX_NUM", psxNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      boolean autoCheck = BoolStr.getBoolean(rs.getString("PUA_AUTO_CHK"));
      String progress = rs.getString("PROGRESS");
      BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
      String puaNum = rs.getString("PUA_NUM");
      rs.close();
      Object[] newKey = { vendeeId, puaNum };
      // Acts only when the PSX stands at progress "RK"; any other progress returns true with no
      // change. With PUA_AUTO_CHK set, check runs at once and moves the PSX from "RK" to "CK" with
      // EFFECTIVE 'T'. Otherwise a PURCHASE_APPLICATION_VENDER_CHECKED message goes to the vendee
      // unit with a locator such as UNIT_ID=12;PUA_NUM=P001.
      if (progress.equals("RK")) {
        if (autoCheck) { //自动确认
          // check is reached through WaiterFactory rather than by a direct call on this object. A
          // false result is turned into an exception, so the whole notice is reported as failed
          // and rolled back.
          if (!WaiterFactory.getWaiter(PurchaseApplicationHome.class).check(
              newKey, null, errorMsg)) {
            throw new Exception(errorMsg.value);
          }
        } else { //发送待办, 通知采购方确认
          WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
              "PURCHASE_APPLICATION_VENDER_CHECKED",
              vendeeId,
              Global.UNKNOWN_ID,
              new Object[]{puaNum},
              "UNIT_ID=" + vendeeId + ";PUA_NUM=" + puaNum);
        }
      }
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 供应商取消确认了与采购申请对应的销售单
   *
   * @param key	PSX 单据号
   */
  public boolean venderUnchecked(Object key, VariantHolder<String> errorMsg) {
    try {
      String psxNum = (String)key;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "SELECT B.UNIT_ID, B.PUA_NUM, A.PUA_AUTO_CHK, A.PROGRESS FROM (PSX A INNER JOIN PUA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");
      stmt.setString("PSX_NUM", psxNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      boolean autoCheck = BoolStr.getBoolean(rs.getString("PUA_AUTO_CHK"));
      String progress = rs.getString("PROGRESS");
      BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
      String puaNum = rs.getString("PUA_NUM");
      rs.close();
      Object[] newKey = { vendeeId, puaNum };
      // Only an auto-checked PUA whose PSX stands at "EK" is unchecked here. uncheck moves "EK" to
      // "CN", because its "RK" outcome needs progress "CK". Every other combination returns true
      // and changes nothing.
      if (autoCheck && progress.equals("EK")) {
        if (!WaiterFactory.getWaiter(PurchaseApplicationHome.class).uncheck(
            newKey, null, errorMsg)) {
          throw new Exception(errorMsg.value);
        }
      }
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * 供应商结束了与采购申请对应的销售单
   *
   * @param key	PSX 单据号
   */
  public boolean venderClosed(Object key, VariantHolder<String> errorMsg) {
    // Accepts the notice without touching this side and always reports success.
    return true;
  }

  /**
   * 供应商重用了之前已结束的与采购申请对应的销售单
   *
   * @param key	PSX 单据号
   */
  public boolean venderReused(Object key, VariantHolder<String> errorMsg) {
    // Like venderClosed, nothing changes here and true is returned.
    return true;
  }

  /**
   * 供应商作废了与采购申请对应的销售单
   *
   * @param key	PSX 单据号
   */
  public boolean venderAbolished(Object key, VariantHolder<String> errorMsg) {
    // Nothing is recorded for the abolished sales document, and the notice always succeeds.
    return true;
  }

  /**
   * Header select that inner-joins each PUA (A) to its PSX (X) and left-joins unit, warehouse,
   * personnel and category tables for labels. Owner-scoped numbers come from SYS_UNIT_OWNER, whose
   * owner column differs per alias: the vendee for the vender and end unit, the vender for the
   * start unit, and the PUA's unit for the department. The text carries no WHERE clause.
   */
  private static final String headerQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, "
      + "A.PUA_NUM, A.PSX_NUM, X.DOC_DATE, X.PSX_TYPE, X.VENDEE_ID,"
      + "A.PUA_TYPE, X.VDE_INVD," + " X.RCV_WAREH_ID, RC.UNIT_NUM AS RCV_WAREH_NUM,"
      + " RD.UNIT_NAME AS RCV_WAREH_NAME," + " A.DEPT_ID, O.UNIT_NUM AS DEPT_NUM, P.UNIT_NAME AS DEPT_NAME,"
      + " X.ST_UNIT_ID, I2.UNIT_NUM AS ST_UNIT_NUM, I.UNIT_NAME AS ST_UNIT_NAME, X.ST_WAREH_ID,"
      + " J.UNIT_NUM AS ST_WAREH_NUM, K.UNIT_NAME AS ST_WAREH_NAME, X.PUA_AUTO_GEN,"
      + " X.PUA_GEN, X.PUA_AUTO_CHK, X.VDR_INVD, X.VENDER_ID,"
      + " VR.UNIT_CODE AS VENDER_CODE, VR.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM, X.DELIV_WAREH_ID,"
      + " DC.UNIT_NUM AS DELIV_WAREH_NUM, DD.UNIT_NAME AS DELIV_WAREH_NAME, X.END_UNIT_ID,"
      + " L2.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, X.END_WAREH_ID, M.UNIT_NUM AS END_WAREH_NUM,"
      + " N.UNIT_NAME AS END_WAREH_NAME, X.SLA_AUTO_GEN, X.SLA_GEN, X.SLA_AUTO_CHK, X.RQD_CTRL,"
      + " X.PROD_CAT_ID, CA.PROD_CAT_NAME, X.ORD_TYPE, X.REQD_DATE, X.BXI_ENABLED,"
      + " X.TTL_QTY, X.TTL_BOX, X.TTL_VAL, X.TTL_MKV, X.OPR_ID, F.PRSNL_CODE AS OPR_CODE,"
      + " F.FULL_NAME AS OPR_NAME, X.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM,"
      + " H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, X.EFFECTIVE, X.PROGRESS,"
      + " A.SUSPENDED, X.CANCELLED, X.REMARKS FROM "
      + "((((((((((((((((((((((((PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) "
      + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
      + "LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) "
      + "LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID = I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID = L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT N ON (X.ST_WAREH_ID = N.UNIT_ID)) "
      + "LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))"
      + "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID)) "
      + "LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID)) ";
  
  /**
   * Detail select for PUA lines: PSX_DTL rows reached through the PUA's PSX_NUM, with product and
   * product class columns. All joins are inner, so a line whose product or class row is missing is
   * not returned.
   */
  private static final String itemQuery = "SELECT A.UNIT_ID, A.PUA_NUM, "
      + "B.PROD_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, "
      + "B.FNL_PRICE, B.MK_UNIT_PRICE, B.QTY, B.VAL, B.MKV, B.REMARKS, C.PROD_CODE, "
      + "C.COLOR_ID, C.EDITION, C.SPEC_ID, D.PROD_CLS_ID, "
      + "D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, D.SPEC_GRP_ID, D.MFR_ID, D.CTRL_UNIT_ID "
      + "FROM (((PUA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) "
      + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
      + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ";
  
  private static final String prodClsAllocQuery = "SELECT A.PROD_ID, A.PROD_CODE, "
      + "A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.QTY_DIGIT, A.SPEC_GRP_ID, "
      + "A.COLOR_ID, A.EDITION, A.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.REQD_DATE, "
      + "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.MK_UNIT_PRICE, A.QTY, A.VAL, "
      + "(A.QTY - $IIF$(D.ALCD_QTY IS NULL, 0, D.ALCD_QTY)) AS TASK_QTY, "
      + "(A.VAL - $IIF$(D.ALCD_VAL IS NULL, 0, D.ALCD_VAL)) AS TASK_VAL, "
      + "D.ALCD_QTY, D.ALCD_VAL, A.MKV, A.REMARKS, @MFR_ID@ AS MFR_ID, "
      + "C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME "
      + "FROM $@ACCESS@((($(@REPLACE@) A "
      + "LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT C ON (@MFR_ID@ = C.UNIT_ID)$@ACCESS@)$ "
      + "LEFT OUTER JOIN ("
      + "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, "
      + "SUM(B.QTY) AS ALCD_QTY, SUM(B.VAL) AS ALCD_VAL "
      + "FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) "
      + "WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' "
      + "GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID"
      + ") D ON (D.SRC_DOC_UNIT_ID = A.UNIT_ID AND D.SRC_DOC_NUM = A.PUA_NUM "
      + "AND D.PROD_ID = A.PROD_ID)$@ACCESS@)$";
  
  /**
   * Box-line select: PSX_BXI rows of the PUA's PSX with their product class columns, inner-joined
   * so rows whose class is missing drop out.
   */
  private static final String bxiQuery = "SELECT A.UNIT_ID, A.PUA_NUM, "
      + "A.PSX_NUM, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, "
      + "C.QTY_DIGIT, C.MFR_ID, C.CTRL_UNIT_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
      + "B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, B.REQD_DATE, B.BOX, B.REMARKS "
      + "FROM ((PUA A INNER JOIN PSX_BXI B ON (A.PSX_NUM = B.PSX_NUM)) "
      + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

  /**
   * Box template in which TASK_BOX is BOX minus the boxes allocated by uncancelled PSC box lines
   * matching unit, PUA number, class, color, EGN_STR and edition. Prices in F are the largest
   * value of each price column among PSX_DTL lines of the same class, each maximum taken
   * separately. The E join reads a unit id from the text after the first @ in EGN_STR, so A1@42
   * joins unit 42 and a string without @ joins nothing.
   */
  private static final String bxiAllocQuery = "SELECT A.UNIT_ID, A.PUA_NUM, "
      + "A.PSX_NUM, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, "
      + "A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, "
      + "A.UNIT_QTY, C.SAT_NUM, A.REQD_DATE, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.MK_UNIT_PRICE, "
      + "A.BOX, (A.BOX- $IIF$(G.ALCD_BOX IS NULL, 0, G.ALCD_BOX)) AS TASK_BOX, "
      + "G.ALCD_BOX, A.REMARKS, @MFR_ID@ AS MFR_ID, "
      + "D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME, "
      + "E.UNIT_CODE AS BXI_UNIT_CODE, E.UNIT_NAME AS BXI_UNIT_NAME "
      + "FROM $@ACCESS@(((((("
      + "$(@REPLACE@) A "
      + "LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)"
      + "$@ACCESS@)$ LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT D ON (@MFR_ID@ = D.UNIT_ID)$@ACCESS@)$ "
      + "LEFT OUTER JOIN SYS_UNIT E ON (E.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
      + "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))"
      + "$@ACCESS@)$ "
      + "LEFT OUTER JOIN ("
      + "SELECT A.PSX_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE,"
      + " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE"
      + " FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSX_NUM, B.PROD_CLS_ID "
      + ") F ON (A.PSX_NUM = F.PSX_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID)"
      + "$@ACCESS@)$ LEFT OUTER JOIN ("
      + "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, "
      + "B.COLOR_ID, B.EGN_STR, B.EDITION, SUM(B.BOX) AS ALCD_BOX "
      + "FROM PSC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM) "
      + "WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' "
      + "GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, "
      + "B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION"
      + ") G ON (G.SRC_DOC_UNIT_ID = A.UNIT_ID AND G.SRC_DOC_NUM = A.PUA_NUM "
      + "AND G.PROD_CLS_ID = A.PROD_CLS_ID "
      + "AND G.COLOR_ID = A.COLOR_ID AND G.EGN_STR = A.EGN_STR "
      + "AND G.EDITION = A.EDITION)$@ACCESS@)$";

  // Loads the column structure of the purchase application header, detail
  // and box detail into the given record sets (queries return no rows).
  public boolean getStructure(VariantHolder<Object> result,
                              VariantHolder<String> errorMessage) throws RemoteException {
    // A null result.value gets three empty TransientRecordSets, and a caller's array may hold null
    // in any slot to skip that structure. Each query ends in WHERE 1 = 2, so no rows come back and
    // only the column layout is loaded.
    try {
      //数据准备 BEGIN
      //Data Preparation BEGIN
      RecordSet puaBrief, puaItem, bxiAlloc;
      if (result.value == null) {
        result.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};
      }
      // The slot order is fixed: 0 is the header, 1 the detail lines, 2 the box lines, the same
      // order get fills.
      puaBrief = ( ( (RecordSet[]) (result.value))[0]);
      puaItem = ( ( (RecordSet[]) (result.value))[1]);
      bxiAlloc = ( ( (RecordSet[]) (result.value))[2]);

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (puaBrief != null) {
        // This column list should stay the same as get's header query so that the layout matches
        // the data later loaded into it.
        stmt.prepare(
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PUA_NUM, " +
            "A.PSX_NUM, X.DOC_DATE, X.PSX_TYPE, X.VENDEE_ID" + ",A.PUA_TYPE" +
            ", X.VDE_INVD, " +
            "X.RCV_WAREH_ID, RC.UNIT_NUM AS RCV_WAREH_NUM, RD.UNIT_NAME AS RCV_WAREH_NAME, "

            //申请方部门
            + "A.DEPT_ID, O.UNIT_NUM AS DEPT_NUM, P.UNIT_NAME AS DEPT_NAME, " +
            "X.ST_UNIT_ID, I2.UNIT_NUM AS ST_UNIT_NUM, I.UNIT_NAME AS ST_UNIT_NAME, X.ST_WAREH_ID, J.UNIT_NUM AS ST_WAREH_NUM, K.UNIT_NAME AS ST_WAREH_NAME, "

            //申请方自动申请标志
            + "X.PUA_AUTO_GEN, " +
            "X.PUA_GEN, " +

            //申请方自动审核标志
            "X.PUA_AUTO_CHK, " +
            "X.VDR_INVD, X.VENDER_ID, VR.UNIT_CODE AS VENDER_CODE, VR.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM, X.DELIV_WAREH_ID, DC.UNIT_NUM AS DELIV_WAREH_NUM, DD.UNIT_NAME AS DELIV_WAREH_NAME, X.END_UNIT_ID, L2.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, X.END_WAREH_ID, M.UNIT_NUM AS END_WAREH_NUM, N.UNIT_NAME "
            + "AS END_WAREH_NAME, X.SLA_AUTO_GEN, X.SLA_GEN, X.SLA_AUTO_CHK, " +
            "X.RQD_CTRL, X.PROD_CAT_ID, CA.PROD_CAT_NAME, X.ORD_TYPE, X.REQD_DATE, X.BXI_ENABLED, X.TTL_QTY" +
            ", X.TTL_BOX" + ", X.TTL_VAL, X.TTL_MKV, " +
            "X.OPR_ID, F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, X.OP_TIME, " +
            "A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, X.EFFECTIVE, X.PROGRESS, A.SUSPENDED, X.CANCELLED, X.REMARKS " +
            "FROM ((((((((((((((((((((((((PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) " +
            "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID = I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID = L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT N ON (X.ST_WAREH_ID = N.UNIT_ID)) " +
            "LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))" +
            "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID))  " +
            "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), puaBrief);
      }
      if (puaItem != null) {
        // Unlike get, the manufacturer placeholder is fixed to A.MFR_ID here and no product class
        // formula is applied. For a query that returns no rows, only the resulting columns matter.
        stmt.prepare(
            ("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
            "A.QTY_DIGIT, A.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.REQD_DATE, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.MK_UNIT_PRICE, A.QTY, A.VAL," +
            " (A.QTY - $IIF$(D.ALCD_QTY IS NULL, 0, D.ALCD_QTY)) AS TASK_QTY, (A.VAL - $IIF$(D.ALCD_VAL IS NULL, 0, D.ALCD_VAL)) AS TASK_VAL, " +
            "D.ALCD_QTY, D.ALCD_VAL, A.MKV, A.REMARKS, @MFR_ID@ AS MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME " +
            "FROM $@ACCESS@(((" +
            "$(" +
            "@REPLACE@" +
            ")" +
            " A LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT C ON (@MFR_ID@ = C.UNIT_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN (" +
            "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID," +
            " SUM(B.QTY) AS ALCD_QTY, SUM(B.VAL) AS ALCD_VAL " +
            "FROM PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM)" +
            " WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
            "GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID" +
            ") D ON (D.SRC_DOC_UNIT_ID = A.UNIT_ID AND " +
            "D.SRC_DOC_NUM = A.PUA_NUM AND D.PROD_ID = A.PROD_ID)" +
            "$@ACCESS@)$")
            .replace(
                "@MFR_ID@",
                "A.MFR_ID")
            .replace(
                "@REPLACE@",
                "SELECT A.UNIT_ID, A.PUA_NUM, B.PROD_ID, B.LINE_NUM, " +
                "B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, " +
                "B.MK_UNIT_PRICE, B.QTY, B.VAL, B.MKV, B.REMARKS, " +
                "C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                "D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, " +
                "D.SPEC_GRP_ID, D.MFR_ID, D.CTRL_UNIT_ID FROM (((PUA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) " +
                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                )
            + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), puaItem);
      }
      if (bxiAlloc != null) {
        // The box structure is built the same way: @MFR_ID@ becomes A.MFR_ID and @REPLACE@ becomes
        // the plain PSX_BXI select before WHERE 1 = 2 is appended.
        stmt.prepare(
            ("SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, " +
            "A.SPEC_GRP_ID, A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, A.UNIT_QTY, C.SAT_NUM, A.REQD_DATE," +
            " F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.MK_UNIT_PRICE, " +
            "A.BOX, (A.BOX- $IIF$(G.ALCD_BOX IS NULL, 0, G.ALCD_BOX)) AS TASK_BOX, G.ALCD_BOX, A.REMARKS, @MFR_ID@ AS MFR_ID, D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME, " +
            "E.UNIT_CODE AS BXI_UNIT_CODE, E.UNIT_NAME AS BXI_UNIT_NAME " +
            "FROM $@ACCESS@((((((" +
            "$(" +
            "@REPLACE@"
            + ")" +
            " A LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT D ON (@MFR_ID@ = D.UNIT_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT E ON (E.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
            "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN (" +
            "SELECT A.PSX_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
            "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
            "FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
            "GROUP BY A.PSX_NUM, B.PROD_CLS_ID " +
            ") F ON (A.PSX_NUM = F.PSX_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID)" +
            "$@ACCESS@)$" +
            " LEFT OUTER JOIN (" +
            "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION," +
            " SUM(B.BOX) AS ALCD_BOX " +
            "FROM PSC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM)" +
            " WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
            "GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION" +
            ") G ON (G.SRC_DOC_UNIT_ID = A.UNIT_ID AND " +
            "G.SRC_DOC_NUM = A.PUA_NUM AND G.PROD_CLS_ID = A.PROD_CLS_ID " +
            "AND G.COLOR_ID = A.COLOR_ID AND G.EGN_STR = A.EGN_STR AND G.EDITION = A.EDITION)" +
            "$@ACCESS@)$")
            .replace(
                "@MFR_ID@",
                "A.MFR_ID")
            .replace(
                "@REPLACE@",
                "SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, B.PROD_CLS_ID, " +
                "C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, C.MFR_ID, C.CTRL_UNIT_ID, " +
                "B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, B.REQD_DATE, B.BOX, B.REMARKS " +
                "FROM ((PUA A INNER JOIN PSX_BXI B ON (A.PSX_NUM = B.PSX_NUM)) " +
                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                )
            + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiAlloc);
      }
      // An array whose slots are all null skips the three queries, only closes the statement and
      // still returns true.
      stmt.close();
      //数据准备 END
      //Data Preparation END
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      return false;
    }
    return true;
  }

  // Looks up a purchase application document and loads its header, item and BXI detail record sets.
  public boolean get(Object arg, VariantHolder<Object> rsHolder, VariantHolder<String> msgHolder) throws RemoteException {
    // arg is the key {UNIT_ID, PUA_NUM}. A null rsHolder turns the call into an existence check:
    // only the header query runs, and whether it finds a row decides the result.
    try {
        BigDecimal unitId = (BigDecimal) ((Object[]) arg)[0];
        String entryId = (String) ((Object[]) arg)[1];

        // An empty holder receives three TransientRecordSets for the header, lines and box lines,
        // in that order.
        if (rsHolder != null && rsHolder.value == null) {
            rsHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
        }

        RecordSet puaRS;
        RecordSet puaDtlRS;
        RecordSet puaBxiRS;
        if (rsHolder != null) {
            puaRS = ((RecordSet[]) rsHolder.value)[0];
            puaDtlRS = ((RecordSet[]) rsHolder.value)[1];
            puaBxiRS = ((RecordSet[]) rsHolder.value)[2];
        } else {
            puaRS = puaDtlRS = puaBxiRS = null;
        }

        boolean recordExist = false;

        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

        // PSX_MANUFACTURER_SOURCE, matched ignoring case, chooses the manufacturer expression.
        // VENDER reads VENDER_ID from the UNIT_PROD_CLS row (alias B) for the unit and class,
        // CTRL_UNIT uses the class's CTRL_UNIT_ID, and any other value uses the class's MFR_ID.
        String psaMFRSrc = sysParameterHome.getValue("PSX_MANUFACTURER_SOURCE");

        String psaMFRSrcSql = psaMFRSrc.equalsIgnoreCase("VENDER") ? "B.VENDER_ID" :
          (psaMFRSrc.equalsIgnoreCase("CTRL_UNIT") ? "A.CTRL_UNIT_ID" : "A.MFR_ID");

        java.sql.Connection cn = TxUnit.getConnection();

        NamedStatement ps = new NamedStatement(cn);

        // Header query for one PUA. The inner joins require the PUA, its PSX and the owning
        // SYS_UNIT row; the left-joined lookups only supply labels and never remove the row.
        ps.prepare("SELECT A.UNIT_ID, " +
               "       B.UNIT_CODE, " +
               "       B.UNIT_NAME, " +
               "       A.PUA_NUM, " +
               "       A.PSX_NUM, " +
               "       X.DOC_DATE, " +
               "       X.PSX_TYPE, " +
               "       X.VENDEE_ID, " +
               "       A.PUA_TYPE, " +
               "       X.VDE_INVD, " +
               "       X.RCV_WAREH_ID, " +
               "       RC.UNIT_NUM AS RCV_WAREH_NUM, " +
               "       RD.UNIT_NAME AS RCV_WAREH_NAME, " +
               "       A.DEPT_ID, " +
               "       O.UNIT_NUM AS DEPT_NUM, " +
               "       P.UNIT_NAME AS DEPT_NAME, " +
               "       X.ST_UNIT_ID, " +
               "       I2.UNIT_NUM AS ST_UNIT_NUM, " +
               "       I.UNIT_NAME AS ST_UNIT_NAME, " +
               "       X.ST_WAREH_ID, " +
               "       J.UNIT_NUM AS ST_WAREH_NUM, " +
               "       K.UNIT_NAME AS ST_WAREH_NAME, " +
               "       X.PUA_AUTO_GEN, " +
               "       X.PUA_GEN, " +
               "       X.PUA_AUTO_CHK, " +
               "       X.VDR_INVD, " +
               "       X.VENDER_ID, " +
               "       VR.UNIT_CODE AS VENDER_CODE, " +
               "       VR.UNIT_NAME AS VENDER_NAME, " +
               "       A1.UNIT_NUM AS VENDER_NUM, " +
               "       X.DELIV_WAREH_ID, " +
               "       DC.UNIT_NUM AS DELIV_WAREH_NUM, " +
               "       DD.UNIT_NAME AS DELIV_WAREH_NAME, " +
               "       X.END_UNIT_ID, " +
               "       L2.UNIT_NUM AS END_UNIT_NUM, " +
               "       L.UNIT_NAME AS END_UNIT_NAME, " +
               "       X.END_WAREH_ID, " +
               "       M.UNIT_NUM AS END_WAREH_NUM, " +
               "       N.UNIT_NAME AS END_WAREH_NAME, " +
               "       X.SLA_AUTO_GEN, " +
               "       X.SLA_GEN, " +
               "       X.SLA_AUTO_CHK, " +
               "       X.RQD_CTRL, " +
               "       X.PROD_CAT_ID, " +
               "       CA.PROD_CAT_NAME, " +
               "       X.ORD_TYPE, " +
               "       X.REQD_DATE, " +
               "       X.BXI_ENABLED, " +
               "       X.TTL_QTY, " +
               "       X.TTL_BOX, " +
               "       X.TTL_VAL, " +
               "       X.TTL_MKV, " +
               "       X.OPR_ID, " +
               "       F.PRSNL_CODE AS OPR_CODE, " +
               "       F.FULL_NAME AS OPR_NAME, " +
               "       X.OP_TIME, " +
               "       A.CHKR_ID, " +
               "       G.PRSNL_NUM AS CHKR_NUM, " +
               "       H.FULL_NAME AS CHKR_NAME, " +
               "       A.CHK_TIME, " +
               "       X.EFFECTIVE, " +
               "       X.PROGRESS, " +
               "       A.SUSPENDED, " +
               "       X.CANCELLED, " +
               "       X.REMARKS " +
               "FROM   ((((((((((((((((((((((((PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) INNER JOIN " +
               "       SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))  " +
               "       LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) " +
               "       LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID))  " +
               "       LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
               "       LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID))  " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID=I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID))  " +
               "       LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID))  " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID))    " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID=L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID))  " +
               "       LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID)) " +
               "       LEFT OUTER JOIN SYS_UNIT N ON (X.END_WAREH_ID = N.UNIT_ID))  " +
               "       LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))" +
               "       LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID))   " +
               "       LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID))  " +
               " WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");

        ps.setBigDecimal("UNIT_ID", unitId);

        ps.setString("PUA_NUM", entryId);

        ResultSet rs = ps.executeQuery();

        // With a header record set, existence is judged by its row count after loading. Without
        // one, rs.next answers directly and the result set is closed.
        if (puaRS != null) {
            RecordSetHelper.loadFromResultSet(rs, puaRS);

            recordExist = puaRS.recordCount() > 0;
        } else {
            recordExist = rs.next();

            rs.close();
        }

        if (puaDtlRS != null) {
            // The inner row source is the PSX_DTL select passed through DocProductClassSQLExtender
            // with the SLA formula and alias D, which is the PROD_CLS alias in that select. The
            // outer template gets the PUA formula with alias A, the inner row source's alias.
            String puaDtlFormula = DocProductClassSQLExtender.getFormula("SLA");

            puaDtlFormula = DocProductClassSQLExtender.extend(puaDtlFormula,
                                    "SELECT A.UNIT_ID, " +
                                    "		A.PUA_NUM, " +
                                    "		B.PROD_ID, " +
                                    "		B.LINE_NUM, " +
                                    "		B.ROW_NUM, " +
                                    "		B.REQD_DATE, " +
                                    "		B.UNIT_PRICE, " +
                                    "		B.DISC_RATE, " +
                                    "		B.FNL_PRICE, " +
                                    "		B.MK_UNIT_PRICE, " +
                                    "		B.QTY, " +
                                    "		B.VAL, " +
                                    "		B.MKV, " +
                                    "		B.REMARKS, " +
                                    "		C.PROD_CODE, " +
                                    "		C.COLOR_ID, " +
                                    "		C.EDITION, " +
                                    "		C.SPEC_ID, " +
                                    "		D.PROD_CLS_ID, " +
                                    "		D.PROD_CLS_CODE, " +
                                    "		D.PROD_NAME, " +
                                    "		D.QTY_DIGIT, " +
                                    "		D.SPEC_GRP_ID, " +
                                    "		D.MFR_ID, " +
                                    "		D.CTRL_UNIT_ID " +
                                    "FROM (((PUA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) " +
                                    "		INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                                    "		INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ", "D");

            String puaDtlSql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PUA"),
                                    "SELECT A.PROD_ID, " +
                                    "		A.PROD_CODE, " +
                                    "		A.PROD_CLS_ID, " +
                                    "		A.PROD_CLS_CODE, " +
                                    "		A.PROD_NAME, " +
                                    "		A.QTY_DIGIT, " +
                                    "		A.SPEC_GRP_ID, " +
                                    "		A.COLOR_ID, " +
                                    "		A.EDITION, " +
                                    "		A.SPEC_ID, " +
                                    "		A.LINE_NUM, " +
                                    "		A.ROW_NUM, " +
                                    "		A.REQD_DATE, " +
                                    "		A.UNIT_PRICE, " +
                                    "		A.DISC_RATE, " +
                                    "		A.FNL_PRICE, " +
                                    "		A.MK_UNIT_PRICE, " +
                                    "		A.QTY, " +
                                    "		A.VAL, " +
                                    "		(A.QTY - $IIF$(D.ALCD_QTY IS NULL, 0, D.ALCD_QTY)) AS TASK_QTY, " +
                                    "		(A.VAL - $IIF$(D.ALCD_VAL IS NULL, 0, D.ALCD_VAL)) AS TASK_VAL, " +
                                    "		D.ALCD_QTY, " +
                                    "		D.ALCD_VAL, " +
                                    "		A.MKV, " +
                                    "		A.REMARKS, " +
                                    "		@MFR_ID@ AS MFR_ID, " +
                                    "		C.UNIT_CODE AS MFR_CODE, " +
                                    "		C.UNIT_NAME AS MFR_NAME " +
                                    "FROM $@ACCESS@((($(@REPLACE@) A LEFT OUTER JOIN UNIT_PROD_CLS B ON " +
                                    "		(A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT C ON " +
                                    "		(@MFR_ID@ = C.UNIT_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
                                    "		(SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID, SUM(B.QTY) AS ALCD_QTY, SUM(B.VAL) AS ALCD_VAL FROM " +
                                    "				PSC A INNER JOIN PSC_DTL B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
                                    "				GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_ID) D ON " +
                                    "		(D.SRC_DOC_UNIT_ID = A.UNIT_ID AND D.SRC_DOC_NUM = A.PUA_NUM AND D.PROD_ID = A.PROD_ID)$@ACCESS@)$",
                                    "A");

            // The manufacturer placeholder is replaced before the inner select is spliced in, so
            // only the occurrences in the outer text are rewritten.
            puaDtlSql = puaDtlSql.replace("@MFR_ID@", psaMFRSrcSql);

            puaDtlSql = puaDtlSql.replace("@REPLACE@", puaDtlFormula);

            // The WHERE follows the outer FROM, so A.UNIT_ID and A.PUA_NUM refer to the inner row
            // source, which carries both key columns.
            puaDtlSql = puaDtlSql + " WHERE A.UNIT_ID = :UNIT_ID " +
                    " AND A.PUA_NUM = :PUA_NUM";

            ps.prepare(puaDtlSql);

            ps.setBigDecimal("UNIT_ID", unitId);

            ps.setString("PUA_NUM", entryId);

            rs = ps.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, puaDtlRS);
        }

        if (puaBxiRS != null) {
            // Box lines follow the same two-level pattern, with the SLA formula applied to the
            // PSX_BXI select on alias C, its PROD_CLS alias.
            String puaBxiFormula = DocProductClassSQLExtender.getFormula("SLA");

            puaBxiFormula = DocProductClassSQLExtender.extend(puaBxiFormula,
                                     "SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, " +
                                     "	C.MFR_ID, C.CTRL_UNIT_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, B.UNIT_QTY, " +
                                     "	B.REQD_DATE, B.BOX, B.REMARKS " +
                                     "FROM ((PUA A INNER JOIN PSX_BXI B ON (A.PSX_NUM = B.PSX_NUM)) " +
                                     "		INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ", "C");

          String puaBxiSql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PUA"),
                                     "SELECT A.UNIT_ID, A.PUA_NUM, A.PSX_NUM, A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, " +
                                     "	A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, A.SAT_ID, A.UNIT_QTY, C.SAT_NUM, " +
                                     "	A.REQD_DATE, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.MK_UNIT_PRICE, A.BOX, (A.BOX- " +
                                     "	$IIF$(G.ALCD_BOX IS NULL, 0, G.ALCD_BOX)) AS TASK_BOX, G.ALCD_BOX, A.REMARKS, @MFR_ID@ AS MFR_ID, " +
                                     "	D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME, E.UNIT_CODE AS BXI_UNIT_CODE, " +
                                     "	E.UNIT_NAME AS BXI_UNIT_NAME " +
                                     "FROM $@ACCESS@(((((($(@REPLACE@) A LEFT OUTER JOIN UNIT_PROD_CLS B ON " +
                                     "	(A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN SAT C ON " +
                                     "	(A.SAT_ID = C.SAT_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT D ON " +
                                     "	(@MFR_ID@ = D.UNIT_ID)$@ACCESS@)$ LEFT OUTER JOIN SYS_UNIT E ON " +
                                     "	(E.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))$@ACCESS@)$ LEFT OUTER JOIN " +
                                     "	(SELECT A.PSX_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, " +
                                     "			MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
                                     "	FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSX_NUM, B.PROD_CLS_ID " +
                                     "	) F ON (A.PSX_NUM = F.PSX_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
                                     "	(SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION, " +
                                     "			SUM(B.BOX) AS ALCD_BOX " +
                                     "	FROM PSC A INNER JOIN PSC_BXI B ON (A.PSC_NUM = B.PSC_NUM) " +
                                     "	WHERE A.SRC_DOC_TYPE = 'PUA' AND A.CANCELLED = 'F' " +
                                     "	GROUP BY A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EGN_STR, B.EDITION) G ON " +
                                     "	(G.SRC_DOC_UNIT_ID = A.UNIT_ID AND G.SRC_DOC_NUM = A.PUA_NUM AND G.PROD_CLS_ID = A.PROD_CLS_ID " +
                                     "		AND G.COLOR_ID = A.COLOR_ID AND G.EGN_STR = A.EGN_STR AND G.EDITION = A.EDITION)$@ACCESS@)$",
                                     "A");

          // The manufacturer expression chosen from PSX_MANUFACTURER_SOURCE is used for the box
          // lines as well.
          puaBxiSql = puaBxiSql.replace("@MFR_ID@", psaMFRSrcSql);

          puaBxiSql = puaBxiSql.replace("@REPLACE@", puaBxiFormula);

          puaBxiSql = puaBxiSql + " WHERE A.UNIT_ID = :UNIT_ID " +
                  " AND A.PUA_NUM = :PUA_NUM ";

          ps.prepare(puaBxiSql);

          ps.setBigDecimal("UNIT_ID", unitId);

          ps.setString("PUA_NUM", entryId);

          rs = ps.executeQuery();

          RecordSetHelper.loadFromResultSet(rs, puaBxiRS);
        }

        // A missing document is not treated as an error. msgHolder gets MSG_DOC_DOES_NOT_EXIST
        // with the PUA caption and number, and false is returned after the line queries have run
        // regardless.
        if (!recordExist)
            msgHolder.value = MessageFormat.format(DataModel.getDefault().
                     getSentence("MSG_DOC_DOES_NOT_EXIST"),
                     DataModel.getDefault().getCaption("PUA"), entryId);

        ps.close();

        return recordExist;
    } catch (Exception e) {
        // Unlike the other methods, failures here are raised as RemoteException instead of being
        // reported through a false return and msgHolder.
        throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object inParam,VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // resultHolder.value must already be the RecordSet that receives the rows.
      RecordSet resultSet = (RecordSet) resultHolder.value;
      HashMap fieldMap = new HashMap();
      // fieldMap translates record field names into the qualified columns of the query below, so
      // composeSql can apply client conditions and ordering to them.
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("PUA_NUM", "A.PUA_NUM");
      fieldMap.put("PSX_TYPE", "X.PSX_TYPE");
      fieldMap.put("VENDEE_ID", "X.VENDEE_ID");
      fieldMap.put("DOC_DATE", "X.DOC_DATE");
      fieldMap.put("PUA_TYPE", "A.PUA_TYPE");
      fieldMap.put("RCV_WAREH_ID", "X.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "RC.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "RD.UNIT_NAME");
      fieldMap.put("DEPT_ID", "A.DEPT_ID");
      fieldMap.put("DEPT_NUM", "O.UNIT_NUM");
      fieldMap.put("DEPT_NAME", "P.UNIT_NAME");
      fieldMap.put("ST_UNIT_ID", "X.ST_UNIT_ID");
      fieldMap.put("ST_UNIT_NUM", "I2.UNIT_NUM");
      fieldMap.put("ST_UNIT_NAME", "I.UNIT_NAME");
      fieldMap.put("ST_WAREH_ID", "X.ST_WAREH_ID");
      fieldMap.put("ST_WAREH_NUM", "J.UNIT_NUM");
      fieldMap.put("ST_WAREH_NAME", "K.UNIT_NAME");
      fieldMap.put("RQD_CTRL", "X.RQD_CTRL");
      fieldMap.put("REQD_DATE", "X.REQD_DATE");
      fieldMap.put("BXI_ENABLED", "X.BXI_ENABLED");
      fieldMap.put("PUA_AUTO_GEN", "X.PUA_AUTO_GEN");
      fieldMap.put("PUA_AUTO_CHK", "X.PUA_AUTO_CHK");
      fieldMap.put("VENDER_ID", "X.VENDER_ID");
      fieldMap.put("VENDER_CODE", "VR.UNIT_CODE");
      fieldMap.put("VENDER_NUM", "A1.UNIT_NUM");
      fieldMap.put("VENDER_NAME", "VR.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "X.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "DC.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "DD.UNIT_NAME");
      fieldMap.put("END_UNIT_ID", "X.END_UNIT_ID");
      fieldMap.put("END_UNIT_NUM", "L2.UNIT_NUM");
      fieldMap.put("END_UNIT_NAME", "L.UNIT_NAME");
      fieldMap.put("END_WAREH_ID", "X.END_WAREH_ID");
      fieldMap.put("END_WAREH_NUM", "M.UNIT_NUM");
      fieldMap.put("END_WAREH_NAME", "N.UNIT_NAME");
      fieldMap.put("VDR_INVD", "X.VDR_INVD");
      fieldMap.put("SLA_GEN", "X.SLA_GEN");
      fieldMap.put("PROD_CAT_ID", "X.PROD_CAT_ID");
      fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
      fieldMap.put("ORD_TYPE", "X.ORD_TYPE");
      fieldMap.put("SLA_AUTO_GEN", "X.SLA_AUTO_GEN");
      fieldMap.put("SLA_AUTO_CHK", "X.SLA_AUTO_CHK");
      fieldMap.put("TTL_QTY", "X.TTL_QTY");
      fieldMap.put("TTL_BOX", "X.TTL_BOX");
      fieldMap.put("TTL_VAL", "X.TTL_VAL");
      fieldMap.put("TTL_MKV", "X.TTL_MKV");
      fieldMap.put("OPR_ID", "X.OPR_ID");
      fieldMap.put("OPR_CODE", "F.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "F.FULL_NAME");
      fieldMap.put("OP_TIME", "X.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "G.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "H.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("EFFECTIVE", "X.EFFECTIVE");
      fieldMap.put("PROGRESS", "X.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "X.CANCELLED");
      fieldMap.put("REMARKS", "X.REMARKS");
			
      // 获取授权信息
      String p = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      // The filter always starts with the session owner's unit. The privilege and starting-date
      // parts are appended with AND.
      StringBuffer filterBuffer = new StringBuffer();
      filterBuffer.append("A.UNIT_ID = :UNIT_ID");
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // 获取商家编码
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
      // 取得授权
      VariantHolder rtnFlag = new VariantHolder();
      VariantHolder out = new VariantHolder();
      SysUserPaHome iSysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!iSysUserPaHome.examine(null, "PURCHASE_APPLICATION_VIEW", rtnFlag, out, errorHolder)) {
        throw new Exception(errorHolder.value);
      }
      // Same privilege clause as listCandidate, but on the PSX alias X. With ids 101,205 and an
      // unrecognised parameter value, the filter becomes A.UNIT_ID = :UNIT_ID AND (X.VENDER_ID IN
      // (101,205) OR X.RCV_WAREH_ID IN (101,205)).
      if (!((Boolean) rtnFlag.value).booleanValue()) {
        BigDecimal[] rtnOwnerKeys = (BigDecimal[]) out.value;
        if (filterBuffer.length() > 0) {
          filterBuffer.append(" AND ");
        }
        StringBuffer unitIdFilterBuffer = new StringBuffer();
        for (int i = 0; i < rtnOwnerKeys.length; i++) {
          if (i > 0)
            unitIdFilterBuffer.append(",");
          unitIdFilterBuffer.append(rtnOwnerKeys[i]);
        }
        filterBuffer.append("(");
        if (p.equals("VENDER")) {
          filterBuffer.append("X.VENDER_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+")");
        } else if (p.equals("WAREHOUSE")) {
          filterBuffer.append("X.RCV_WAREH_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+")");
        } else if (p.equals("VENDER AND WAREHOUSE")) {
          filterBuffer.append("X.VENDER_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+") ");
          filterBuffer.append("AND X.RCV_WAREH_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+")");
        } else {
          filterBuffer.append("X.VENDER_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+") ");
          filterBuffer.append("OR X.RCV_WAREH_ID IN (");
          filterBuffer.append(unitIdFilterBuffer+")");
        }
        filterBuffer.append(")");
      }
      VariantHolder startingDate = new VariantHolder();
      // getStartingDate may set a lower bound on document dates for this user; a null value means
      // no bound. The date is written as an eight-digit yyyyMMdd literal inside $STRTODATE$, and
      // documents dated before it are left out.
      if (!iSysUserPaHome.getStartingDate(null, startingDate, errorHolder))
        throw new Exception(errorHolder.value);
      if (startingDate.value != null) {
        if (filterBuffer.length() > 0)
          filterBuffer.append(" AND ");
        filterBuffer.append(
            "(X.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
      }
      // Same header columns and joins as get, without the key condition, so listed rows and loaded
      // documents share one layout.
      String sql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PUA_NUM, A.PSX_NUM, "
          + "X.DOC_DATE, X.PSX_TYPE, X.VENDEE_ID,A.PUA_TYPE, X.VDE_INVD, X.RCV_WAREH_ID,"
          + " RC.UNIT_NUM AS RCV_WAREH_NUM, RD.UNIT_NAME AS RCV_WAREH_NAME, A.DEPT_ID, O.UNIT_NUM AS DEPT_NUM,"
          + " P.UNIT_NAME AS DEPT_NAME, X.ST_UNIT_ID, I2.UNIT_NUM AS ST_UNIT_NUM, I.UNIT_NAME AS ST_UNIT_NAME,"
          + " X.ST_WAREH_ID, J.UNIT_NUM AS ST_WAREH_NUM, K.UNIT_NAME AS ST_WAREH_NAME, X.PUA_AUTO_GEN, X.PUA_GEN,"
          + " X.PUA_AUTO_CHK, X.VDR_INVD, X.VENDER_ID, VR.UNIT_CODE AS VENDER_CODE, VR.UNIT_NAME AS VENDER_NAME,"
          + " A1.UNIT_NUM AS VENDER_NUM, X.DELIV_WAREH_ID, DC.UNIT_NUM AS DELIV_WAREH_NUM, DD.UNIT_NAME AS DELIV_WAREH_NAME,"
          + " X.END_UNIT_ID, L2.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, X.END_WAREH_ID,"
          + " M.UNIT_NUM AS END_WAREH_NUM, N.UNIT_NAME AS END_WAREH_NAME, X.SLA_AUTO_GEN, X.SLA_GEN,"
          + " X.SLA_AUTO_CHK, X.RQD_CTRL, X.PROD_CAT_ID, CA.PROD_CAT_NAME, X.ORD_TYPE,"
          + " X.REQD_DATE, X.BXI_ENABLED, X.TTL_QTY, X.TTL_BOX, X.TTL_VAL, X.TTL_MKV,"
          + " X.OPR_ID, F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, X.OP_TIME,"
          + " A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, A.CHK_TIME, X.EFFECTIVE,"
          + " X.PROGRESS, A.SUSPENDED, X.CANCELLED, X.REMARKS FROM (((((((((((((((((((((((("
          + "PUA A INNER JOIN PSX X ON (A.PSX_NUM = X.PSX_NUM)) INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
          + " LEFT OUTER JOIN WAREH R ON (X.RCV_WAREH_ID = R.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER RC ON (R.OWNER_ID = RC.OWNER_ID AND R.WAREH_ID = RC.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT RD ON (X.RCV_WAREH_ID = RD.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT VR ON (X.VENDER_ID = VR.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (X.VENDEE_ID = A1.OWNER_ID AND X.VENDER_ID = A1.UNIT_ID)) LEFT OUTER JOIN WAREH D ON (X.DELIV_WAREH_ID = D.WAREH_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER DC ON (D.OWNER_ID = DC.OWNER_ID AND D.WAREH_ID = DC.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT DD ON (X.DELIV_WAREH_ID = DD.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL F ON (X.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I2 ON (X.VENDER_ID = I2.OWNER_ID AND X.ST_UNIT_ID = I2.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT I ON (X.ST_UNIT_ID = I.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER J ON (X.ST_UNIT_ID = J.OWNER_ID AND X.ST_WAREH_ID = J.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT K ON (X.ST_WAREH_ID = K.UNIT_ID))" 
          + " LEFT OUTER JOIN SYS_UNIT_OWNER L2 ON (X.VENDEE_ID = L2.OWNER_ID AND X.END_UNIT_ID = L2.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT L ON (X.END_UNIT_ID = L.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER M ON (X.END_UNIT_ID = M.OWNER_ID AND X.END_WAREH_ID = M.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT N ON (X.END_WAREH_ID = N.UNIT_ID))" 
          + " LEFT OUTER JOIN PROD_CAT CA ON (X.PROD_CAT_ID = CA.PROD_CAT_ID))" 
          + "LEFT OUTER JOIN SYS_UNIT_OWNER O ON (A.DEPT_ID = O.UNIT_ID AND A.UNIT_ID = O.OWNER_ID))"
          + " LEFT OUTER JOIN SYS_UNIT P ON (A.DEPT_ID = P.UNIT_ID)) ";
      // 加入行过滤条件
      ProvideHelper.composeSql(namedStatement,
          sql, 
          filterBuffer.toString(),
          "", "", 
          "A.PUA_NUM", inParam, fieldMap);
      // Only UNIT_ID is bound here, because the privilege and date parts were written into the SQL
      // text as literals.
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      ResultSet resultSetObject = namedStatement.executeQuery();
      RecordSetHelper.loadFromResultSet(resultSetObject, resultSet);
      namedStatement.close();
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
    return true;
  }

  public boolean add(Object supplement, Object recordSets, VariantHolder<Object> keys,
      VariantHolder<Object> supplementRecordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    // recordSets is a DeltaRecordSet[] holding the header, the PSX_DTL lines and the PSX_BXI
    // lines, and all three slots must be non-null. The header row is saved into both PSX and PUA,
    // so one add creates the shared PSX, its PUA and their lines within the caller's transaction.
    try {
      DeltaRecordSet parentRecordSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet childRecordSet_1 = ((DeltaRecordSet[]) recordSets)[2];
      // Exactly one header record is accepted, and it must be in state 1; modify demands state 2
      // instead.
      if (parentRecordSet.recordCount() != 1 || parentRecordSet.getState(0) != 1)
        throw new IllegalArgumentException();
      SysParameterHome sysParameterHome =
          WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sysParameterHome
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      // The privilege check uses the vender and receiving warehouse the client entered. It runs
      // before any number is drawn, so a refused add consumes no sequence value.
      BigDecimal venderId = parentRecordSet.getNewRecord(0).getField("VENDER_ID").getNumber();
      BigDecimal rcvWarehId = parentRecordSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      // PURCHASE_APPLICATION_ADD is checked with the same four-way rule as in confirmCandidate.
      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)
            || !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      } else {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId,
            errorMessage)
            && !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      }
      String lPsxNum = "";
      boolean psUniqued = BoolStr.getBoolean(sysParameterHome
          .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
      SysRefNumberHome sysRefNumberHome =
          WaiterFactory.getWaiter(SysRefNumberHome.class);
      // A PSX number is drawn from the global PSX_NUM sequence first. If the supplement's element
      // 1 is set, it becomes the PUA number, and with shared numbering the PSX takes it too.
      // Without a supplement, shared numbering copies the PSX number into the PUA. Otherwise the
      // PUA number comes from the unit's PUA_NUM sequence, so PSX and PUA get independent numbers.
      String psxNum = (String) sysRefNumberHome.fetch("PSX_NUM", Global.GLOBAL_ID, 1),
          puaNum;
      if (supplement != null && ((Object[]) supplement)[1] != null) {
        puaNum = (String) (((Object[]) supplement)[1]);
        if (psUniqued) {
          psxNum = puaNum;
        }
      } else if (psUniqued) {
        puaNum = psxNum;
      } else {
        puaNum = (String) sysRefNumberHome.fetch("PUA_NUM", unitId, 1);
      }
      // keys returns {owner unit, PUA number}. The PUA's unit is the session owner, not a value
      // taken from the record.
      keys.value = new Object[] {unitId, puaNum};
      Date sysDate = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      parentRecordSet.getNewRecord(0).getField("PSX_NUM").setString(psxNum);
      parentRecordSet.getNewRecord(0).getField("PUA_AUTO_GEN").setString("F");
      parentRecordSet.getNewRecord(0).getField("PUA_AUTO_CHK").setString("F");
      VariantHolder<Object> domainValue = new VariantHolder<Object>();
      domainValue.value = null;
      // The boolean returned by SysDomainHome.get for the vender is stored in VDR_INVD as a T or F
      // string. When it is false, SLA_AUTO_GEN is forced to F, so confirm does not try to generate
      // a sales application.
      boolean poider = WaiterFactory
          .getWaiter(SysDomainHome.class).get(venderId, domainValue, errorMessage);
      parentRecordSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(poider));
      if (!poider) {
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
      }
      parentRecordSet.getNewRecord(0).getField("SLA_GEN").setString("F");
      if (parentRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        parentRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
      }
      // Totals start at zero and are replaced below by sums over the saved lines; a document saved
      // without lines keeps zero totals.
      parentRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
      parentRecordSet.getNewRecord(0).getField("OPR_ID")
          .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      parentRecordSet.getNewRecord(0).getField("OPR_CODE")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      parentRecordSet.getNewRecord(0).getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      parentRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
      parentRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      parentRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      parentRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      parentRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");
      // foreignKeyValues supplies columns absent from the record set: the new key, VENDEE_ID set
      // to the owner itself, and VDE_INVD and PUA_GEN set to 'T'. The same header record is saved
      // twice, first into PSX and then into PUA, with CHKR_ID and CHK_TIME omitted both times.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("PUA_NUM", puaNum);
      foreignKeyValues.put("VENDEE_ID", unitId);
      foreignKeyValues.put("VDE_INVD", "T");
      foreignKeyValues.put("PUA_GEN", "T");
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "PSX";
      resolveHelper.option = 1;
      resolveHelper.omitFields =
          new String[] {"CHKR_ID", "CHK_TIME"};
      resolveHelper.save(parentRecordSet);
      resolveHelper.table = "PUA";
      resolveHelper.save(parentRecordSet);
      if (childRecordSet.recordCount() > 0) {
        resolveHelper.table = "PSX_DTL";
        // The helper holds a reference to this same map, so clearing it and adding PSX_NUM makes
        // the lines' foreign key the PSX number alone.
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum);
        resolveHelper.save(childRecordSet);
        // After the lines are saved, aggregate sums QTY, VAL and MKV into the PSX totals. The
        // returned sums are copied into the header record so the returned delta shows them; for
        // lines of 2 and 3 units, TTL_QTY becomes 5.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");
        aggregates[2] = new ResolveHelper.Aggregate(
            0, "MKV", "TTL_MKV");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) objects[0]);
          parentRecordSet.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) objects[1]);
          parentRecordSet.getNewRecord(0).getField("TTL_MKV")
              .setNumber((BigDecimal) objects[2]);
        }
      }
      if (childRecordSet_1.recordCount() > 0) {
        resolveHelper.table = "PSX_BXI";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum);
        // The EigenStringHome listener is attached only while the box lines are saved and is then
        // cleared, so later saves on this helper run without it.
        resolveHelper.listener =
            WaiterFactory.getWaiter(
                EigenStringHome.class).getResolveListener();
        resolveHelper.save(childRecordSet_1);
        resolveHelper.listener = null;
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "BOX", "TTL_BOX");
        // Box totals are summed into TTL_BOX the same way as the line totals.
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_BOX")
              .setNumber((BigDecimal) objects[0]);
        }
      }
      // Five delta sets are returned: the first three hold the saved header, lines and box lines,
      // and the last two stay empty.
      DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(parentRecordSet, newRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecordSets[1]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet_1, newRecordSets[2]);
      supplementRecordSets.value = newRecordSets;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean modify(Object supplement, Object recordSets, VariantHolder<Object> keys,
      VariantHolder<Object> supplementRecordSets, VariantHolder<String> errorMessage)
      throws RemoteException {
    // Uses the same three-slot layout as add. supplement is the document's current key; keys.value
    // carries a new key when the client renamed the document, or null to keep the old one.
    try {
      DeltaRecordSet parentRecordSet = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet childRecordSet = ((DeltaRecordSet[]) recordSets)[1];
      DeltaRecordSet childRecordSet_1 = ((DeltaRecordSet[]) recordSets)[2];
      // Exactly one header record is accepted, and it must be in state 2.
      if (parentRecordSet.recordCount() != 1
          || parentRecordSet.getState(0) != 2)
        throw new IllegalArgumentException();
      SysUserPaHome sysUserPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      SysParameterHome sysParameterHome =
          WaiterFactory.getWaiter(SysParameterHome.class);
      String purchaseDataPrivilegeField = sysParameterHome
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      BigDecimal venderId = parentRecordSet.getNewRecord(0).getField("VENDER_ID").getNumber();
      BigDecimal rcvWarehId = parentRecordSet.getNewRecord(0).getField("RCV_WAREH_ID").getNumber();
      // Privilege is checked with PURCHASE_APPLICATION_MODIFY on the vender and warehouse taken
      // from the edited record.
      if (purchaseDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
            errorMessage)) {
          throw new Exception(errorMessage.value);
        }
      } else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)
            || !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      } else {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", venderId,
            errorMessage)
            && !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_MODIFY", rcvWarehId,
                errorMessage))
          throw new Exception(errorMessage.value);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      String puaNum_1 = (String) (((Object[]) supplement)[1]),
          psxNum_1 = null;
      // With no new key, the current key is reused and nothing is renamed.
      if (keys.value == null) {
        keys.value = supplement;
      } else {
        // The key was changed: rename the application and, when numbers are shared, its document
        BigDecimal unitId_1 = (BigDecimal) (((Object[]) supplement)[0]),
            unitId_2 = (BigDecimal) (((Object[]) keys.value)[0]);
        String puaNum_2 = (String) (((Object[]) keys.value)[1]);
        // A rename happens only when the unit or the number differs, for example P001 becoming
        // P002. The PUA row gets the new key. With shared numbering, the PSX and its child tables
        // SLA, PSX_DTL and PSX_BXI move to the new number, and if the old record shows SLA_GEN,
        // the sales application keyed {vender, old number} is renamed too. childTables is then
        // reset so later steps do not cascade.
        if (unitId_1.compareTo(unitId_2) != 0 || !puaNum_1.equals(puaNum_2)) {
          resolveHelper.table = "PUA";
          resolveHelper.changeKey(supplement, keys.value);
          if (BoolStr.getBoolean(sysParameterHome
              .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
            resolveHelper.table = "PSX";
            resolveHelper.childTables = new String[] {"SLA",
                "PSX_DTL", "PSX_BXI"};
            resolveHelper.changeKey(puaNum_1, puaNum_2);
            psxNum_1 = puaNum_2;
            resolveHelper.childTables = null;
            if (BoolStr.getBoolean(parentRecordSet.getOldRecord(0).getField("SLA_GEN").getString())) {
              resolveHelper.table = "SLA";
              resolveHelper.changeKey(new Object[] {venderId, puaNum_1},
                  new Object[] {venderId, puaNum_2});
            }
          }
        }
      }
      BigDecimal unitId = (BigDecimal) (((Object[]) keys.value)[0]);
      String puaNum = (String) (((Object[]) keys.value)[1]);
      // Without a PSX rename, the PSX number comes from the record's old values and is forced into
      // the new record, so the save below cannot move the PUA onto another PSX.
      if (psxNum_1 == null) {
        psxNum_1 = parentRecordSet.getOldRecord(0).getField("PSX_NUM").getString();
      }
      parentRecordSet.getNewRecord(0).getField("PSX_NUM").setString(psxNum_1);
      // Only the session owner may modify its own PUA; any other unit in the key ends the call
      // with IllegalArgumentException and a false return. The comparison uses equals, so
      // BigDecimal values of different scale, such as 12 and 12.0, count as different.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }
      NamedStatement namedStatement =
          new NamedStatement(TxUnit.getConnection());
      // This update sets SUSPENDED to itself and so changes nothing. Its row count is 1 only when
      // the PUA exists under the final key and is not suspended.
      namedStatement.prepare("UPDATE PUA" + " SET " + "SUSPENDED = SUSPENDED" + " WHERE "
          + "UNIT_ID = :UNIT_ID AND " + "PUA_NUM = :PUA_NUM AND " + "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("PUA_NUM", puaNum);
      namedStatement.setString("SUSPENDED", "F");
      if (namedStatement.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));
      }
      // Likewise, the PSX must still be at progress "PG" and not cancelled, so a document that has
      // been confirmed cannot be edited.
      namedStatement.prepare("UPDATE PSX" + " SET " + "PROGRESS = PROGRESS" + " WHERE "
          + "PSX_NUM = :PSX_NUM AND " + "PROGRESS = :PROGRESS AND " + "CANCELLED = :CANCELLED");
      namedStatement.setString("PSX_NUM", psxNum_1);
      namedStatement.setString("PROGRESS", "PG");
      namedStatement.setString("CANCELLED", "F");
      if (namedStatement.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));
      }
      Date sysDate = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
      VariantHolder<Object> domainValue = new VariantHolder<Object>();
      domainValue.value = null;
      // VDR_INVD and SLA_AUTO_GEN are refreshed from the vender's domain as in add, because the
      // edited record may name a different vender.
      boolean poider = WaiterFactory
          .getWaiter(SysDomainHome.class).get(venderId, domainValue, errorMessage);
      parentRecordSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(poider));
      if (!poider) {
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
        parentRecordSet.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
      }
      if (parentRecordSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
        parentRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
      }
      parentRecordSet.getNewRecord(0).getField("OPR_ID")
          .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      parentRecordSet.getNewRecord(0).getField("OPR_CODE")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      parentRecordSet.getNewRecord(0).getField("OPR_NAME")
          .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      parentRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
      resolveHelper.table = "PSX";
      resolveHelper.option = 1;
      HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
      foreignKeyValues.put("PSX_NUM", psxNum_1);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      // Status, link and checker columns are omitted from the PSX save, so an edit cannot change
      // progress, flags or the vendee; the remaining header fields are written.
      resolveHelper.omitFields = new String[] {"VENDEE_ID",
          "VDE_INVD", "PUA_AUTO_GEN", "PUA_GEN", "PUA_AUTO_CHK",
          "SLA_GEN", "SLA_AUTO_CHK", "CHKR_ID", "CHK_TIME",
          "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
      resolveHelper.save(parentRecordSet);
      // The same header record is then saved into PUA, keyed by unit and number.
      foreignKeyValues.clear();
      foreignKeyValues.put("UNIT_ID", unitId);
      foreignKeyValues.put("PUA_NUM", puaNum);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      resolveHelper.table = "PUA";
      resolveHelper.save(parentRecordSet);
      // Lines, box lines and the total recomputation follow the same steps as in add, keyed by the
      // PSX number as it stands after any rename.
      if (childRecordSet.recordCount() > 0) {
        resolveHelper.table = "PSX_DTL";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum_1);
        resolveHelper.save(childRecordSet);
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[3];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "QTY", "TTL_QTY");
        aggregates[1] = new ResolveHelper.Aggregate(
            0, "VAL", "TTL_VAL");
        aggregates[2] = new ResolveHelper.Aggregate(
            0, "MKV", "TTL_MKV");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_QTY")
              .setNumber((BigDecimal) objects[0]);
          parentRecordSet.getNewRecord(0).getField("TTL_VAL")
              .setNumber((BigDecimal) objects[1]);
          parentRecordSet.getNewRecord(0).getField("TTL_MKV")
              .setNumber((BigDecimal) objects[2]);
        }
      }
      if (childRecordSet_1.recordCount() > 0) {
        resolveHelper.table = "PSX_BXI";
        foreignKeyValues.clear();
        foreignKeyValues.put("PSX_NUM", psxNum_1);
        resolveHelper.listener =
            WaiterFactory.getWaiter(
                EigenStringHome.class).getResolveListener();
        resolveHelper.save(childRecordSet_1);
        resolveHelper.listener = null;
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(
            0, "BOX", "TTL_BOX");
        Object[] objects = resolveHelper.aggregate(aggregates, "PSX");
        if (parentRecordSet.recordCount() == 1) {
          parentRecordSet.getNewRecord(0).getField("TTL_BOX")
              .setNumber((BigDecimal) objects[0]);
        }
      }
      // Returns the saved sets in the same five-slot shape as add.
      DeltaRecordSet[] newRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(parentRecordSet, newRecordSets[0]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet, newRecordSets[1]);
      RecordSetHelper.saveToDeltaRecordSet(childRecordSet_1, newRecordSets[2]);
      supplementRecordSets.value = newRecordSets;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean remove(Object key, VariantHolder<String> msg)
      throws RemoteException {
    // Deletes a PUA and, unless a sales application created by other means still uses it, its PSX
    // together with the PSX line tables.
    try
    {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String puaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit
                    .getConnection());

            ns
                    .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID "
                            + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ns.setString("SUSPENDED", "F");
            // The guard must touch exactly one unsuspended PUA row, so a suspended document cannot
            // be deleted.
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),DataModel.getDefault().getCaption("PUA"), puaNum));
                       
            // The PSX link and the sales flags are read before anything is removed, because the
            // PUA row that leads to them is deleted below.
            ns
            .prepare("SELECT A.PSX_NUM, B.SLA_AUTO_GEN, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID "
                    + "FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM)) "
                    + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String psxNum = rs.getString("PSX_NUM");
            boolean slaAutoGen = BoolStr.getBoolean(rs
                    .getString("SLA_AUTO_GEN"));
            boolean slaGen = BoolStr.getBoolean(rs
                    .getString("SLA_GEN"));
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            rs.close();

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String confirmDataPrivilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // PURCHASE_APPLICATION_DELETE is checked with the usual four-way rule on the stored vender
      // and warehouse.
      if (confirmDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg)) {
          throw new Exception(msg.value);
        }
      } else if (confirmDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
          throw new Exception(msg.value);
        }
      } else if (confirmDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg) ||
          !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
          throw new Exception(msg.value);
        }
      } else if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg) &&
             !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
        throw new Exception(msg.value);
      }

            // Only a PSX at progress "PG" or "CN" that is not cancelled may lose its PUA. PUA_GEN
            // is reset to 'F', which lets a kept PSX appear in listCandidate again once its other
            // conditions match.
            ns
                    .prepare("UPDATE PSX SET PUA_GEN = :PUA_GEN "
                            + "WHERE PSX_NUM = :PSX_NUM AND (PROGRESS = :PROG1 "
                            + "OR PROGRESS = :PROG2) AND CANCELLED = :CANCELLED");
            ns.setString("PSX_NUM", psxNum);
            ns.setString("PROG1", "PG");
            ns.setString("PROG2", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("PUA_GEN", "F");
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("PUA"),
                        puaNum));
                        

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "PUA";
            // removeByKey deletes the PUA row named by the same {unit, number} key.
            rh.removeByKey(key);

            // An automatically generated sales application is deleted along with the PUA, and
            // slaGen is cleared so the PSX is removed too. A sales application that was not
            // generated automatically keeps the PSX in place for the vender side.
            if (slaAutoGen && slaGen) {
                ns.prepare("DELETE FROM SLA WHERE PSX_NUM = :PSX_NUM");
                ns.setString("PSX_NUM", psxNum);
                ns.executeUpdate();

                slaGen = false;
            }

            if (!slaGen) {
                rh.table = "PSX";
                // The PSX is removed with its line and box tables and the two RQD child tables.
                rh.childTables = new String[] { "PSX_DTL","PSX_BXI", "PSX_DTL_RQD", "PSX_BXI_RQD" };
                rh.removeByKey(psxNum);
            }

            // The audit arguments are the session OWNER_CODE and the PUA number.
            Object[] ai = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    puaNum };
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                    .audit(
                            null,
                            "PURCHASE_APPLICATION_DELETE",
                            ai);

            return true;

    } catch (Exception x)
    {
      ExceptionFormat.format(x, msg);
      TxUnit.setRollback();
      return false;
    }
  }

  @Override
  public boolean confirm(Object key, VariantHolder<Object> data,
      VariantHolder<String> msg) throws RemoteException {
    // Moves the PSX from "PG" to "CN" after optional cleanup and checks, and may generate the
    // vender's sales application.
    try
        {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String puaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit
                    .getConnection());

            ns
                    .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID "
                            + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ns.setString("SUSPENDED", "F");
            // Here and in the later state methods, the guard fails only on zero rows, whereas
            // modify and remove demand exactly one.
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("PUA"), puaNum));

            // The sales flags, box setting, vender and warehouse are read in one query for the
            // checks below.
            ns
                    .prepare("SELECT A.PSX_NUM, B.BXI_ENABLED, B.VDR_INVD, B.RCV_WAREH_ID, B.VENDER_ID, B.SLA_GEN, B.SLA_AUTO_GEN "
                            + "FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String psxNum = rs.getString("PSX_NUM");
            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            boolean slaGen = BoolStr.getBoolean(rs
                    .getString("SLA_GEN"));
            boolean slaAutoGen = BoolStr.getBoolean(rs
                    .getString("SLA_AUTO_GEN"));
            rs.close();

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      String confirmDataPrivilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (confirmDataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
                      "PURCHASE_APPLICATION_CONFIRM", venderId,
                      msg)) {
          throw new Exception(msg.value);
        }
      } else if (confirmDataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
                      "PURCHASE_APPLICATION_CONFIRM", warehId,
                      msg)) {
          throw new Exception(msg.value);
        }
      } else if (confirmDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
                      "PURCHASE_APPLICATION_CONFIRM", venderId,
                      msg) ||
          !sysUserPaHome.validate(null,
                      "PURCHASE_APPLICATION_CONFIRM", warehId,
                      msg)) {
          throw new Exception(msg.value);
        }
      } else if (!sysUserPaHome.validate(null,
                         "PURCHASE_APPLICATION_CONFIRM", venderId,
                         msg) &&
             !sysUserPaHome.validate(null,
                         "PURCHASE_APPLICATION_CONFIRM", warehId,
                         msg)) {
        throw new Exception(msg.value);
      }
                        

      // Two PatternedCodeTable parameters are looked up for the code PUA: whether zero lines are
      // deleted on confirm, and whether an empty document is refused.
      PatternedCodeTable pct = new PatternedCodeTable(
        sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      boolean dzdl =
        BoolStr.getBoolean(pct.get(new String[] {"PUA"}, null));
      pct =
          new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean dedc =
        BoolStr.getBoolean(pct.get(new String[] {"PUA"}, null));

      // Zero-quantity lines and zero-box lines are deleted before the empty check, so with both
      // settings on, a document holding only zero lines is refused as empty.
      if (dzdl) {
        ns.prepare("DELETE FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM AND QTY = 0");
        ns.setString("PSX_NUM", psxNum);
        ns.executeUpdate();

        ns.prepare("DELETE FROM PSX_BXI WHERE PSX_NUM = :PSX_NUM AND BOX = 0");
        ns.setString("PSX_NUM", psxNum);
        ns.executeUpdate();
      }
            
      // Only PSX_DTL lines are counted. msg is set before the throw, so the catch formats the same
      // text.
      if (dedc) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM");
        ns.setString("PSX_NUM", psxNum);
        ResultSet cnt = ns.executeQuery();
        if (!cnt.next() || cnt.getInt("CNT") == 0) {
          msg.value =
              MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                         DataModel.getDefault().getCaption("PUA"),
                         puaNum);
          throw new Exception(msg.value);
        }
                
        cnt.close();
      }

            // A zero row count means the PSX is no longer at "PG" or has been cancelled meanwhile.
            ns
                    .prepare("UPDATE PSX SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("PSX_NUM", psxNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS",
                    "CN");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault()
                        .getCaption("PUA"), puaNum));
                                

            // With box entry enabled, DocumentChecker compares BOX in PSX_BXI against QTY in
            // PSX_DTL for this PSX. Any exception it throws aborts the confirm and rolls it back.
            if (bxiEnabled) {
                DocumentChecker.checkBxiAgainstDetail(
                        TxUnit.getConnection(),
                        "PSX_BXI",
                        "PSX_DTL",
                        new String[] { "PSX_NUM" },
                        new Object[] { psxNum },
                        new String[] { "BOX" },
                        new String[] { "QTY" });
            }

            // With SLA_AUTO_GEN set and no sales application yet, the vender's side is created
            // here. A passkey is granted and the session OWNER_ID is switched to the vender, so
            // SalesApplicationHome.confirmCandidate runs as that unit. The finally block sets
            // OWNER_ID back to the key's unit and revokes the passkey only if it was not held
            // before, and a false result aborts with msg.
            if (slaAutoGen && !slaGen) {
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext()
                            .registerTopic(
                                "OWNER_ID",
                                    venderId);
                    if (!WaiterFactory
                            .getWaiter(SalesApplicationHome.class)
                            .confirmCandidate(
                                    psxNum,
                                    new VariantHolder<Object>(),
                                    msg))
                        throw new IllogicException(
                                msg.value);
                } finally {
                    if (!hasPasskey) {
                        sysUserPaHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext()
                            .registerTopic(
                                "OWNER_ID",
                                    unitId);
                }
            }

            // The broadcast goes to the PUA's unit after all updates, with a locator of the form
            // UNIT_ID=...;PUA_NUM=....
            WaiterFactory
                    .getWaiter(SysMessageHome.class)
                    .broadcast(
                            "PURCHASE_APPLICATION_CONFIRMED",
                            unitId,
                            Global.UNKNOWN_ID,
                            new Object[] { puaNum },
                            "UNIT_ID=" + unitId
                                    + ";PUA_NUM=" + puaNum);

            // With a data holder, the document is reloaded through get, and get's result becomes
            // this method's result.
            return data == null ? true
                    : WaiterFactory
                            .getWaiter(PurchaseApplicationHome.class)
                            .get(key, data, msg);

        } catch (Exception x) {
            ExceptionFormat.format(x, msg);
            TxUnit.setRollback();
            return false;
        }
  }

  @Override
  public boolean redo(Object key, VariantHolder<Object> data,
      VariantHolder<String> msg) throws RemoteException {
    // Reverses confirm: the PSX goes from "CN" back to "PG", and an automatically generated sales
    // application is removed.
    try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String puaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit
                    .getConnection());

            ns
                    .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID "
                            + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("PUA"), puaNum));

            // SLA_NUM comes through a left join on the PSX number, so it is null when no sales
            // application exists.
            ns
                    .prepare("SELECT A.PSX_NUM, B.RCV_WAREH_ID, B.VENDER_ID, B.SLA_GEN, B.SLA_AUTO_GEN, C.SLA_NUM "
                            + " FROM ((PUA A INNER JOIN "
                            + " PSX B ON (A.PSX_NUM = B.PSX_NUM))"
                            + "LEFT OUTER JOIN SLA C ON (A.PSX_NUM = C.PSX_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PUA_NUM", puaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String psxNum = rs.getString("PSX_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            String slaNum = rs.getString("SLA_NUM");
            boolean slaAutoGen = BoolStr.getBoolean(rs
                    .getString("SLA_AUTO_GEN"));
            boolean slaGen = BoolStr.getBoolean(rs
                    .getString("SLA_GEN"));
            rs.close();

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String confirmDataPrivilegeField = sysParameterHome
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // PURCHASE_APPLICATION_REDO is checked with the usual four-way rule.
            if (confirmDataPrivilegeField
                    .equals("VENDER")) {
                if (!sysUserPaHome
                        .validate(
                                null,
                                "PURCHASE_APPLICATION_REDO",
                                venderId, msg))
                    throw new Exception(msg.value);
            } else if (confirmDataPrivilegeField
                    .equals("WAREHOUSE")) {
                if (!sysUserPaHome
                        .validate(
                                null,
                                "PURCHASE_APPLICATION_REDO",
                                warehId, msg))
                    throw new Exception(msg.value);
            } else if (confirmDataPrivilegeField
                    .equals("VENDER AND WAREHOUSE")) {
                if (!sysUserPaHome
                        .validate(
                                null,
                                "PURCHASE_APPLICATION_REDO",
                                venderId, msg)
                        || !sysUserPaHome
                                .validate(
                                        null,
                                        "PURCHASE_APPLICATION_REDO",
                                        warehId,
                                        msg))
                    throw new Exception(msg.value);
            } else if (!sysUserPaHome
                    .validate(
                            null,
                            "PURCHASE_APPLICATION_REDO",
                            venderId, msg)
                    && !sysUserPaHome
                            .validate(
                                    null,
                                    "PURCHASE_APPLICATION_REDO",
                                    warehId,
                                    msg))
                throw new Exception(msg.value);

            // Zero updated rows means the PSX is not at "CN" or is cancelled, for example because
            // it has already been checked.
            ns
                    .prepare("UPDATE PSX SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("PSX_NUM", psxNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
                        .getCaption("PUA"), puaNum));

            // The passkey is granted around the sales-side remove, which takes the key {vender,
            // SLA number}, and is revoked afterwards only if it was not held before. OWNER_ID is
            // not switched here.
            boolean hasPasskey = sysUserPaHome.hasPasskey();
            try {
                sysUserPaHome.grantPasskey();
                if (slaAutoGen
                        && slaGen
                        && !WaiterFactory
                                .getWaiter(SalesApplicationHome.class)
                                .remove(
                                        new Object[] {
                                                venderId,
                                                slaNum },
                                        msg))
                    throw new IllogicException(msg.value);
            } finally {
                if (!hasPasskey) {
                    sysUserPaHome.revokePasskey();
                }
            }

            return data == null ? true
                    : WaiterFactory
                            .getWaiter(PurchaseApplicationHome.class)
                            .get(key, data, msg);

        } catch (Exception x) {
            ExceptionFormat.format(x, msg);
            TxUnit.setRollback();
            return false;
        }
  }

  public boolean check(Object in, VariantHolder<Object> out,
      VariantHolder<String> msg) throws RemoteException {
    // in is the PUA key. The PSX must stand at "CN" or "RK", and the outcome depends on that
    // progress and on SLA_GEN.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
      String puaNum = (String) ((Object[]) in)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Update PUA
      stmt
          .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);
      stmt.setString("SUSPENDED", "F");

      // Zero rows means the PUA is missing or suspended.
      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("PUA"), puaNum));

      // The progress read here decides the new status below; the guard that follows only confirms
      // that it is still one of the allowed codes.
      stmt
          .prepare("SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID, B.PROGRESS FROM PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String psxNum = rs.getString("PSX_NUM");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      String progress = rs.getString("PROGRESS");

      rs.close();

      // Validate data privilege
      String dataPrivilegeField = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // PURCHASE_APPLICATION_CHECK is checked with the usual four-way rule on the stored vender
      // and warehouse.
      if (dataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_CHECK", venderId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_CHECK", venderId, msg)
            || !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_CHECK", venderId, msg)
            && !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      }

      Date sysTime = WaiterFactory
          .getWaiter(SysInformationHome.class).now();

      // Update PSX
      stmt
          .prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");

      // The PSX must be at "CN" or "RK" and not cancelled; otherwise MSG_DOC_CAN_NOT_BE_CHECKED is
      // raised.
      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PROG_1", "CN");
      stmt.setString("PROG_2", "RK");
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("PUA"), puaNum));

      // Calculate new status
      String status;
      String effective;

      // Status table: "CN" with a sales application gives "EK" with EFFECTIVE 'F'; "CN" without
      // one gives "CK" with 'T'; "RK" gives "CK" with 'T'. A document at "CN" with a linked sales
      // application is therefore not made effective by this step.
      if (progress.equals("CN") && slaGen) {
        status = "EK";
        effective = "F";
      } else {
        status = "CK";
        effective = "T";
      }

      // The checker id from the session USER_ID and the server time are stamped on the PUA.
      stmt
          .prepare("UPDATE PUA SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);
      stmt
          .setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
              .getSession().getContext().getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new java.sql.Timestamp(sysTime
          .getTime()));

      stmt.executeUpdate();

      // Update PSX
      stmt
          .prepare("UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");

      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PROGRESS", status);
      stmt.setString("EFFECTIVE", effective);

      stmt.executeUpdate();

      // Notify the sales application side
      boolean hadPasskey = sysUserPaHome.hasPasskey();
      try {
        sysUserPaHome.grantPasskey();

        // The sales side is told through vendeeChecked only when a sales application exists, under
        // a passkey that is revoked afterwards unless it was already held.
        if (slaGen) {
          if (!WaiterFactory
              .getWaiter(SalesApplicationHome.class)
              .vendeeChecked(psxNum, msg))
            throw new IllogicException(msg.value);
        }
      } finally {
        if (!hadPasskey)
          sysUserPaHome.revokePasskey();
      }

      // WedgeManager runs whatever is registered under this class name plus .check, passing the
      // PUA key, after all updates and before the broadcast.
      WedgeManager.run(PurchaseApplicationWaiter.class.getName()
          + ".check", in);

      // Broadcast PURCHASE_APPLICATION_CHECKED message
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast("PURCHASE_APPLICATION_CHECKED", unitId,
              Global.UNKNOWN_ID, new Object[] { puaNum },
              new StringBuilder("UNIT_ID=").append(unitId)
                  .append(";PUA_NUM=").append(puaNum)
                  .toString());

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), puaNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "PURCHASE_APPLICATION_CHECK", args);

      // Without an output holder the call ends with true; otherwise get's result is returned.
      return out == null ? true : WaiterFactory
          .getWaiter(PurchaseApplicationHome.class).get(in, out, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean uncheck(Object in, VariantHolder<Object> out,
      VariantHolder<String> msg) throws RemoteException {
    // Reverses check. The PUA must be unsuspended and the PSX must be at "EK" or "CK".
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
      String puaNum = (String) ((Object[]) in)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Update PUA
      stmt
          .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);
      stmt.setString("SUSPENDED", "F");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("PUA"), puaNum));

      // The progress read here decides the status the PSX falls back to.
      stmt
          .prepare("SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID, B.PROGRESS  FROM PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String psxNum = rs.getString("PSX_NUM");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      String progress = rs.getString("PROGRESS");

      rs.close();

      // Validate data privilege
      String dataPrivilegeField = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // PURCHASE_APPLICATION_UNCHECK is checked with the usual four-way rule.
      if (dataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_UNCHECK", venderId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_UNCHECK", venderId, msg)
            || !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_UNCHECK", venderId, msg)
            && !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
          throw new Exception(msg.value);
      }

      // Update PSX
      stmt
          .prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");

      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PROG_1", "EK");
      stmt.setString("PROG_2", "CK");
      stmt.setString("CANCELLED", "F");

      // Zero rows means the PSX is at neither "EK" nor "CK", or is cancelled.
      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("PUA"), puaNum));

      // Calculate new status
      String status;

      // Status table: "CK" with a sales application gives "RK"; "CK" without one gives "CN"; "EK"
      // gives "CN". EFFECTIVE is reset to 'F' below and the checker columns are cleared.
      if (progress.equals("CK") && slaGen)
        status = "RK";
      else
        status = "CN";

      stmt
          .prepare("UPDATE PUA SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);

      stmt.executeUpdate();

      // Update PSX
      stmt
          .prepare("UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");

      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("PROGRESS", status);
      stmt.setString("EFFECTIVE", "F");

      stmt.executeUpdate();

      // Notify the sales application side
      boolean hadPasskey = sysUserPaHome.hasPasskey();
      try {
        sysUserPaHome.grantPasskey();

        // vendeeUnchecked notifies the sales side only when one exists. No WedgeManager hook or
        // broadcast follows here, only the audit.
        if (slaGen) {
          if (!WaiterFactory
              .getWaiter(SalesApplicationHome.class)
              .vendeeUnchecked(psxNum, msg))
            throw new IllogicException(msg.value);
        }
      } finally {
        if (!hadPasskey)
          sysUserPaHome.revokePasskey();
      }

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), puaNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "PURCHASE_APPLICATION_UNCHECK", args);

      return out == null ? true : WaiterFactory
          .getWaiter(PurchaseApplicationHome.class).get(in, out, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean suspend(Object in, VariantHolder<Object> out,
      VariantHolder<String> msg) throws RemoteException {
    // Suspending flips SUSPENDED on the PUA from 'F' to 'T' and leaves the PSX progress as it is.
    // Methods guarded by SUSPENDED = 'F' then refuse this document until resume.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
      String puaNum = (String) ((Object[]) in)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Update PUA
      stmt
          .prepare("UPDATE PUA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      // Zero rows means the PUA is missing or already suspended.
      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("PUA"), puaNum));

      stmt
          .prepare("SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("PUA_NUM", puaNum);

      ResultSet rs = stmt.executeQuery();

      rs.next();

      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");

      rs.close();

      // Validate data privilege
      String dataPrivilegeField = WaiterFactory
          .getWaiter(SysParameterHome.class)
          .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // The privilege check runs after SUSPENDED was flipped. A refusal throws, and the rollback
      // flag undoes the flip.
      if (dataPrivilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_SUSPEND", venderId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_SUSPEND", venderId, msg)
            || !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
          throw new Exception(msg.value);
      } else {
        if (!sysUserPaHome.validate(null,
            "PURCHASE_APPLICATION_SUSPEND", venderId, msg)
            && !sysUserPaHome.validate(null,
                "PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
          throw new Exception(msg.value);
      }

      // Update PSX
      stmt
          .prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND CANCELLED = :CANCELLED");

      // This PSX update changes nothing; it only requires the PSX to exist and not be cancelled.
      stmt.setString("PSX_NUM", psxNum);
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
            .getDefault().getCaption("PUA"), puaNum));

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"), puaNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "PURCHASE_APPLICATION_SUSPEND", args);

      return out == null ? true : WaiterFactory
          .getWaiter(PurchaseApplicationHome.class).get(in, out, msg);
    } catch (Exception e) {
      ExceptionFormat.format(e, msg);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean resume(Object param, VariantHolder<Object> result, VariantHolder<String> error)
      throws RemoteException {
    // Mirror of suspend: SUSPENDED goes from 'T' to 'F', in the same order of flip, privilege
    // check and PSX check.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "T");
      nsa.setString("NEW_SUSPENDED", "F");

      // Zero rows means the PUA is missing or not suspended.
      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");

      rs.close();

      String privilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class)
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // PURCHASE_APPLICATION_RESUME is checked with the usual four-way rule.
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_RESUME", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      }

      // The PSX must exist and not be cancelled; its progress is left unchanged.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(
              null,
              "PURCHASE_APPLICATION_RESUME",
              new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puaNum
              });

      return result == null
          ? true
          : WaiterFactory.getWaiter(PurchaseApplicationHome.class)
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean abolish(Object param, VariantHolder<Object> result, VariantHolder<String> error)
      throws RemoteException {
    // Cancels the PSX instead of deleting it and notifies the sales side when one exists.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");

      rs.close();

      String privilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class)
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // PURCHASE_APPLICATION_ABOLISH is checked with the usual four-way rule.
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_ABOLISH", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      }

      // CANCELLED becomes 'T' and EFFECTIVE 'F' only from progress "PG", "CN" or "RK", so a
      // document at "EK", "CK" or "CL" is refused with MSG_DOC_CAN_NOT_BE_ABOLISHED.
      nsa.prepare(
          "UPDATE PSX SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("PROG_1", "PG");
      nsa.setString("PROG_2", "CN");
      nsa.setString("PROG_3", "RK");
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_CANCELLED", "T");
      nsa.setString("NEW_EFFECTIVE", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      // vendeeAbolished receives the PSX number under a temporarily granted passkey, which is
      // revoked afterwards unless it was already held.
      boolean ptx = sysUserPaHome.hasPasskey();

      try {
        sysUserPaHome.grantPasskey();

        if (slaGen) {
          if (!WaiterFactory.getWaiter(SalesApplicationHome.class)
              .vendeeAbolished(psxNum, error))
            throw new Exception(error.value);
        }
      } finally {
        if (!ptx) sysUserPaHome.revokePasskey();
      }

      WaiterFactory.getWaiter(SysAuditHome.class)
          .audit(
              null,
              "PURCHASE_APPLICATION_ABOLISH",
              new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), puaNum
              });

      return result == null
          ? true
          : WaiterFactory.getWaiter(PurchaseApplicationHome.class)
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean close(Object param, VariantHolder<Object> result, VariantHolder<String> error) {
    // Moves a checked PSX from "CK" to "CL" after the unsuspended guard and the privilege check.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLA_GEN FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));

      rs.close();

      String privilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class)
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // PURCHASE_APPLICATION_CLOSE is checked with the usual four-way rule.
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      }

      // Zero rows means the PSX is not at "CK" or is cancelled.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_PROGRESS", "CL");
      nsa.setString("PROGRESS", "CK");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      // vendeeClosed is called directly, with no passkey handling around it, and only when a sales
      // application exists.
      if (slaGen) {
        if (!WaiterFactory.getWaiter(SalesApplicationHome.class)
            .vendeeClosed(psxNum, error))
          throw new Exception(error.value);
      }

      // PURCHASE_APPLICATION_CLOSED is broadcast to the PUA's unit with the usual UNIT_ID and
      // PUA_NUM locator.
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast(
              "PURCHASE_APPLICATION_CLOSED", // $NON-NLS-1$
              unitId,
              Global.UNKNOWN_ID,
              new Object[] {puaNum},
              "UNIT_ID=" + unitId + ";PUA_NUM=" + puaNum); // $NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

      return result == null
          ? true
          : WaiterFactory.getWaiter(PurchaseApplicationHome.class)
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }

  public boolean reuse(Object param, VariantHolder<Object> result, VariantHolder<String> error) {
    // Reopens a closed document: the PSX returns from "CL" to "CK", and the sales side is told
    // through vendeeReused when one exists.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
      String puaNum = (String) ((Object[]) param)[1];

      NamedStatement nsa = new NamedStatement(TxUnit.getConnection());

      nsa.prepare(
          "UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);
      nsa.setString("SUSPENDED", "F");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      nsa.prepare(
          "SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLA_GEN FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
              + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
      nsa.setBigDecimal("UNIT_ID", unitId);
      nsa.setString("PUA_NUM", puaNum);

      ResultSet rs = nsa.executeQuery();

      rs.next();
      String psxNum = rs.getString("PSX_NUM");
      BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
      BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
      boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));

      rs.close();

      String privilegeField =
          WaiterFactory.getWaiter(SysParameterHome.class)
              .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (privilegeField.equals("VENDER")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            venderId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("WAREHOUSE")) {
        if (!sysUserPaHome.validate(
            null,
            "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
            warehId,
            error)) {
          throw new Exception(error.value);
        }

      } else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            || !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      } else {
        if (!sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                venderId,
                error)
            && !sysUserPaHome.validate(
                null,
                "PURCHASE_APPLICATION_CLOSE", // $NON-NLS-1$
                warehId,
                error)) {
          throw new Exception(error.value);
        }
      }

      // Zero rows means the PSX is not at "CL" or is cancelled.
      nsa.prepare(
          "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      nsa.setString("PSX_NUM", psxNum);
      nsa.setString("CANCELLED", "F");
      nsa.setString("NEW_PROGRESS", "CK");
      nsa.setString("PROGRESS", "CL");

      if (nsa.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                DataModel.getDefault().getCaption("PUA"),
                puaNum));

      if (slaGen) {
        if (!WaiterFactory.getWaiter(SalesApplicationHome.class)
            .vendeeReused(psxNum, error))
          throw new Exception(error.value);
      }

      // No message or audit entry is written for a reuse before the optional reload through get.
      return result == null
          ? true
          : WaiterFactory.getWaiter(PurchaseApplicationHome.class)
              .get(param, result, error);
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }
}
