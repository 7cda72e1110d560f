package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

  // Loads the delivery notes owned by the current session's owner, filtered by the user's view privileges.
  private boolean loadDeliveryNotes(String ownerField, Object params, VariantHolder<Object> resultSet, VariantHolder<String> errorHint) {
    try {
      // Maps each result field name to the qualified column it comes from in the SELECT below. A
      // key added here needs its alias and join in that SELECT too, or filters and sorts on it
      // will not resolve.
      HashMap fieldMap = new HashMap<>();
      fieldMap.put("UNIT_ID", "A1.UNIT_ID");
      fieldMap.put("UNIT_CODE", "A11.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "A11.UNIT_NAME");
      fieldMap.put("STB_NUM", "A1.STB_NUM");
      fieldMap.put("DOC_DATE", "A1.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A1.FSCL_DATE");
      fieldMap.put("WAREH_ID", "A1.WAREH_ID");
      fieldMap.put("WAREH_NUM", "A12.UNIT_NUM");
      fieldMap.put("WAREH_NAME", "A13.UNIT_NAME");
      fieldMap.put("FSCL_UNIT_ID", "A1.FSCL_UNIT_ID");
      fieldMap.put("FSCL_UNIT_CODE", "A14.UNIT_CODE");
      fieldMap.put("FSCL_UNIT_NAME", "A14.UNIT_NAME");
      fieldMap.put("COST_GRP_ID", "A1.COST_GRP_ID");
      fieldMap.put("TRAN_UNIT_ID", "A1.TRAN_UNIT_ID");
      fieldMap.put("TRAN_UNIT_NUM", "A33.UNIT_NUM");
      fieldMap.put("TRAN_UNIT_NAME", "A34.UNIT_NAME");
      fieldMap.put("DR_TYPE", "A1.DR_TYPE");
      fieldMap.put("LGC_WAREH_ID", "A1.LGC_WAREH_ID");
      fieldMap.put("LGC_WAREH_NUM", "A35.UNIT_NUM");
      fieldMap.put("LGC_WAREH_NAME", "A36.UNIT_NAME");
      fieldMap.put("SRC_DOC_TYPE", "A1.SRC_DOC_TYPE");
      fieldMap.put("SRC_DOC_UNIT_ID", "A1.SRC_DOC_UNIT_ID");
      fieldMap.put("SRC_DOC_UNIT_CODE", "A15.UNIT_CODE");
      fieldMap.put("SRC_DOC_UNIT_NAME", "A15.UNIT_NAME");
      fieldMap.put("SRC_DOC_NUM", "A1.SRC_DOC_NUM");
      fieldMap.put("CNTR_NUM", "A1.CNTR_NUM");
      fieldMap.put("LDG_STB_NUM", "A1.LDG_STB_NUM");
      fieldMap.put("INST_STL", "A1.INST_STL");
      fieldMap.put("BRDG_MODE", "A1.BRDG_MODE");
      fieldMap.put("LOC_ADOPTED", "A1.LOC_ADOPTED");
      fieldMap.put("LOC_ID", "A1.LOC_ID");
      fieldMap.put("LOC_NUM", "A16.LOC_NUM");
      fieldMap.put("CLN_AREA_ID", "A1.CLN_AREA_ID");
      fieldMap.put("CLN_AREA_NUM", "CA.CLN_AREA_NUM");
      fieldMap.put("CLN_AREA_NAME", "CA.CLN_AREA_NAME");
      fieldMap.put("BXI_ENABLED", "A1.BXI_ENABLED");
      fieldMap.put("BOX_REQD", "A1.BOX_REQD");
      fieldMap.put("BOX_SCHD", "A1.BOX_SCHD");
      fieldMap.put("BST_ADOPTED", "A10.BST_ADOPTED");
      fieldMap.put("AST_ADOPTED", "A10.AST_ADOPTED");
      fieldMap.put("PICK_UID_REQD", "A10.PICK_UID_REQD");
      fieldMap.put("RCK_UID_REQD", "A10.RCK_UID_REQD");
      fieldMap.put("BOX_UID_REQD", "A10.BOX_UID_REQD");
      fieldMap.put("TTL_EXPD_QTY", "A1.TTL_EXPD_QTY");
      fieldMap.put("TTL_QTY", "A1.TTL_QTY");
      fieldMap.put("TTL_EXPD_BOX", "A1.TTL_EXPD_BOX");
      fieldMap.put("TTL_BOX", "A1.TTL_BOX");
      fieldMap.put("TTL_PACK", "A1.TTL_PACK");
      fieldMap.put("TTL_VAL", "A1.TTL_VAL");
      fieldMap.put("TTL_RWD", "A1.TTL_RWD");
      fieldMap.put("TTL_TAX", "A1.TTL_TAX");
      fieldMap.put("TTL_MKV", "A1.TTL_MKV");
      fieldMap.put("TTL_COST", "A1.TTL_COST");
      fieldMap.put("TTL_WGT", "A1.TTL_WGT");
      fieldMap.put("FSCL_DATE_APTD", "A1.FSCL_DATE_APTD");
      fieldMap.put("COST_CHG", "A1.COST_CHG");
      fieldMap.put("POST_CTRL", "A1.POST_CTRL");
      fieldMap.put("OPR_ID", "A1.OPR_ID");
      fieldMap.put("OPR_NUM", "A17.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "A18.FULL_NAME");
      fieldMap.put("OP_TIME", "A1.OP_TIME");
      fieldMap.put("EFFECTIVE", "A1.EFFECTIVE");
      fieldMap.put("SUSPENDED", "A1.SUSPENDED");
      fieldMap.put("CANCELLED", "A1.CANCELLED");
      fieldMap.put("REMARKS", "A1.REMARKS");
      fieldMap.put("GDN_NUM", "A2.GDN_NUM");
      fieldMap.put("DELIV_MODE", "A2.DELIV_MODE");
      fieldMap.put("FSCL_DELIV_MODE", "A2.FSCL_DELIV_MODE");
      fieldMap.put("RCV_UNIT_ID", "A2.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_CODE", "A21.UNIT_CODE");
      fieldMap.put("RCV_UNIT_NAME", "A21.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "A2.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_CODE", "A23.UNIT_CODE");
      fieldMap.put("RCV_WAREH_NUM", "B23.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "A23.UNIT_NAME");
      fieldMap.put("RCV_FSCL_UNIT_ID", "A2.RCV_FSCL_UNIT_ID");
      fieldMap.put("RCV_FSCL_UNIT_CODE", "A24.UNIT_CODE");
      fieldMap.put("RCV_FSCL_UNIT_NAME", "A24.UNIT_NAME");
      fieldMap.put("DELIV_MTHD", "A2.DELIV_MTHD");
      fieldMap.put("DELIV_PSTD", "A2.DELIV_PSTD");
      fieldMap.put("DELIV_PVN", "A2.DELIV_PVN");
      fieldMap.put("DELIV_CTY", "A2.DELIV_CTY");
      fieldMap.put("DELIV_DIST", "A2.DELIV_DIST");
      fieldMap.put("DELIV_ADDR", "A2.DELIV_ADDR");
      fieldMap.put("RCVR_NAME", "A2.RCVR_NAME");
      fieldMap.put("RCVR_TEL_NUM", "A2.RCVR_TEL_NUM");
      fieldMap.put("PICK_REQD", "A2.PICK_REQD");
      fieldMap.put("RCK_REQD", "A2.RCK_REQD");
      fieldMap.put("VEH_REQD", "A2.VEH_REQD");
      fieldMap.put("VWC_NUM", "A2.VWC_NUM");
      fieldMap.put("CNSN_REQD", "A2.CNSN_REQD");
      fieldMap.put("CSB_NUM", "A2.CSB_NUM");
      fieldMap.put("FTCHR_ID", "A2.FTCHR_ID");
      fieldMap.put("FTCHR_NUM", "A25.PRSNL_NUM");
      fieldMap.put("FTCHR_NAME", "A26.FULL_NAME");
      fieldMap.put("FTCH_ST_TIME", "A2.FTCH_ST_TIME");
      fieldMap.put("FTCH_FIN_TIME", "A2.FTCH_FIN_TIME");
      fieldMap.put("DLVR_ID", "A2.DLVR_ID");
      fieldMap.put("DLVR_NUM", "A27.PRSNL_NUM");
      fieldMap.put("DLVR_NAME", "A28.FULL_NAME");
      fieldMap.put("DELIV_TIME", "A2.DELIV_TIME");
      fieldMap.put("CNGNR_ID", "A2.CNGNR_ID");
      fieldMap.put("CNGNR_NUM", "A29.PRSNL_NUM");
      fieldMap.put("CNGNR_NAME", "A210.FULL_NAME");
      fieldMap.put("CNSN_TIME", "A2.CNSN_TIME");
      fieldMap.put("END_UNIT_ID", "A2.END_UNIT_ID");
      fieldMap.put("END_UNIT_CODE", "A30.UNIT_CODE");
      fieldMap.put("END_UNIT_NAME", "A30.UNIT_NAME");
      fieldMap.put("END_WAREH_ID", "A2.END_WAREH_ID");
      fieldMap.put("END_WAREH_NUM", "A31.UNIT_NUM");
      fieldMap.put("END_WAREH_NAME", "A32.UNIT_NAME");
      fieldMap.put("PROGRESS", "A2.PROGRESS");
      fieldMap.put("UID_ADOPTED", "A10.UID_ADOPTED");
      SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String privilegeField = sysParamHome.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
      // An empty parameter means warehouse-based data privilege, so the unit list below is matched
      // against A1.WAREH_ID.
      if (privilegeField.length() == 0) {
        privilegeField = "WAREHOUSE";
      }

      boolean privilegeByMode = BoolStr.getBoolean(sysParamHome.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
      // The caller supplies the RecordSet in resultSet.value, and the rows are loaded into it
      // rather than into a new set.
      RecordSet rs = (RecordSet) resultSet.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The where clause always starts with the owner condition. Every later "length() > 0" check
      // is therefore true, and each added condition is joined with AND.
      StringBuffer where = new StringBuffer("A1." + ownerField + " = :UNIT_ID");
      VariantHolder granted = new VariantHolder();
      VariantHolder privIds = new VariantHolder();
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      // A true result means the check ran. granted then says whether the view is unrestricted;
      // when it is not, privIds holds the unit ids the user may see. A false result is handled
      // below as no general view privilege.
      if (sysUserPaHome.examine(null, "GOODS_DELIVERY_NOTE_VIEW", granted, privIds, errorHint)) {
        if (!((Boolean) granted.value).booleanValue()) {
          BigDecimal[] unitIds = (BigDecimal[]) privIds.value;
          if (where.length() > 0) {
            where.append(" AND ");
          }

          StringBuffer unitIdList = new StringBuffer();

          int i;
          // Joins the ids with commas, so ids 101 and 205 give "101,205", which goes into the IN
          // lists below.
          for (i = 0; i < unitIds.length; ++i) {
            if (i > 0) {
              unitIdList.append(",");
            }

            unitIdList.append(unitIds[i]);
          }

          where.append("(");
          // "CPD_UNIT" matches the receiving unit, "WAREHOUSE" the sending warehouse, and
          // "CPD_UNIT AND WAREHOUSE" needs both. Any other value lets either one match.
          if (privilegeField.equals("CPD_UNIT")) {
            where.append("A2.RCV_UNIT_ID IN (");
            where.append(unitIdList + ")");
          } else if (privilegeField.equals("WAREHOUSE")) {
            where.append("A1.WAREH_ID IN (");
            where.append(unitIdList + ")");
          } else if (privilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
            where.append("A2.RCV_UNIT_ID IN (");
            where.append(unitIdList + ") ");
            where.append("AND A1.WAREH_ID IN (");
            where.append(unitIdList + ")");
          } else {
            where.append("A2.RCV_UNIT_ID IN (");
            where.append(unitIdList + ") ");
            where.append("OR A1.WAREH_ID IN (");
            where.append(unitIdList + ")");
          }

          where.append(")");
        }
      } else {
        // Without the general view privilege, fall back to per-delivery-mode privileges.
        boolean partialAuth = false;
        // Keeps the denial message from the failed examine, because listSummary and the per-mode
        // examine calls below overwrite errorHint. Line 280 reports this original message.
        String message = (String) errorHint.value;
        if (privilegeByMode) {
          ConditionTree bound = new ConditionTree();
          bound.setRoot(new ConditionJointNode("AND"));
          // Selects privilege rows by PRIV_ID against the "GOODS_DELIVERY_NOTE_VIEW@" prefix, one
          // row per delivery-mode variant of the view privilege.
          ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID", 22, "LL");
          leaf.setString("GOODS_DELIVERY_NOTE_VIEW@");
          bound.addChildLast(bound.getRoot(), leaf);
          HashMap boundParams = new HashMap<>();
          boundParams.put("bound", bound);
          VariantHolder privs = new VariantHolder();
          privs.value = new TransientRecordSet();
          // A failure to list privileges aborts the load with that call's own message, not the
          // saved denial.
          if (!sysUserPaHome.listSummary(null, boundParams, privs, errorHint)) {
            throw new Exception((String) errorHint.value);
          }

          RecordSet rsPrivileges = (RecordSet) privs.value;
          int modeCount = 0;
          // With no per-mode privilege rows, nothing is appended, partialAuth stays false and the
          // load is refused.
          if (rsPrivileges.recordCount() > 0) {
            if (where.length() > 0) {
              where.append(" AND ");
            }

            where.append("(");

            for (int i = 0; i < rsPrivileges.recordCount(); ++i) {
              String privilegeId = rsPrivileges.getRecord(i).getField("PRIV_ID").getString();
              // "GOODS_DELIVERY_NOTE_VIEW@X" splits into the base name and the mode "X". An id
              // with nothing after "@" gives a one-element array and is skipped.
              String[] privilegeIdArray = privilegeId.split("@");
              if (privilegeIdArray.length > 1) {
                // The post-increment puts " OR " before every mode clause except the first, so the
                // clause reads (mode1 ...) OR (mode2 ...).
                if (modeCount++ > 0) {
                  where.append(" OR ");
                }

                where.append("(A2.DELIV_MODE = '" + privilegeIdArray[1] + "'");
                // granted and privIds are reused for each mode. If this examine fails or grants
                // the mode without restriction, the clause limits only DELIV_MODE, with no unit
                // list.
                if (sysUserPaHome.examine(null, privilegeId, granted, privIds, errorHint) && !((Boolean) granted.value).booleanValue()) {
                  BigDecimal[] modeUnitIds = (BigDecimal[]) privIds.value;
                  if (where.length() > 0) {
                    where.append(" AND ");
                  }

                  // Built per mode, so each delivery mode can allow a different set of units.
                  StringBuffer modeUnitIdList = new StringBuffer();

                  for (int k = 0; k < modeUnitIds.length; ++k) {
                    if (k > 0) {
                      modeUnitIdList.append(",");
                    }

                    modeUnitIdList.append(modeUnitIds[k]);
                  }

                  where.append("(");
                  // Uses the same privilegeField rules as the general privilege, applied to this
                  // mode's units only.
                  if (privilegeField.equals("CPD_UNIT")) {
                    where.append("A2.RCV_UNIT_ID IN (");
                    where.append(modeUnitIdList + ")");
                  } else if (privilegeField.equals("WAREHOUSE")) {
                    where.append("A1.WAREH_ID IN (");
                    where.append(modeUnitIdList + ")");
                  } else if (privilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                    where.append("A2.RCV_UNIT_ID IN (");
                    where.append(modeUnitIdList + ") ");
                    where.append("AND A1.WAREH_ID IN (");
                    where.append(modeUnitIdList + ")");
                  } else {
                    where.append("A2.RCV_UNIT_ID IN (");
                    where.append(modeUnitIdList + ") ");
                    where.append("OR A1.WAREH_ID IN (");
                    where.append(modeUnitIdList + ")");
                  }

                  where.append(")");
                }

                where.append(")");
              }
            }

            where.append(")");
            // Access counts as partial only if at least one mode clause was written. Otherwise the
            // clause built here is never run, because line 280 throws first.
            partialAuth = modeCount > 0;
          }
        }

        if (!partialAuth) {
          throw new Exception(message);
        }
      }

      VariantHolder startingDate = new VariantHolder();
      // A failure to read the starting date aborts the load. A null date means no lower bound.
      if (!sysUserPaHome.getStartingDate(null, startingDate, errorHint)) {
        throw new Exception((String) errorHint.value);
      }

      if (startingDate.value != null) {
        if (where.length() > 0) {
          where.append(" AND ");
        }

        // The date column follows the owner column: notes owned by UNIT_ID are bounded by document
        // date, and notes owned by FSCL_UNIT_ID by fiscal date. The date is sent as an eight-digit
        // yyyyMMdd string for $STRTODATE$.
        if (ownerField.equals("UNIT_ID")) {
          where.append("(A1.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
        } else if (ownerField.equals("FSCL_UNIT_ID")) {
          where.append("(A1.FSCL_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
        }
      }

      // Combines the base query, the built where clause and the caller's params through fieldMap,
      // ordered by unit code and then bill number. The GDN row joins its STB row on both unit id
      // and number, so each note appears once with its stock-bill header.
      ProvideHelper.composeSql(stmt, "SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL, A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID))", where.toString(), "", "", "A11.UNIT_CODE, A1.STB_NUM", params, fieldMap);
      // Binds :UNIT_ID from the first where condition to the session's OWNER_ID, so only notes of
      // the current owner are returned.
      stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      // Any exception, including the privilege refusals thrown above, is formatted into errorHint
      // for the caller.
      ExceptionFormat.format(e, errorHint);
      return false;
    }
  }

}
