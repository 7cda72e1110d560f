/*
 * Seeds the offline-synchronisation control tables for one subsystem: one SYS_DCT row per object
 * type and unit or key range to send, plus SYS_UCT rows per shop for bill-like types. generate
 * reads the subsystem type, the list of object types to skip and the domain list, then binds one
 * prepared SYS_DCT insert and rebinds its parameters before each
 * SysSubSystemWaiter.insertControlRecord call. Each call also gets the calendar set to the base
 * time. Bindings left on that statement carry over from one object type to the next, so the order
 * of the set calls matters. getDomainList, getUserList and getMachineList each re-read the
 * subsystem type, choose a query by it, and hand the loaded RecordSet back through holder.value.
 */
package com.jalratro.crosslink.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.waiter.SysSubSystemWaiter;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The superclass has the same simple name in the workbench maintenance package, so it is written
 * fully qualified; importing it would clash with this class's own name.
 */
public class SysSubSystemPlugInWaiter
    extends com.jalratro.workbench.maintenance.waiter.
    SysSubSystemPlugInWaiter {
  public SysSubSystemPlugInWaiter() {
  }

  /**
   * params must be a java.util.HashMap, or the cast below throws ClassCastException; its optional
   * BASE_TIME entry must be a java.util.Date. Every insert runs on the connection from
   * TxUnit.getConnection(), and any SQL or lookup failure is thrown on to the caller. GEN_TIME is
   * not bound in this method; insertControlRecord receives the calendar with each call.
   */
  public void generate(String subSysId, Object params) throws Exception {
    SysRefNumberHome refNumberHome = WaiterFactory.
        getWaiter(SysRefNumberHome.class);
    SysParameterHome parameterHome = WaiterFactory.
        getWaiter(SysParameterHome.class);

    Calendar calendar = Calendar.getInstance();
    // A missing BASE_TIME key gives null here, which falls through to the server time from
    // SysInformationHome.
    java.util.Date baseTime = (java.util.Date) ( (java.util.HashMap) params).
        get("BASE_TIME");
    if (baseTime == null) {
      SysInformationHome infoHome = WaiterFactory.
          getWaiter(SysInformationHome.class);
      baseTime = infoHome.now();
    }
    calendar.setTime(baseTime);

    // The holder is first given an empty TransientRecordSet, then getDomainList replaces
    // holder.value with the loaded RecordSet. The value is copied into domainList right away,
    // because getUserList later reuses the same holder and overwrites holder.value.
    VariantHolder holder = new VariantHolder();
    holder.value = new TransientRecordSet();
    getDomainList(subSysId, holder);
    RecordSet domainList = (RecordSet)holder.value;

    // statement runs the lookup queries and, at the end, the SYS_UCT insert. statement2 stays
    // prepared with the SYS_DCT insert for the whole method, so a parameter bound for one object
    // type keeps its value until it is bound again.
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    NamedStatement statement2 = new NamedStatement(TxUnit.getConnection());
    ResultSet resultSet;

    String subSysType = null;
    statement.prepare("SELECT SUBSYS_TYPE FROM SYS_SUBSYS"
                      + " WHERE SUBSYS_ID = :SUBSYS_ID");
    statement.setString("SUBSYS_ID", subSysId);

    resultSet = statement.executeQuery();
    // Only the first row is read. A subsystem id with no SYS_SUBSYS row, or an empty type, is
    // treated as SHOP, the same default used by the three helper methods.
    if (resultSet.next()) {
      subSysType = resultSet.getString("SUBSYS_TYPE");
    }
    resultSet.close();
    if (subSysType == null || subSysType.length() == 0) {
      subSysType = "SHOP";
    }

    // Object types listed in this parameter are not generated in full here
    String manuStr = parameterHome.getValue(
        "SUBSYSTEM_MANUALLY_GENERATE_OBJECTS");
    java.util.HashSet manuSet = new HashSet();
    java.lang.String[] manuArray = manuStr.split(";");
    for (String manuItem : manuArray) {
      manuSet.add(manuItem);
    }

    statement2.prepare("INSERT INTO SYS_DCT"
                       + " (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
                       + " VALUES"
                       + " (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, :GEN_TIME)");
    // These bindings are the defaults for the global object types below: update type O, the global
    // unit, and the full key range "*" to "*".
    statement2.setString("SUBSYS_ID", subSysId);
    statement2.setString("UPD_TYPE", "O");
    statement2.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
    statement2.setString("FROM_KEY", "*");
    statement2.setString("TO_KEY", "*");
    // Each block inserts one row for the global unit with the full key range, unless its type is
    // listed in manuSet.
    if (!manuSet.contains("AREA")) {
      statement2.setString("OBJ_TYPE", "AREA");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("BRAND")) {
      statement2.setString("OBJ_TYPE", "BRAND");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("BRAND_GROUP")) {
      statement2.setString("OBJ_TYPE", "BRAND_GROUP");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("PRODUCT_CATEGORY")) {
      statement2.setString("OBJ_TYPE", "PRODUCT_CATEGORY");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("COLOR")) {
      statement2.setString("OBJ_TYPE", "COLOR");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("SPEC")) {
      statement2.setString("OBJ_TYPE", "SPEC");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("SPEC_SCOPE")) {
      statement2.setString("OBJ_TYPE", "SPEC_SCOPE");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    if (!manuSet.contains("PRODUCT")) {
      statement2.setString("OBJ_TYPE", "PRODUCT");
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
    }
    else {
      BigDecimal circle = (BigDecimal) refNumberHome.inquire("PROD_CLS_SYN_SN",
          Global.GLOBAL_ID);
      statement2.setString("OBJ_TYPE", "PRODUCT");
      statement2.setString("FROM_KEY", circle.toString());
      SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      // FROM_KEY is reset to "*" here because the SHOP-only global types and later blocks rely on
      // the full range still being bound.
      statement2.setString("FROM_KEY", "*");
    }
    // These global types are generated only for SHOP subsystems, which includes the default when
    // the type is missing.
    if (subSysType.equals("SHOP")) {
      if (!manuSet.contains("CUSTOMER_GRADE")) {
        statement2.setString("OBJ_TYPE", "CUSTOMER_GRADE");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("GIFT")) {
        statement2.setString("OBJ_TYPE", "GIFT");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("PAYMENT_MODE")) {
        statement2.setString("OBJ_TYPE", "PAYMENT_MODE");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("COMPETITOR")) {
        statement2.setString("OBJ_TYPE", "COMPETITOR");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("AD")) {
        statement2.setString("OBJ_TYPE", "AD");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("AD_SCHEDULE")) {
        statement2.setString("OBJ_TYPE", "AD_SCHEDULE");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
      if (!manuSet.contains("CURRENCY")) {
        statement2.setString("OBJ_TYPE", "CURRENCY");
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
    }
    // COMPANY gets one row per domain unit, all under the global unit id, with FROM_KEY and TO_KEY
    // both set to that domain's UNIT_CODE. The keys are left on the last code after the loop.
    if (!manuSet.contains("COMPANY")) {
      statement2.setString("OBJ_TYPE", "COMPANY");
      for (int i = 0; i < domainList.recordCount(); i++) {
        // UNIT_ID is rebound on every pass even though it is already global here, so the block
        // does not depend on what earlier blocks left bound.
        statement2.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
        statement2.setString("FROM_KEY",
                             domainList.getRecord(i).getField("UNIT_CODE").
                             getString());
        statement2.setString("TO_KEY",
                             domainList.getRecord(i).getField("UNIT_CODE").
                             getString());
        SysSubSystemWaiter.insertControlRecord(statement2, calendar);
      }
    }
    if (subSysType.equals("SHOP")) {
      if (!manuSet.contains("UNIT_PRODUCT")) {
        statement2.setString("OBJ_TYPE", "UNIT_PRODUCT");
        // Both keys are reset because the COMPANY loop left them set to the last domain's unit
        // code.
        statement2.setString("FROM_KEY", "*");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < domainList.recordCount(); i++) {
          // Here the row is keyed by the domain unit's own UNIT_ID rather than the global id. With
          // two domains 10 and 20 this writes two rows, each with the range "*" to "*".
          statement2.setBigDecimal("UNIT_ID",
                                   domainList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
    }
    // The privilege rows are written only when this parameter converts to true through
    // BoolStr.getBoolean.
    if (BoolStr.getBoolean(parameterHome.getValue(
        "UNIT_BRAND_CONTROL_ENABLED"))) {
      if (!manuSet.contains("UNIT_BRAND_PRIVILEGE")) {
        statement2.setString("OBJ_TYPE", "UNIT_BRAND_PRIVILEGE");
        for (int i = 0; i < domainList.recordCount(); i++) {
          // The unit id is set back to global because the UNIT_PRODUCT loop may have left it on
          // the last domain unit id.
          statement2.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
          statement2.setString("FROM_KEY",
                               domainList.getRecord(i).getField("UNIT_CODE").
                               getString());
          statement2.setString("TO_KEY",
                               domainList.getRecord(i).getField("UNIT_CODE").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
    }
    if (BoolStr.getBoolean(parameterHome.getValue(
        "USER_BRAND_CONTROL_ENABLED"))) {
      if (!manuSet.contains("USER_BRAND_PRIVILEGE")) {
        // holder.value is overwritten with the user list; domainList keeps pointing to the record
        // set it was given earlier.
        this.getUserList(subSysId, holder);
        RecordSet userList = (RecordSet) holder.value;
        statement2.setString("OBJ_TYPE", "USER_BRAND_PRIVILEGE");
        for (int i = 0; i < userList.recordCount(); i++) {
          // Each user row is keyed by its OWNER_ID and limited to its own PRSNL_NUM.
          statement2.setBigDecimal("UNIT_ID",
                                   userList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               userList.getRecord(i).getField("PRSNL_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               userList.getRecord(i).getField("PRSNL_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
    }
    if (subSysType.equals("SHOP")) {
      // The union collects the owner and unit number of offline shops and also of shops whose
      // parent shop is offline. UNION drops duplicate rows. The result is used for both the SHOP
      // and WAREHOUSE rows below.
      statement.prepare("SELECT C.OWNER_ID, C.UNIT_NUM"
                        + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID))"
                        + " INNER JOIN SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
                        + " WHERE A.SUBSYS_ID = :SUBSYS_ID_1"
                        + " UNION"
                        + " SELECT C.OWNER_ID, C.UNIT_NUM"
                        + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SHOP B ON (A.UNIT_ID = B.PARN_SHOP_ID))"
                        + " INNER JOIN SYS_UNIT_OWNER C ON (B.SHOP_ID = C.UNIT_ID AND B.OWNER_ID = C.OWNER_ID)"
                        + " WHERE A.SUBSYS_ID = :SUBSYS_ID_2");
      statement.setString("SUBSYS_ID_1", subSysId);
      statement.setString("SUBSYS_ID_2", subSysId);
      RecordSet unitList = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

      if (!manuSet.contains("SHOP")) {
        statement2.setString("OBJ_TYPE", "SHOP");
        for (int i = 0; i < unitList.recordCount(); i++) {
          // One row per shop, under the owning unit (OWNER_ID) and not the shop id, with FROM_KEY
          // and TO_KEY both set to the shop's UNIT_NUM.
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("DEPARTMENT_STORE")) {
        statement2.setString("OBJ_TYPE", "DEPARTMENT_STORE");
        // The keys are reset here because the SHOP loop left them set to the last shop number.
        statement2.setString("FROM_KEY", "*");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < domainList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   domainList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("CASH_REGISTER")) {
        // Cash registers of offline shops are listed with the owner of that shop. Each register id
        // becomes both ends of its key range.
        statement.prepare("SELECT C.OWNER_ID, B.CASH_REG_ID"
                          + " FROM (SYS_OFFLINE_UNIT A INNER JOIN CASH_REG B ON (A.UNIT_ID = B.SHOP_ID))"
                          + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID)"
                          + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet machineList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), machineList);
        statement2.setString("OBJ_TYPE", "CASH_REGISTER");
        for (int i = 0; i < machineList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   machineList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               machineList.getRecord(i).getField("CASH_REG_ID").
                               getString());
          statement2.setString("TO_KEY",
                               machineList.getRecord(i).getField("CASH_REG_ID").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("SELLER_GROUP")) {
        // The inner query finds the seller groups of offline shops with their owners. The join to
        // SYS_PRSNL_OWNER then turns each group id into its personnel number, exposed as SG_NUM
        // and used as both keys.
        statement.prepare("SELECT B.OWNER_ID, B.PRSNL_NUM AS SG_NUM"
                          + " FROM (SELECT A.SUBSYS_ID, C.OWNER_ID, B.SG_ID"
                          + " FROM ((SYS_OFFLINE_UNIT A INNER JOIN SHOP_SG B ON (A.UNIT_ID = B.SHOP_ID))"
                          + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID))"
                          + " ) A INNER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.SG_ID = B.PRSNL_ID)"
                          + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet sellerGroupList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          sellerGroupList);
        statement2.setString("OBJ_TYPE", "SELLER_GROUP");
        for (int i = 0; i < sellerGroupList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   sellerGroupList.getRecord(i).getField(
              "OWNER_ID").getNumber());
          statement2.setString("FROM_KEY",
                               sellerGroupList.getRecord(i).getField("SG_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               sellerGroupList.getRecord(i).getField("SG_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      // Generated in full, this gives one row per domain unit with the range "*" to "*".
      if (!manuSet.contains("RETAIL_PRICE_LIST")) {
        statement2.setString("OBJ_TYPE", "RETAIL_PRICE_LIST");
        statement2.setString("FROM_KEY", "*");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < domainList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   domainList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      else {
        // When listed as manual, each domain unit instead gets a row starting at its own
        // TPL_SYN_SN reference number. FROM_KEY is left on the last unit's number, so blocks below
        // rebind it.
        statement2.setString("OBJ_TYPE", "RETAIL_PRICE_LIST");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < domainList.recordCount(); i++) {
          BigDecimal unitId = domainList.getRecord(i).getField("UNIT_ID").
              getNumber();
          statement2.setBigDecimal("UNIT_ID", unitId);
          BigDecimal circle = (BigDecimal) refNumberHome.inquire("TPL_SYN_SN", unitId);
          statement2.setString("FROM_KEY", circle.toString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      statement.prepare("SELECT A.UNIT_ID, C.OWNER_ID, C.UNIT_NUM"
                        + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID))"
                        + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID)"
                        + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
      statement.setString("SUBSYS_ID", subSysId);
      RecordSet unitList2 = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList2);
      // hierList collects units named in the hierarchy paths of the domain units that are not
      // domain units themselves. The promotion and suite blocks below write rows for them first,
      // then for the domain units.
      ArrayList hierList = new ArrayList();
      // The IN list is built only when there is at least one domain, since an empty "IN ()" is not
      // valid SQL. With no domains, hierList stays empty.
      if (domainList.recordCount() > 0) {
        StringBuffer hierSql = new StringBuffer(
            "SELECT DISTINCT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID IN (");
        for (int i = 0; i < domainList.recordCount(); i++) {
          if (i > 0) {
            hierSql.append(',');
          }
          // Each id is appended through BigDecimal's string form. For example, domains 10 and 20
          // give "... WHERE UNIT_ID IN (10,20)". The ids are written into the SQL text rather than
          // bound as parameters.
          hierSql.append(domainList.getRecord(i).getField("UNIT_ID").getNumber());
        }
        hierSql.append(")");
        statement.prepare(hierSql.toString());
        RecordSet hierRecordSet = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          hierRecordSet);
        for (int i = 0; i < hierRecordSet.recordCount(); i++) {
          // The bar is escaped because split takes a regular expression, and a bare "|" would
          // match the empty string. For a value such as "|1|5|" the split yields "", "1" and "5";
          // the empty segment is skipped by the length check.
          String[] ids = hierRecordSet.getRecord(i).getField("HIERARCHY").
              getString().split("\\|");
          for (String idStr : ids) {
            if (idStr.length() != 0) {
              BigDecimal id = new BigDecimal(idStr);
              // An id is kept only if indexOf does not find it already in hierList and locate
              // gives a negative result for it in domainList's UNIT_ID column. indexOf relies on
              // BigDecimal.equals, which also compares scale, so 5 and 5.0 count as different ids.
              if (hierList.indexOf(id) < 0 &&
                  domainList.locate(0, "UNIT_ID", id, 0) < 0) {
                hierList.add(id);
              }
            }
          }
        }
      }
      // FROM_KEY and TO_KEY are reset because the RETAIL_PRICE_LIST branch may have left a
      // reference number bound.
      if (!manuSet.contains("RETAIL_PROMOTION_POLICY")) {
        statement2.setString("OBJ_TYPE", "RETAIL_PROMOTION_POLICY");
        statement2.setString("FROM_KEY", "*");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < hierList.size(); i++) {
          statement2.setBigDecimal("UNIT_ID", (BigDecimal) hierList.get(i));
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
        for (int i = 0; i < domainList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   domainList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("RETAIL_SUITE")) {
        statement2.setString("OBJ_TYPE", "RETAIL_SUITE");
        statement2.setString("FROM_KEY", "*");
        statement2.setString("TO_KEY", "*");
        for (int i = 0; i < hierList.size(); i++) {
          statement2.setBigDecimal("UNIT_ID", (BigDecimal) hierList.get(i));
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }

        for (int i = 0; i < domainList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   domainList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("EMPLOYEE")) {
        // The query selects employees who belong to the domain that owns an offline shop and who
        // are also assigned to that same shop through SHOP_EMP. DISTINCT removes repeats when one
        // employee matches through several rows.
        statement.prepare(
            "SELECT DISTINCT E.OWNER_ID, D.PRSNL_NUM, F.PRSNL_CODE"
            +
            " FROM (((((SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID))"
            +
            " INNER JOIN SYS_DOMAIN C ON (B.OWNER_ID = C.UNIT_ID))"
            +
            " INNER JOIN SYS_PRSNL_OWNER D ON (C.UNIT_ID = D.OWNER_ID))"
            +
            " INNER JOIN EMPLOYEE E ON (D.OWNER_ID = E.OWNER_ID AND D.PRSNL_ID = E.EMPL_ID))"
            +
            " INNER JOIN SYS_PRSNL F ON (E.EMPL_ID = F.PRSNL_ID))"
            +
            " INNER JOIN SHOP_EMP G ON (A.UNIT_ID = G.SHOP_ID)"
            + " WHERE A.SUBSYS_ID = :SUBSYS_ID AND E.EMPL_ID = G.EMPL_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet employeeList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), employeeList);
        statement2.setString("OBJ_TYPE", "EMPLOYEE");
        for (int i = 0; i < employeeList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   employeeList.getRecord(i).getField(
              "OWNER_ID").getNumber());
          statement2.setString("FROM_KEY",
                               employeeList.getRecord(i).getField("PRSNL_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               employeeList.getRecord(i).getField("PRSNL_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      // WAREHOUSE reuses unitList from the shop query above, so SHOP subsystems get warehouse rows
      // keyed by the same owner ids and unit numbers as their shops.
      if (!manuSet.contains("WAREHOUSE")) {
        statement2.setString("OBJ_TYPE", "WAREHOUSE");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
    }
    else if (subSysType.equals("TFR")) {
      if (!manuSet.contains("TRADE_FAIR")) {
        // Trade fairs are found through the offline unit acting as the vendor (TFR.VENDER_ID).
        // Each row is filed under that unit's id with the fair number as both keys.
        statement.prepare("SELECT A.UNIT_ID, TFR_NUM"
                          + " FROM (SYS_OFFLINE_UNIT A INNER JOIN TFR B ON (A.UNIT_ID = B.VENDER_ID))"
                          + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet unitList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

        statement2.setString("OBJ_TYPE", "TRADE_FAIR");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("TFR_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("TFR_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("VENDEE")) {
        // The inner union gives the offline units plus every unit whose HIERARCHY starts with an
        // offline unit's path followed by that unit's id and a bar, that is, the units under it in
        // the same hierarchy. Only those that are domains classified as VE are kept, keyed by
        // their UNIT_CODE.
        statement.prepare(
            "SELECT DISTINCT A.UNIT_ID, C.UNIT_CODE"
            + " FROM ((((SELECT DISTINCT C.UNIT_ID AS UNIT_ID"
            + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID))"
            +
            " INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE (B.HIERARCHY $+$ TO_CHAR(B.UNIT_ID) $+$ '|%'))"
            + " WHERE A.SUBSYS_ID = :SUBSYS_ID_1"
            + " UNION"
            +
            " SELECT A.UNIT_ID FROM SYS_OFFLINE_UNIT A WHERE A.SUBSYS_ID = :SUBSYS_ID_2) A"
            + " INNER JOIN SYS_DOMAIN B ON(A.UNIT_ID = B.UNIT_ID))"
            + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
            +
            " INNER JOIN SYS_UNIT_CLSF D ON (A.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = 'VE'))");
        statement.setString("SUBSYS_ID_1", subSysId);
        statement.setString("SUBSYS_ID_2", subSysId);
        RecordSet unitList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

        statement2.setString("OBJ_TYPE", "VENDEE");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_CODE").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_CODE").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("VENDER")) {
        // Same unit set as the VENDEE query, but restricted to units classified as VD.
        statement.prepare("SELECT DISTINCT A.UNIT_ID, C.UNIT_CODE"
                          + " FROM ((((SELECT DISTINCT C.UNIT_ID AS UNIT_ID"
                          + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID))"
                          + " INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE (B.HIERARCHY $+$ TO_CHAR(B.UNIT_ID) $+$ '|%'))"
                          + " WHERE A.SUBSYS_ID = :SUBSYS_ID_1"
                          + " UNION"
                          + " SELECT A.UNIT_ID FROM SYS_OFFLINE_UNIT A WHERE A.SUBSYS_ID = :SUBSYS_ID_2) A"
                          + " INNER JOIN SYS_DOMAIN B ON(A.UNIT_ID = B.UNIT_ID))"
                          + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
                          +
                          " INNER JOIN SYS_UNIT_CLSF D ON (A.UNIT_ID = D.UNIT_ID AND D.UNIT_TYPE = 'VD'))");
        statement.setString("SUBSYS_ID_1", subSysId);
        statement.setString("SUBSYS_ID_2", subSysId);
        RecordSet unitList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

        statement2.setString("OBJ_TYPE", "VENDER");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("UNIT_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_CODE").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_CODE").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("SHOP")) {
        // Unlike the SHOP-subsystem query, this one lists only offline units that are shops
        // themselves, not child shops of offline units.
        statement.prepare(
            "SELECT A.UNIT_ID, C.OWNER_ID, C.UNIT_NUM"
            + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID))"
            + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID)"
            + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet unitList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

        statement2.setString("OBJ_TYPE", "SHOP");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
      if (!manuSet.contains("WAREHOUSE")) {
        // Warehouses here come from WAREH joined on the offline unit, filed under the owning unit
        // with UNIT_NUM as both keys.
        statement.prepare(
            "SELECT A.UNIT_ID, C.OWNER_ID, C.UNIT_NUM"
            + " FROM (SYS_OFFLINE_UNIT A INNER JOIN WAREH B ON (A.UNIT_ID = B.WAREH_ID))"
            + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID)"
            + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
        statement.setString("SUBSYS_ID", subSysId);
        RecordSet unitList = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

        statement2.setString("OBJ_TYPE", "WAREHOUSE");
        for (int i = 0; i < unitList.recordCount(); i++) {
          statement2.setBigDecimal("UNIT_ID",
                                   unitList.getRecord(i).getField("OWNER_ID").
                                   getNumber());
          statement2.setString("FROM_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          statement2.setString("TO_KEY",
                               unitList.getRecord(i).getField("UNIT_NUM").
                               getString());
          SysSubSystemWaiter.insertControlRecord(statement2, calendar);
        }
      }
    }

    // Bill-like types go into SYS_UCT, one row per offline shop whose owner link has DELETED =
    // 'F'. Each row starts at that shop's own reference number for the type.
    if (subSysType.equals("SHOP")) {
      statement.prepare(
          "SELECT A.UNIT_ID, C.OWNER_ID, C.UNIT_NUM"
          + " FROM (SYS_OFFLINE_UNIT A INNER JOIN SHOP B ON (A.UNIT_ID = B.SHOP_ID))"
          + " INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID)"
          + " WHERE A.SUBSYS_ID = :SUBSYS_ID AND C.DELETED = :DELETED");
      statement.setString("SUBSYS_ID", subSysId);
      statement.setString("DELETED", "F");
      RecordSet unitList = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitList);

      // statement is re-prepared as the SYS_UCT insert once the last query on it is done;
      // statement2 keeps its SYS_DCT insert and is not used again.
      statement.prepare("INSERT INTO SYS_UCT"
                        + " (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
                        + " VALUES"
                        + " (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, :GEN_TIME)");
      statement.setString("SUBSYS_ID", subSysId);
      statement.setString("UPD_TYPE", "O");
      // Rows here are keyed by the shop's UNIT_ID, not by its OWNER_ID as in the SYS_DCT shop
      // rows.
      BigDecimal unitId;

      // Each of the blocks below binds a fresh FROM_KEY and TO_KEY per shop, so no earlier binding
      // leaks into them.
      statement.setString("OBJ_TYPE", "POINT_ENCASH_BILL");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("PEB_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        // toPlainString never uses exponent notation. For example, a value written as 1E+3 is
        // stored as "1000", whereas the PRODUCT branch above uses toString.
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern as above, with the number read from RLB_SYN_SN for each shop.
      statement.setString("OBJ_TYPE", "RETAIL_BILL");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("RLB_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from GCB_SYN_SN.
      statement.setString("OBJ_TYPE", "GIFT_COUPON_BILL");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("GCB_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from SCV_SYN_SN.
      statement.setString("OBJ_TYPE", "SHOP_CASH_VOUCHER");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("SCV_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from SHOP_WTHR_SYN_SN.
      statement.setString("OBJ_TYPE", "SHOP_WEATHER");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("SHOP_WTHR_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from SHOP_CF_SYN_SN.
      statement.setString("OBJ_TYPE", "SHOP_CUSTOMER_FLOW");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("SHOP_CF_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from MKF_SYN_SN.
      statement.setString("OBJ_TYPE", "MARKET_FEEDBACK_NOTE");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("MKF_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from CSG_SYN_SN.
      statement.setString("OBJ_TYPE", "COMPETITOR_INFORMATION_NOTE");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("CSG_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }

      // Same pattern, with the number read from CDR_SYN_SN.
      statement.setString("OBJ_TYPE", "CASHIER_DR_BILL");
      for (int i = 0; i < unitList.recordCount(); i++) {
        unitId = unitList.getRecord(i).getField("UNIT_ID").getNumber();
        BigDecimal circle = (BigDecimal) refNumberHome.inquire("CDR_SYN_SN", unitId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("FROM_KEY", circle.toPlainString());
        statement.setString("TO_KEY", "*");
        SysSubSystemWaiter.insertControlRecord(statement, calendar);
      }
    }

    // Both statements are closed only on normal completion; an exception earlier in the method
    // leaves them open.
    statement.close();
    statement2.close();
  }

  /**
   * For SHOP subsystems, the result is the distinct domains that own at least one offline unit.
   * For any other type, it is the domain units among the offline units and the units under them in
   * the hierarchy. Rows carry UNIT_ID and UNIT_CODE, and generate reads both columns.
   */
  public void getDomainList(String subSysId, VariantHolder<Object> holder) throws
      Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String subSysType = null;
    statement.prepare("SELECT SUBSYS_TYPE FROM SYS_SUBSYS"
                      + " WHERE SUBSYS_ID = :SUBSYS_ID");
    statement.setString("SUBSYS_ID", subSysId);
    ResultSet resultSet = statement.executeQuery();

    if (resultSet.next()) {
      subSysType = resultSet.getString("SUBSYS_TYPE");
    }
    resultSet.close();
    // A missing SYS_SUBSYS row or an empty type falls back to SHOP, matching generate's own
    // default.
    if (subSysType == null || subSysType.length() == 0) {
      subSysType = "SHOP";
    }
    if (subSysType.equals("SHOP")) {
      statement.prepare(
          "SELECT DISTINCT D.UNIT_ID, D.UNIT_CODE"
          + " FROM ((SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID))"
          + " INNER JOIN SYS_DOMAIN C ON (B.OWNER_ID = C.UNIT_ID))"
          + " INNER JOIN SYS_UNIT D ON (C.UNIT_ID = D.UNIT_ID)"
          + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
      statement.setString("SUBSYS_ID", subSysId);
    }
    else {
      statement.prepare(
          "SELECT A.UNIT_ID, C.UNIT_CODE"
          + " FROM ((SELECT DISTINCT C.UNIT_ID AS UNIT_ID"
          +
          " FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID))"
          +
          " INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE (B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%'))"
          + " WHERE A.SUBSYS_ID = :SUBSYS_ID_1"
          + " UNION"
          + " SELECT A.UNIT_ID FROM SYS_OFFLINE_UNIT A WHERE A.SUBSYS_ID = :SUBSYS_ID_2 "
          + ") A"
          + " INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID))"
          + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)");
      statement.setString("SUBSYS_ID_1", subSysId);
      statement.setString("SUBSYS_ID_2", subSysId);
    }
    // The statement is closed before returning; the caller gets only the loaded RecordSet through
    // holder.value.
    RecordSet domainList = new RecordSet();
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), domainList);
    statement.close();
    holder.value = domainList;
  }

  /**
   * Rows carry OWNER_ID, PRSNL_NUM and PRSNL_CODE; generate uses the first two to key
   * USER_BRAND_PRIVILEGE rows. The SHOP query keeps only users of the owning domain who are also
   * assigned to an offline shop through SHOP_EMP. The other query takes every user owned by a
   * domain among the offline units and the units under them.
   */
  public void getUserList(String subSysId, VariantHolder<Object> holder) throws
      Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String subSysType = null;
    statement.prepare("SELECT SUBSYS_TYPE FROM SYS_SUBSYS"
                      + " WHERE SUBSYS_ID = :SUBSYS_ID");
    statement.setString("SUBSYS_ID", subSysId);
    ResultSet resultSet = statement.executeQuery();

    if (resultSet.next()) {
      subSysType = resultSet.getString("SUBSYS_TYPE");
    }
    resultSet.close();
    if (subSysType == null || subSysType.length() == 0) {
      subSysType = "SHOP";
    }
    if (subSysType.equals("SHOP")) {
      // This mirrors the EMPLOYEE query in generate but joins SYS_USER instead of EMPLOYEE.
      statement.prepare(
          "SELECT DISTINCT E.OWNER_ID, D.PRSNL_NUM, F.PRSNL_CODE"
          + " FROM (((((SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID))"
          + " INNER JOIN SYS_DOMAIN C ON (B.OWNER_ID = C.UNIT_ID))"
          + " INNER JOIN SYS_PRSNL_OWNER D ON (C.UNIT_ID = D.OWNER_ID))"
          + " INNER JOIN SYS_USER E ON (D.OWNER_ID = E.OWNER_ID AND D.PRSNL_ID = E.USER_ID))"
          + " INNER JOIN SYS_PRSNL F ON (E.USER_ID = F.PRSNL_ID))"
          + " INNER JOIN SHOP_EMP G ON (A.UNIT_ID = G.SHOP_ID)"
          + " WHERE A.SUBSYS_ID = :SUBSYS_ID AND E.USER_ID = G.EMPL_ID");
      statement.setString("SUBSYS_ID", subSysId);
    }
    else {
      statement.prepare(
          "SELECT E.OWNER_ID, D.PRSNL_NUM, F.PRSNL_CODE"
          + " FROM (((((SELECT DISTINCT C.UNIT_ID AS UNIT_ID"
          +
          " FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID))"
          +
          " INNER JOIN SYS_UNIT_HIER_DTL C ON (B.UNIT_HIER_ID = C.UNIT_HIER_ID AND C.HIERARCHY LIKE (B.HIERARCHY $+$ $NUMBERTOSTR$(B.UNIT_ID) $+$ '|%'))"
          + " WHERE A.SUBSYS_ID = :SUBSYS_ID_1"
          + " UNION"
          + " SELECT A.UNIT_ID FROM SYS_OFFLINE_UNIT A WHERE A.SUBSYS_ID = :SUBSYS_ID_2 "
          + ") A"
          + " INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID))"
          + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID))"
          + " INNER JOIN SYS_PRSNL_OWNER D ON (C.UNIT_ID = D.OWNER_ID))"
          + " INNER JOIN SYS_USER E ON (D.OWNER_ID = E.OWNER_ID AND D.PRSNL_ID = E.USER_ID))"
          + " INNER JOIN SYS_PRSNL F ON (E.USER_ID = F.PRSNL_ID)");
      statement.setString("SUBSYS_ID_1", subSysId);
      statement.setString("SUBSYS_ID_2", subSysId);
    }
    RecordSet userList = new RecordSet();
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), userList);
    statement.close();
    holder.value = userList;
  }

  /**
   * For SHOP subsystems, the result is the machine ids of the cash registers in offline shops. For
   * other types, it is at most one row: the SYS_MACHINE entry whose id matches the session
   * context's MACHINE_ID topic.
   */
  public void getMachineList(String subSysId, VariantHolder<Object> holder) throws
      Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    String subSysType = null;
    statement.prepare("SELECT SUBSYS_TYPE FROM SYS_SUBSYS"
                      + " WHERE SUBSYS_ID = :SUBSYS_ID");
    statement.setString("SUBSYS_ID", subSysId);
    ResultSet resultSet = statement.executeQuery();

    if (resultSet.next()) {
      subSysType = resultSet.getString("SUBSYS_TYPE");
    }
    resultSet.close();
    if (subSysType == null || subSysType.length() == 0) {
      subSysType = "SHOP";
    }
    if (subSysType.equals("SHOP")) {
      statement.prepare("SELECT DISTINCT C.MACH_ID"
                        + " FROM ((SYS_OFFLINE_UNIT A INNER JOIN CASH_REG B ON (A.UNIT_ID = B.SHOP_ID))"
                        + " INNER JOIN SYS_MACHINE C ON (B.CASH_REG_ID = C.MACH_ID))"
                        + " WHERE A.SUBSYS_ID = :SUBSYS_ID");
      statement.setString("SUBSYS_ID", subSysId);
    }
    else {
      statement.prepare("SELECT MACH_ID FROM SYS_MACHINE WHERE MACH_ID = :MACH_ID");
      // The topic value is cast to String, so a non-string value stored under MACHINE_ID makes
      // this call throw ClassCastException.
      statement.setString("MACH_ID",
                          (String) WaiterFactory.getSession().getContext().
                          getTopic("MACHINE_ID"));
    }
    RecordSet machineList = new RecordSet();
    RecordSetHelper.loadFromResultSet(statement.executeQuery(), machineList);
    statement.close();
    holder.value = machineList;
  }
}
