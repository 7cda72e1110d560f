package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

public class InternalOrderWaiter 
 implements InternalOrderHome {

  private static final ResourceBundle B = ResourceBundle.getBundle(
      InternalOrderWaiter.class.getPackage().getName() + ".Res");

 public boolean confirm(Object param, VariantHolder<Object> result, VariantHolder<String> message)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) param)[0];
      String iboNum = (String) ((Object[]) param)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement.prepare(
          "SELECT A.RCV_WAREH_ID, A.DELIV_WAREH_ID, " +
          "A.BXI_ENABLED, C.IBC_NUM, C.SPL_ENABLED, A.IBO_KIND " +
          "FROM (IBO A INNER JOIN IBC C ON " +
          "(A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);

      ResultSet rs = statement.executeQuery();
      // The result of next() is not checked, so an order number with no IBO/IBC row fails on the
      // column reads below and is rolled back through the catch.
      rs.next();
      boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
      BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
      BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
      String ibcNum = rs.getString("IBC_NUM");
      boolean splEnabled = BoolStr.getBoolean(rs.getString("SPL_ENABLED"));
      String iboKind = rs.getString("IBO_KIND");
      statement.close();
      
      SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      String docDataPrivilegePlan = sysParameter.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
      // The data-privilege parameter decides which warehouses the user must hold the confirm
      // privilege on. DELIVER checks the delivering warehouse, RECEIVER the receiving one, and
      // DELIVER AND RECEIVER both. Any other value needs either one. The message from the last
      // failing validate becomes the error.
      if (docDataPrivilegePlan.equals("DELIVER")) {
        if (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
          throw new Exception((String)message.value);
      } else if (docDataPrivilegePlan.equals("RECEIVER")){
        if (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message))
          throw new Exception((String)message.value);
      } else if (docDataPrivilegePlan.equals("DELIVER AND RECEIVER")) {
        if ((! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
            || (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message)))
          throw new Exception((String)message.value);
      } else {
        if ((! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", delivWarehId, message))
            && (! sysUserPa.validate(null, "INTERNAL_ORDER_CONFIRM", rcvWarehId, message)))
          throw new Exception((String)message.value);
      }

      // 进行产品全球版次检测
      String globalEdition = sysParameter.getValue("PRODUCT_GLOBAL_EDITION");
      PatternedCodeTable codeTable = new PatternedCodeTable(sysParameter.getValue("DOC_GLOBAL_EDITION_ENABLED"));
      boolean docGlobalEditionEnabled = BoolStr.getBoolean(codeTable.get(new String[]{"IBO"},
                                                                         null));
      // When a global edition is set and the order type has not been enabled for it, any detail
      // line whose product is that edition blocks confirmation.
      if (globalEdition.length() > 0 && docGlobalEditionEnabled == false) {
        statement.prepare("SELECT COUNT(*) AS CNT FROM IBO_DTL A " +
                          "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                          "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM " +
                          "AND B.EDITION = :EDITION");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("IBO_NUM", iboNum);
        statement.setString("EDITION", globalEdition);
        ResultSet errRs = statement.executeQuery();
        if (errRs.next() && errRs.getInt("CNT") > 0)
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence(
              "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("IBO"),
              iboNum));
      }


      // 是否零数量自动清除
      boolean clearZeroWhenConfirmed = BoolStr.getBoolean(
          new PatternedCodeTable(sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
          .get(new String[]{"IBO"},
               null));

      // 是否进行无明细检查
      boolean emptyDetailCheck = BoolStr.getBoolean(
          new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
          .get(new String[]{"IBO"},
               null));
      
      // Zero-quantity detail lines and zero-box packing lines are removed before the empty check,
      // so an order made only of zero lines counts as empty.
      if (clearZeroWhenConfirmed == true) {
        // 清除明细和装箱详情中的零数量
        statement.prepare(
            "DELETE FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND QTY = 0");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("IBO_NUM", iboNum);
        statement.executeUpdate();
        statement.prepare(
            "DELETE FROM IBO_BXI WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND BOX = 0");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("IBO_NUM", iboNum);
        statement.executeUpdate();
      }

      if (emptyDetailCheck == true) {
        // 检查是否空单据
        statement.prepare(
              "SELECT COUNT(*) AS CNT FROM IBO_DTL WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("IBO_NUM", iboNum);
        ResultSet checkRs = statement.executeQuery();
        int detailCount = 0;
        if (checkRs.next())
          detailCount = checkRs.getInt("CNT");
          checkRs.close();
          if (detailCount <= 0) {
            message.value = MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("IBO"),
              iboNum);
              throw new Exception((String)message.value);
            }
            
      }
      
      // The order's products are loaded after the zero-line cleanup, so deleted lines are not
      // matched against the contract results.
      RecordSet iboProd = new RecordSet();
      statement.prepare(
          "SELECT A.PROD_ID, B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION " +
          "FROM IBO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("IBO_NUM", iboNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        iboProd);
      statement.close();

      // The cancelled flag is inlined as the literal 'F' rather than bound as a parameter.
      String iboCancelledFalse = "'" + "F" + "'";

      // 查找超出合同数量限制的产品
      boolean ibcEditionEnabled = BoolStr.getBoolean(
          codeTable.get(new String[]{"IBC"},
          null));
      if (globalEdition.length() > 0 && ibcEditionEnabled == true) {

      StringBuffer bf = new StringBuffer();
      bf.append("SELECT D.PROD_ID, D.PROD_CODE, ");
      bf.append("D.PROD_CLS_ID, D.COLOR_ID, ");
      bf.append("D.SPEC_ID, D.EDITION ");
      bf.append("FROM ((IBC A ");
      bf.append("INNER JOIN (");
      bf.append("SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
      bf.append("SUM(");
      bf.append("$IIF$");
      // For orders whose PROGRESS is one of these three codes, the delivered quantity counts
      // toward the contract; for all other orders, the ordered quantity counts. Every uncancelled
      // order under the same contract is summed, so the total includes the other orders as well as
      // this one.
      bf.append("(A.PROGRESS IN (");
      bf.append( "'" ).append("DD").append("', ");
      bf.append( "'" ).append("RD").append("', ");
      bf.append( "'" ).append("RG");
      bf.append("'), ");
      bf.append("B.DELIV_QTY, B.QTY)");
      bf.append(") AS IBO_QTY ");
      bf.append("FROM IBO A ");
      bf.append("INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ");
      bf.append("WHERE A.CANCELLED = ").append(iboCancelledFalse).append(" ");
      bf.append("GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID");
      bf.append(") B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
      bf.append(splEnabled ? "INNER JOIN" : "LEFT OUTER JOIN").append(" IBC_DTL C");
      bf.append(" ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM AND B.PROD_ID = C.PROD_ID)) ");

      bf.append("INNER JOIN ");
      bf.append("PRODUCT D ON (B.PROD_ID = D.PROD_ID) ");

      bf.append("WHERE A.UNIT_ID = :UNIT_ID_1 AND ");
      bf.append("A.IBC_NUM = :IBC_NUM_1 AND ");
      // Without SPL_ENABLED, the outer join keeps products that are absent from the contract and
      // C.QTY IS NULL reports them as over the limit. With SPL_ENABLED, the inner join drops them,
      // so only products listed on the contract are limited.
      bf.append( !splEnabled ? "(C.QTY IS NULL OR " : "");
      // A contract line fails when the quantity ordered on it beyond the contract quantity is more
      // than the contract quantity times the excess rate, with a null rate counted as 0. For
      // example, a contract quantity of 100 and a rate of 0.05 allow up to 105; 106 is reported.
      bf.append("(B.IBO_QTY - C.QTY > C.QTY * ");
      bf.append("$IIF$");
      bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE))");
      bf.append(splEnabled ? "" : ")");

      // A product is reported by this half only when the contract has no line for the global
      // edition of the same class, colour and spec. Products that do have one are judged in the
      // second half of the union.
      bf.append(" AND NOT EXISTS (SELECT 1 ");
      bf.append("FROM IBC_DTL C2 INNER JOIN PRODUCT D2 ON ");
      bf.append("(C2.PROD_ID = D2.PROD_ID) ");
      bf.append("WHERE A.UNIT_ID = C2.UNIT_ID AND A.IBC_NUM = C2.IBC_NUM ");
      bf.append("AND D.PROD_CLS_ID = D2.PROD_CLS_ID AND D.COLOR_ID = D2.COLOR_ID ");
      bf.append("AND D.SPEC_ID = D2.SPEC_ID AND D2.EDITION = :EDITION_1) ");

     bf.append("UNION ALL ");

     bf.append( "SELECT C.PROD_ID, C.PROD_CODE, ");
     bf.append( "C.PROD_CLS_ID, C.COLOR_ID, ");
     bf.append( "C.SPEC_ID, C.EDITION ");
     bf.append( "FROM (((IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
     bf.append( "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) ");
     bf.append( "INNER JOIN ");
     bf.append( "(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, C.QTY, B.IBO_QTY ");
     bf.append( "FROM ((IBC A INNER JOIN ");
     bf.append( "(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
     bf.append( "SUM(");
     bf.append("$IIF$");
     bf.append("(A.PROGRESS IN (");
     bf.append("'").append( "DD" ).append("', ");
     bf.append("'").append( "RD" ).append("', ");
     bf.append("'").append( "RG" ).append("'), ");
     bf.append("B.DELIV_QTY, B.QTY)");
     bf.append(") AS IBO_QTY ");
     bf.append("FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ");
     bf.append("WHERE A.CANCELLED = '").append( "F" );
     bf.append("' GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID) B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
     bf.append("LEFT OUTER JOIN IBC_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM AND B.PROD_ID = C.PROD_ID))");
     bf.append(") B2 ON (A.UNIT_ID = B2.UNIT_ID AND A.IBC_NUM = B2.IBC_NUM)) ");
     bf.append("INNER JOIN PRODUCT C2 ON (B2.PROD_ID = C2.PROD_ID) ");
     bf.append("WHERE A.UNIT_ID = :UNIT_ID_2 AND A.IBC_NUM = :IBC_NUM_2 " );
     bf.append("AND C.EDITION = :EDITION_2 AND ");
     bf.append("C.PROD_CLS_ID = C2.PROD_CLS_ID AND C.COLOR_ID = C2.COLOR_ID AND ");
     bf.append("C.SPEC_ID = C2.SPEC_ID ");
     bf.append("GROUP BY C.PROD_ID, C.PROD_CODE, C.PROD_CLS_ID, C.COLOR_ID, C.SPEC_ID, C.EDITION, ");
     bf.append("B.QTY, A.EXBL_RATE ");
     // The global-edition contract line is measured against its own usage plus the usage of its
     // sibling editions. A sibling adds its whole ordered quantity if it has no contract line or
     // shares the global edition. Otherwise it adds only the part above its own allowance,
     // quantity times (1 + rate). The product fails when this sum is more than the global line's
     // quantity times (1 + rate).
     bf.append("HAVING SUM(");
     bf.append("$IIF$");
     bf.append("(B2.QTY IS NULL OR C2.EDITION = C.EDITION, B2.IBO_QTY, ");
     bf.append("$IIF$");
     bf.append("(B2.IBO_QTY > B2.QTY * (1 + ");
     bf.append("$IIF$");
     bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)), ");
     bf.append("B2.IBO_QTY - B2.QTY * (1 + ");
     bf.append("$IIF$");
     bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)), 0))) > ");
     bf.append("B.QTY  * (1 + ");
     bf.append("$IIF$");
     bf.append("(A.EXBL_RATE IS NULL, 0, A.EXBL_RATE)) ");
     bf.append("ORDER BY PROD_CODE");

     statement.prepare(bf.toString());
     statement.setBigDecimal("UNIT_ID_1", unitId);
     statement.setBigDecimal("UNIT_ID_2", unitId);
     statement.setString("IBC_NUM_1", ibcNum);
     statement.setString("IBC_NUM_2", ibcNum);
     statement.setString("EDITION_1", globalEdition);
     statement.setString("EDITION_2", globalEdition);
     } else {
       StringBuffer bf = new StringBuffer();
       bf.append("SELECT C.PROD_ID, C.PROD_CODE ");
       bf.append("FROM (((IBC A INNER JOIN ");
       bf.append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ");
       bf.append("SUM(");
       bf.append("$IIF$");
       bf.append("(A.PROGRESS IN (");
       bf.append("'").append( "RD" ).append("', ");
       bf.append("'").append( "DD" ).append("', ");
       bf.append("'").append( "RG" ).append("'), ");
       bf.append("B.DELIV_QTY, B.QTY)");
       bf.append(") AS IBO_QTY ");
       bf.append("FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM)");
       bf.append("WHERE A.CANCELLED = ").append( iboCancelledFalse ).append(" ");
       bf.append("GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID ");
       bf.append(") B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) ");
       bf.append("INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))");
       bf.append(splEnabled ? "INNER JOIN" : "LEFT OUTER JOIN").append(" IBC_DTL D ");
       bf.append("ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND ");
       bf.append("B.PROD_ID = D.PROD_ID))");
       bf.append("WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM AND ");
       // This branch applies A.EXBL_RATE without the IIF null guard used in the edition branch.
       bf.append(splEnabled ? "(B.IBO_QTY - D.QTY > D.QTY * A.EXBL_RATE) " :
                 "(D.QTY IS NULL OR (B.IBO_QTY - D.QTY > D.QTY * A.EXBL_RATE))");

       statement.prepare(bf.toString());
     statement.setBigDecimal("UNIT_ID", unitId);
     statement.setString("IBC_NUM", ibcNum);
     }

          ResultSet checkRs = statement.executeQuery();
          java.util.List list = new ArrayList();
          while (checkRs.next()) {
              String errorProdCode = checkRs.getString("PROD_CODE");
              // Products returned by the contract check that are not on this order are skipped, so
              // only lines of the current order cause a failure. In the edition branch, a
              // global-edition row is also kept when this order holds any product of the same
              // class, colour and spec.
              int row = iboProd.locate(0, "PROD_ID", checkRs.getBigDecimal("PROD_ID"), 0);
              if (row < 0) {
                if (globalEdition.length() > 0 && ibcEditionEnabled == true) {
                  if (checkRs.getString("EDITION").equals(globalEdition) == true) {
                    row = iboProd.locate(0, new String [] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID"},
                                       new Object [] {
                                        checkRs.getBigDecimal("PROD_CLS_ID"),
                                        checkRs.getBigDecimal("COLOR_ID"),
                                        checkRs.getBigDecimal("SPEC_ID")}, 0);
                    if (row < 0)
                      continue;
                  } else {
                    continue;
                  }
                } else {
                  continue;
                }
              }

              // A product can come back from both halves of the union, or more than once; the list
              // keeps each code only once.
              if (list.contains(errorProdCode))
                continue;
              list.add(errorProdCode);
            }
            checkRs.close();
            if (list != null && list.size() > 0) {
               StringBuffer temp = new StringBuffer(B.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
               String [] prodArray = (String [])list.toArray(new String[]{});
               Arrays.sort(prodArray);
               for (int i = 0; i < prodArray.length; i++) {
                 // Product codes are listed sorted, ten per line, and each group of ten starts on
                 // a new line.
                 if (i % 10 == 0) {
                    temp.append(System.getProperty("line.separator"));
                 }
                 if (i % 10 != 0) {
                    temp.append(", ");
                 }
                 temp.append(prodArray[i]);
               }
               // The resource pattern receives the contract caption as {0} and the contract number
               // as {1}.
               throw new IllogicException(MessageFormat.format(temp.toString(),
                                               DataModel.getDefault().getCaption("IBC"),
                                               ibcNum));
            }

        // Box quantities are checked against the detail quantities only when packing detail is
        // enabled for the order.
        if (bxiEnabled == true) {
          // 数量和装箱数量检查
          DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                                                "IBO_BXI", "IBO_DTL",
                                                new String [] {"UNIT_ID", "IBO_NUM"},
                                                new Object [] {unitId, iboNum},
                                                new String [] {"BOX"}, new String [] {"QTY"});
        }

        // The progress change happens only if the order is still in PG and is neither suspended
        // nor cancelled. Zero updated rows means another state or a concurrent change, and
        // confirmation fails.
        statement.prepare(
            "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM AND " +
            "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("IBO_NUM", iboNum);
        statement.setString("PROGRESS", "PG");
        statement.setString("SUSPENDED", "F");
        statement.setString("CANCELLED", "F");
        statement.setString("NEW_PROGRESS", "CN");

        if (statement.executeUpdate() == 0)
          throw new IllogicException(
                 MessageFormat.format(DataModel.getDefault().getSentence(
                                      "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                      DataModel.getDefault().getCaption("IBO"),
                                      iboNum));

        // Pending stock is registered at confirmation only when the parameter names CN as the
        // register point. The contract measure (admeasure) runs first, using detail, packing and
        // closed-box data.
        if (sysParameter.getValue("IBO_PENDING_STOCK_REGISTER_POINT").equals("CN") == true) {
            // ibo detail record set
            RecordSet iboDtl = new RecordSet();
            statement.prepare(
                    "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
                    "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) " +
                    "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
              statement.setBigDecimal("UNIT_ID", unitId);
              statement.setString("IBO_NUM", iboNum);
              RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                iboDtl);
              // ibo bxi record set
            RecordSet iboBxi = new RecordSet();
            statement.prepare(
                    "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
                    "FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
              statement.setBigDecimal("UNIT_ID", unitId);
              statement.setString("IBO_NUM", iboNum);
              RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                iboBxi);
            // ibo box record set
            RecordSet iboBox = new RecordSet();
            // Each closed box code is counted once, as one box.
            statement.prepare(
                    "SELECT DISTINCT BOX_CODE, 1 AS BOX " +
                    "FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM " +
                    "AND CLOSED = :CLOSED");
              statement.setString("DOC_TYPE", "IBO");
              statement.setBigDecimal("DOC_UNIT_ID", unitId);
              statement.setString("DOC_NUM", iboNum);
              statement.setString("CLOSED", "T");
              RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                iboBox);
            InternalContractHome iContract = (InternalContractHome)WaiterFactory.getWaiter(InternalContractHome.class);
            // 分摊实际计量
            if (iContract.admeasure(new Object[]{unitId, ibcNum},
                                    new RecordSet[]{iboDtl, iboBxi, iboBox},
                                    message) == false)
              throw new Exception((String) message.value);

            // 移库业务登记待出入库库存
            if (iboKind.equals("T")) {
              if (bxiEnabled == true) {
                // 登记待出库装箱库存
                AssortedStockHome asHome = (AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class);
                if (asHome.registerPending(delivWarehId, "CM", "IBO",
                                           unitId, iboNum, iboBxi, false, message) == false)
                  throw new Exception((String) message.value);

                if (asHome.registerPending(rcvWarehId, "EP", "IBO",
                                           unitId, iboNum, iboBxi, false, message) == false)
                  throw new Exception((String) message.value);
              }
              else {
                // 登记待出库数量库存
                StockHome sHome = (StockHome)WaiterFactory.getWaiter(StockHome.class);
                if (sHome.registerPending(delivWarehId, "CM", "IBO",
                                          unitId, iboNum, iboDtl, false, message) == false)
                  throw new Exception((String) message.value);

                if (sHome.registerPending(rcvWarehId, "EP", "IBO",
                                          unitId, iboNum, iboDtl, false, message) == false)
                  throw new Exception((String) message.value);
              }
            }
        }
        SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
        // Both warehouses are notified; when they are the same warehouse, it receives two
        // broadcasts.
        messageHome.broadcast("INTERNAL_ORDER_CONFIRMED", unitId, rcvWarehId,
                              new Object[] { iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
        messageHome.broadcast("INTERNAL_ORDER_CONFIRMED", unitId, delivWarehId,
                              new Object[] { iboNum}, "UNIT_ID=" + unitId + ";IBO_NUM=" + iboNum);
        // Extensions registered for confirm run inside the same transaction, so their failure
        // rolls the confirmation back.
        WedgeManager.run(InternalOrderWaiter.class.getName() + ".confirm", param);
        // With a null result holder, the caller gets only success; otherwise the refreshed order
        // is read back through the home interface.
        if(result == null)
             return true;
        InternalOrderHome handle = (InternalOrderHome)WaiterFactory.getWaiter(InternalOrderHome.class);
         return handle.get(param, result, message);
    
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

}
