/*
 * Seeds and resets the plant database through two entry points that each run a series of SQL
 * statements on one NamedStatement opened from TxUnit's connection. build adds, for every unit in
 * SYS_DOMAIN, a COMPANY, WAREH, SYS_UNIT_OWNER and SYS_UNIT_CLSF row when one is not already
 * present. Because each insert is guarded by NOT EXISTS, running build again only covers domains
 * that gained no rows before. initialize reads three Boolean flags from a HashMap and, per flag,
 * empties groups of tables, deletes their SYS_REF_NUM_DTL entries and zeroes balance or quantity
 * columns on tables whose rows are kept. Both methods prepare one SQL text after another on the
 * same statement and close it once at the end.
 */
package com.jalratro.crosslink.waiter;

import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.util.HashMap;

/**
 * The superclass is written fully qualified because it has the same simple name as this class; an
 * import would clash with the class being declared.
 */
public class SysCreatorPlugInWaiter extends com.jalratro.workbench.maintenance.waiter.SysCreatorPlugInWaiter {
  /**
   * args is never read here. The four inserts are independent of each other, since each guard only
   * looks at its own target table, so a failure in one leaves the earlier inserts' effects in
   * place on the connection.
   */
  public void build(Object args) throws Exception {
    // One statement serves all four inserts; each prepare replaces the SQL text before its
    // executeUpdate, and the statement is closed only after the last insert.
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    
    // Insert missing COMPANY rows
    {
      // Each SYS_DOMAIN unit id becomes a COMPANY_ID. For example, if SYS_DOMAIN holds units 10
      // and 20 and COMPANY already holds 10, only a row for 20 is inserted; with an empty
      // SYS_DOMAIN nothing is inserted.
      stmt.prepare(
          "INSERT INTO COMPANY (COMPANY_ID)"
        + " SELECT UNIT_ID FROM SYS_DOMAIN"
        + " WHERE NOT EXISTS (SELECT 1 FROM COMPANY WHERE SYS_DOMAIN.UNIT_ID = COMPANY.COMPANY_ID)");
      stmt.executeUpdate();
    }
    
    // Insert missing WAREH rows
    {
      // The warehouse id, owner id and fiscal unit id are all the domain's own unit id, and every
      // flag column gets a fixed 'T' or 'F'. Global.GLOBAL_ID is concatenated into the SQL without
      // quotes, so its string form must already be a valid SQL literal for COST_GRP_ID. The guard
      // matches on WAREH_ID alone, so any existing warehouse with the domain's id blocks the
      // insert whatever its other columns hold.
      stmt.prepare(
          "INSERT INTO WAREH (WAREH_ID, OWNER_ID, STK_ADOPTED, UID_ADOPTED, NEG_ATK, NEG_STK, AST_ADOPTED, BST_ADOPTED, LOC_ADOPTED, NEG_LOC_ATK, NEG_LOC_STK, CLN_AREA_ADOPTED, CLN_RCK_REQD, ACPT_UID_REQD, PA_UID_REQD, PICK_UID_REQD, RCK_UID_REQD, BOX_UID_REQD, FSCL_UNIT_ID, COST_GRP_ID, WAREH_STATUS)"
        + " SELECT UNIT_ID AS WAREH_ID, UNIT_ID AS OWNER_ID, 'T' AS STK_ADOPTED, 'F' AS UID_ADOPTED, 'T' AS NEG_ATK, 'T' AS NEG_STK, 'F' AS AST_ADOPTED, 'F' AS BST_ADOPTED, 'F' AS LOC_ADOPTED, 'T' AS NEG_LOC_ATK, 'T' AS NEG_LOC_STK, 'F' AS CLN_AREA_ADOPTED, 'F' AS CLN_RCK_REQD, 'F' AS ACPT_UID_REQD, 'F' AS PA_UID_REQD, 'F' AS PICK_UID_REQD, 'F' AS RCK_UID_REQD, 'F' AS BOX_UID_REQD, UNIT_ID AS FSCL_UNIT_ID, "
        + Global.GLOBAL_ID + " AS COST_GRP_ID, '" + "A" + "' AS WAREH_STATUS "
        + "FROM SYS_DOMAIN "
        + "WHERE NOT EXISTS ("
        + "SELECT 1 "
        +	"FROM WAREH "
        +	"WHERE SYS_DOMAIN.UNIT_ID = WAREH.WAREH_ID)");
      stmt.executeUpdate();
    }
    
    // Insert missing SYS_UNIT_OWNER rows
    {
      // The inserted row is self-owned, with UNIT_NUM '*'. A domain counts as covered if any row
      // it owns is either self-owned or has UNIT_NUM '*'. For example, domain 30 with an existing
      // row (UNIT_ID 31, OWNER_ID 30, UNIT_NUM '*') gets no new row, even though no (30, 30) row
      // exists.
      stmt.prepare(
          "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED)"
        + " SELECT UNIT_ID, UNIT_ID, '*' AS UNIT_NUM, 'F' AS DELETED FROM SYS_DOMAIN"
        + " WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_OWNER WHERE SYS_DOMAIN.UNIT_ID = SYS_UNIT_OWNER.OWNER_ID AND (SYS_UNIT_OWNER.UNIT_ID = SYS_UNIT_OWNER.OWNER_ID OR SYS_UNIT_OWNER.UNIT_NUM = '*'))");
      stmt.executeUpdate();
    }
    
    // Insert missing SYS_UNIT_CLSF rows
    {
      // Mirrors the owner insert: a self-classified 'VW' row is added unless the domain already
      // owns a row that is either self-referencing or of type 'VW'.
      stmt.prepare(
          "INSERT INTO SYS_UNIT_CLSF (OWNER_ID, UNIT_ID, UNIT_TYPE)"
        + " SELECT UNIT_ID, UNIT_ID, 'VW' AS UNIT_TYPE FROM SYS_DOMAIN"
        + " WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_CLSF WHERE SYS_DOMAIN.UNIT_ID = SYS_UNIT_CLSF.OWNER_ID AND (SYS_UNIT_CLSF.UNIT_ID = SYS_UNIT_CLSF.OWNER_ID OR SYS_UNIT_CLSF.UNIT_TYPE = 'VW'))");
      stmt.executeUpdate();
    }
    
    // Closed once, after all four inserts have run.
    stmt.close();
  }
  
  /**
   * args must be a HashMap; any other type fails the cast with ClassCastException before any SQL
   * runs. The three phases run in a fixed order (transaction, current data, documents), each only
   * when its flag is true, so all flags false does nothing except open and close the statement.
   */
  public void initialize(Object args) throws Exception {
    // Resolve parameters
    HashMap h = (HashMap) args;
    // The flag values are unboxed from Boolean. A missing key or a null value therefore throws
    // NullPointerException here, before the statement is created.
    boolean resetTransaction = (Boolean) h.get("resetTransaction");
    boolean resetCurrentData = (Boolean) h.get("resetCurrentData");
    boolean resetDocument = (Boolean) h.get("resetDocument");
    
    // Shared by every phase below. Each prepare replaces the previous SQL text, so a phase never
    // depends on what an earlier one left prepared.
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    
    // This phase clears transaction tables, deletes their SYS_REF_NUM_DTL entries, and then zeroes
    // the in-flight amounts on balance tables whose rows are kept.
    if (resetTransaction) {
      // Reset transaction tables
      String[] TRAN_TABLES = new String[] {
          "ADM",
          "ADM_WAREH",
          "ADM_VDE",
          "ADM_SHOP",
          "ADM_TASK",
          "ADM_PROD_CLS",
          "ADM_DTL_ALLOC",
          "ADM_BXI_ALLOC",
          "ADP",
          "ADP_BOX",
          "ADP_BXI",
          "ADP_BXI_ALLOC",
          "ADP_DTL",
          "ADP_DTL_ALLOC",
          "ADP_SHOP",
          "ADP_VDE",
          "ALO",
          "ALO_BXI",
          "ALO_DTL",
          "ARN",
          "ARN_BXI",
          "ARN_DTL",
          "ARQ",
          "ARQ_BXI",
          "ARQ_DTL",
          "ASN",
          "ASN_DTL",
          "BDB",
          "BDB_DTL",
          "BPB",
          "BPB_DTL",
          "BOX",
          "BOX_DTL",
          "BOX_UID",
          "BXN",
          "UBN",
          "CA_ACC",
          "CA_FRZ",
          "CA_I",
          "CA_TX",
          "CAB",
          "CAB_DTL",
          "CAV",
          "CAV_DTL",
          "CDB",
          "CDB_DTL",
          "CDO",
          "CDO_BRAND",
          "CDO_DTL",
          "CDO_FCD",
          "CDO_UID",
          "CDR",
          "CDR_DTL",
          "CIB",
          "CIB_DTL",
          "CIV",
          "CKR",
          "CKR_BOX",
          "CKR_BXI",
          "CKR_DTL",
          "CKR_UID",
          "CLB",
          "CLB_DTL",
          "CMB",
          "CMB_DTL",
          "CPE",
          "CPN",
          "CPN_BXI",
          "CPN_DTL",
          "CPO",
          "CPO_BRAND",
          "CPO_PAY",
          "CPR",
          "CRA",
          "CRA_FLOW",
          "CRA_PPY",
          "CRA_SPY",
          "CRB",
          "CRB_DTL",
          "CRO",
          "CRO_BRAND",
          "CRO_DTL",
          "CRO_UID",
          "CRR",
          "CRR_DOC",
          "CSB",
          "CSB_GDN",
          "CSB_BOX",
          "CSG",
          "CSG_DTL",
          "CTB",
          "CUO",
          "CUO_BRAND",
          "CUO_CHG",
          "CUO_CHG_DTL",
          "CUO_CHG_VAL",
          "CUO_DTL",
          "CUO_MISC_FEE",
          "CUST_GRD_EVT",
          "CWB",
          "CWB_DTL",
          "CYB",
          "CYB_DTL",
          "DA_OF_TX",
          "DA_TX",
          "DAN",
          "DAN_DTL",
          "DCS",
          "DCS_CSB",
          "DCS_BOX",
          "DELIV_DIFF_EVT",
          "DLP",
          "DLP_DTL",
          "DLP_DTL_ALLOC",
          "DLP_BXI",
          "DLP_BXI_ALLOC",
          "DMD",
          "DMD_BXI",
          "DOC_BOX",
          "DOC_CMT",
          "DOC_FLWR",
          "DOC_PRN_CTRL",
          "DOC_PRN_LOG",
          "DPB",
          "DPB_PAY",
          "DSL",
          "EC_ISS_LOG",
          "EGN_TBL",
          "EGN_TBL_DTL",
          "ESP",
          "ESP_DTL",
          "FRN",
          "GBA",
          "GBA_BXI",
          "GBA_BXI_ALLOC",
          "GBA_DTL",
          "GBA_DTL_ALLOC",
          "GCB",
          "GCB_DTL",
          "GDN",
          "GEN_LEDG_H",
          "GEN_LEDG_I",
          "GMN",
          "GMN_BOX",
          "GMN_BXI",
          "GMN_DTL",
          "GRN",
          "HA_I",
          "HA_TX",
          "HRP",
          "HSP",
          "HSP_DTL",
          "HTN",
          "IBC",
          "IBC_BXI",
          "IBC_BXI_RQD",
          "IBC_CHG",
          "IBC_CHG_BXI",
          "IBC_CHG_BXI_RQD",
          "IBC_CHG_DTL",
          "IBC_CHG_DTL_RQD",
          "IBC_DTL",
          "IBC_DTL_RQD",
          "IBI",
          "IBI_BXI",
          "IBI_BXI_RQD",
          "IBI_DTL",
          "IBI_DTL_RQD",
          "IBO",
          "IBO_BXI",
          "IBO_DTL",
          "INV",
          "INV_STB",
          "INV_DDT",
          "INV_PERD",
          "IRC",
          "IRC_BXI",
          "IRC_DTL",
          "IRS_LOG",
          "IVV",
          "IVV_STB",
          "IVV_DDT",
          "IVV_PERD",
          "LOC_AST_PG",
          "LOC_AST_TX",
          "LOC_BST_PG",
          "LOC_BST_TX",
          "LOC_STK_PG",
          "LOC_STK_TX",
          "MAV",
          "MCS",
          "MCS_APP",
          "MFO",
          "MFO_DTL",
          "MGB",
          "MKF",
          "MRM",
          "MRM_DTL",
          "MRN",
          "MRO",
          "MRO_BXI",
          "MRO_DTL",
          "MRQ",
          "MTU",
          "MTU_DTL",
          "PA_OF_TX",
          "PA_TX",
          "PAN",
          "PAN_BOX",
          "PAN_BXI",
          "PAN_DTL",
          "PAN_UID",
          "PC_SYN_TASK",
          "PCK",
          "PCK_BXI",
          "PCK_DTL",
          "PCS",
          "PCS_APP",
          "PEB",
          "PEB_DTL",
          "PEB_UID",
          "PKN",
          "PKN_BOX",
          "PKN_BXI",
          "PKN_DTL",
          "PKN_UID",
          "PPN",
          "PPN_DTL",
          "PPN_SCP",
          "PRC",
          "PRC_AC",
          "PROD_UID_FILE",
          "PROD_UID_CNFL",
          "PROD_UID_TX",
          "PSC",
          "PSC_BXI",
          "PSC_BXI_RQD",
          "PSC_BXI_SRC",
          "PSC_CHG",
          "PSC_CHG_BXI",
          "PSC_CHG_BXI_RQD",
          "PSC_CHG_DTL",
          "PSC_CHG_DTL_RQD",
          "PSC_DTL",
          "PSC_DTL_RQD",
          "PSC_DTL_SRC",
          "PSI",
          "PSI_BXI",
          "PSI_BXI_RQD",
          "PSI_DTL",
          "PSI_DTL_RQD",
          "PSL",
          "PSO",
          "PSO_BXI",
          "PSO_DTL",
          "PSP",
          "PSP_DTL",
          "PSX",
          "PSX_DTL",
          "PSX_DTL_RQD",
          "PSX_BXI",
          "PSX_BXI_RQD",
          "PUA",
          "PUC",
          "PUC_AC",
          "PUI",
          "PUO",
          "PYL",
          "PYL_DTL",
          "PYO",
          "PYO_DTL",
          "RCP",
          "RCP_BXI",
          "RCP_BXI_ALLOC",
          "RCP_DTL",
          "RCP_DTL_ALLOC",
          "RCR",
          "RCR_BOX",
          "RCR_BOX_DMG",
          "RCR_BXI",
          "RCR_BXI_DMG",
          "RCR_BXI_PROC",
          "RCR_DTL",
          "RCR_DTL_PROC",
          "RCR_UID",
          "RCV",
          "RCV_DIFF_EVT",
          "RCV_DTL",
          "RGA",
          "RGO",
          "RGO_BXI",
          "RGO_DTL",
          "RIA",
          "RIQ",
          "RIQ_BXI",
          "RIQ_BXI_ALLOC",
          "RIQ_DTL",
          "RIQ_DTL_ALLOC",
          "RLB",
          "RLB_BRAND",
          "RLB_CII",
          "RLB_DTL",
          "RLB_PAY",
          "RLB_SLR",
          "RLB_TPP",
          "RLB_UID",
          "ROA",
          "ROLL_LOG",
          "ROQ",
          "ROQ_BXI",
          "ROQ_BXI_ALLOC",
          "ROQ_DTL",
          "ROQ_DTL_ALLOC",
          "RPO",
          "RPO_PPY",
          "RPO_SPY",
          "RPO_OP",
          "RPS",
          "RPS_DTL",
          "RSL",
          "RSL_IS",
          "RSL_OS",
          "RTC",
          "RTC_BXI",
          "RTC_DTL",
          "RTI",
          "RTI_DTL",
          "RTO",
          "RTO_DTL",
          "RTQ_QTA_PG",
          "RTV_QTA_PG",
          "SAN",
          "SAN_BOX",
          "SAN_BXI",
          "SAN_DTL",
          "SBV",
          "SBV_AC",
          "SBV_PROD",
          "SC_TX",
          "SCAN_TBL_Q",
          "SCV",
          "SCV_PAY",
          "SD_BND",
          "SD_BND_BXI",
          "SD_STK",
          "SD_STK_BXI",
          "SDO",
          "SDO_DTL",
          "SDO_BXI",
          "SDR",
          "SHOP_CF",
          "SHOP_WTHR",
          "SLA",
          "SLC",
          "SLC_AF",
          "SLI",
          "SLO",
          "SPN",
          "SPN_DTL",
          "SPN_SCP",
          "SPQ",
          "SPQ_PG",
          "SQN",
          "SQN_DTL",
          "SRC",
          "SRC_AF",
          "SRP",
          "SSP",
          "SSP_DTL",
          "SRO",
          "SRO_DTL",
          "SRO_BXI",
          "STB",
          "STB_BOX",
          "STB_BXI",
          "STB_DTL",
          "STB_DOC",
          "STB_DOC_DTL",
          "STB_DOC_UID",
          "STB_UID",
          "STK_COST_A",
          "STK_COST_H",
          "STK_COST_I",
          "STK_LEDG_A",
          "STK_LEDG_DS",
          "STK_LEDG_H",
          "STL",
          "STL_BOX",
          "STL_BXI",
          "STL_DTL",
          "STL_UID",
          "STT",
          "STT_BRAND",
          "STT_LOC",
          "STT_AST",
          "STT_BST",
          "STT_PROD_CAT",
          "STT_PROD_CLS",
          "STT_STK",
          "STT_ZONE",
          "SUB_LEDG_H",
          "SUB_LEDG_I",
          "SUP",
          "SUP_BXI",
          "TFB",
          "TFB_DTL",
          "TFN",
          "TFN_BXI",
          "TFN_DTL",
          "TFP",
          "TFP_BXI",
          "TFP_BXI_ALLOC",
          "TFP_DTL",
          "TFP_DTL_ALLOC",
          "TFP_WAREH",
          "TFR",
          "TFR_PGP",
          "TFR_PTP",
          "TFR_PTP_SPCT",
          "TFR_DTL",
          "TFR_DTL_SCP",
          "TFR_DTL_DVD",
          "TFR_WAVE",
          "TFR_SPCT",
          "TFR_IBE",
          "TFR_PSE",
          "TIME_BOOK",
          "TLN",
          "TLN_DTL",
          "TPL_H",
          "TPN",
          "TPN_DTL",
          "TPN_SCP",
          "TRAN_DIFF_EVT",
          "UAN",
          "UAN_UID",
          "UPK",
          "UPK_BXI",
          "UPK_DTL",
          "UTN",
          "UTN_UID",
          "UTP_H",
          "VCH",
          "VCH_DTL",
          "VCH_ITEM",
          "VCH_EXP",
          "VCH_EXP_LST",
          "VCH_GEN",
          "VCH_GEN_SRC",
          "VCH_GEN_RSLT",
          "VWC",
          "VWC_GDN",
          "WAREH_AST_PG",
          "WAREH_AST_TX",
          "WAREH_BST_PG",
          "WAREH_BST_TX",
          "WAREH_FSCL_A",
          "WAREH_FSCL_H",
          "WAREH_FSCL_TX",
          "WAREH_DELIV_TASK",
          "WAREH_RCV_TASK",
          "WAREH_STK_I",
          "WAREH_STK_PG",
          "WAREH_STK_TX",
          "WAREH_HLDN_TX",
          "WSJ",
          "WSJ_DTL",
          "WST",
          "WST_DTL",
          "XPL_H"
        };
      
      // Delete transaction data
      for (String TRAN_TABLE : TRAN_TABLES) {
        // The table name is concatenated from the fixed array above, and the DELETE has no WHERE
        // clause, so every row of each listed table is removed. The deletes run in array order.
        stmt.prepare("DELETE FROM " + TRAN_TABLE);
        stmt.executeUpdate();
      }
      
      // Initialize reference numbers of the transaction tables
      String[] TRAN_REF_NUM_ID = new String[] {
          "ADM_NUM",
          "ADP_NUM",
          "ALO_NUM",
          "ARN_NUM",
          "ARQ_NUM",
          "ASN_NUM",
          "BDB_NUM",
          "BOX_CODE",
          "BXN_NUM",
          "UBN_NUM",
          "CAB_NUM",
          "CA_TX_ID",
          "CAV_NUM",
          "CDB_NUM",
          "CDO_NUM",
          "CDR_NUM",
          "CDR_SYN_SN",
          "CIB_NUM",
          "CIV_NUM",
          "CKR_NUM",
          "CLB_NUM",
          "CMB_NUM",
          "CPE_NUM",
          "CPN_NUM",
          "CPO_NUM",
          "CPR_NUM",
          "CRA_NUM",
          "CRB_NUM",
          "CRO_NUM",
          "CRR_NUM",
          "CSB_NUM",
          "CSG_NUM",
          "CSG_SYN_SN",
          "CSP_NUM",
          "CTB_NUM",
          "CUO_NUM",
          "CUST_GRD_EVT_ID",
          "CWB_NUM",
          "CYB_NUM",
          "DA_OF_TX_REF_NUM",
          "DA_TX_ID",
          "DAN_NUM",
          "DCS_NUM",
          "DPB_NUM",
          "DLP_NUM",
          "FRN_NUM",
          "GBA_NUM",
          "GCB_NUM",
          "GCB_SYN_SN",
          "GMN_NUM",
          "HA_TX_ID",
          "HRP_NUM",
          "HSP_NUM",
          "HTN_NUM",
          "IBC_NUM",
          "IBI_NUM",
          "IBO_NUM",
          "INV_NUM",
          "IRC_NUM",
          "IRS_LOG_ID",
          "IVV_NUM",
          "LOC_AST_TX_ID",
          "LOC_BST_TX_ID",
          "LOC_STK_TX_ID",
          "MAV_NUM",
          "MCS_NUM",
          "MFO_NUM",
          "MGB_NUM",
          "MKF_NUM",
          "MKF_SYN_SN",
          "MRM_NUM",
          "MRN_NUM",
          "MRO_NUM",
          "MRQ_NUM",
          "MTU_NUM",
          "PA_OF_TX_REF_NUM",
          "PA_TX_ID",
          "PAN_NUM",
          "PCK_NUM",
          "PCS_NUM",
          "PEB_NUM",
          "PEB_SYN_SN",
          "PKN_NUM",
          "PYL_NUM",
          "PPN_NUM",
          "PRC_NUM",
          "PSC_NUM",
          "PSI_NUM",
          "PSO_NUM",
          "PSP_NUM",
          "PSX_NUM",
          "PUA_NUM",
          "PUC_NUM",
          "PUI_NUM",
          "PUO_NUM",
          "PYO_NUM",
          "RCP_NUM",
          "RCR_NUM",
          "RCV_NUM",
          "RGA_NUM",
          "RGO_NUM",
          "RIA_NUM",
          "RIQ_NUM",
          "RLB_NUM",
          "RLB_SYN_SN",
          "RPO_NUM",
          "RPS_NUM",
          "ROA_NUM",
          "ROQ_NUM",
          "ROLL_LOG_ID",
          "RTC_NUM",
          "RTI_NUM",
          "RTO_NUM",
          "SAN_NUM",
          "SBV_NUM",
          "SCV_NUM",
          "SCV_SYN_SN",
          "SDO_NUM",
          "SDR_NUM",
          "SHOP_CF",
          "SHOP_WTHR",
          "SLA_NUM",
          "SLC_NUM",
          "SLI_NUM",
          "SLO_NUM",
          "SPN_NUM",
          "SQN_NUM",
          "SRC_NUM",
          "SRO_NUM",
          "SRP_NUM",
          "SSP_NUM",
          "STB_NUM",
          "STL_NUM",
          "STT_NUM",
          "TFB_NUM",
          "TFN_NUM",
          "TFP_NUM",
          "TFR_NUM",
          "TLN_NUM",
          "TPN_NUM",
          "UAN_NUM",
          "UPK_NUM",
          "UTN_NUM",
          "VCH_NUM",
          "VCH_EXP_ID",
          "VCH_GEN_ID",
          "VWC_NUM",
          "WAREH_AST_TX_ID",
          "WAREH_BST_TX_ID",
          "WAREH_STK_TX_ID",
          "WSJ_NUM",
          "WST_NUM",
        };
      // Prepared once outside the loop, with only the named parameter rebound for each id. This
      // deletes every detail row stored under each listed numbering key; a key with no rows simply
      // deletes nothing.
      stmt.prepare("DELETE FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID");
      for (String TRAN_REF_NUM_ID_ITEM : TRAN_REF_NUM_ID) {
        stmt.setString("REF_NUM_ID", TRAN_REF_NUM_ID_ITEM);
        stmt.executeUpdate();
      }
      
      // Update some current data columns
      {
        // In each row, the first element is the table name and the rest are the columns to set to
        // zero. None of these tables is in the delete list above, so their rows survive and only
        // these amounts are cleared.
        String[][] TRAN_COLUMNS = new String[][] {
          {"CA", "DB_ACC_BAL", "CR_ACC_BAL", "DB_FRZ_BAL", "CR_FRZ_BAL"},
          {"LOC_AST", "QTY_EXPD", "QTY_CMTD"},
          {"LOC_BST", "QTY_EXPD", "QTY_CMTD"},
          {"LOC_STK", "QTY_EXPD", "QTY_CMTD"},
          {"RTQ_QTA", "FRZ_QTY"},
          {"RTV_QTA", "FRZ_VAL"},
          {"WAREH_AST", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD"},
          {"WAREH_BST", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD"},
          {"WAREH_STK", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD"},
        };
        
        // Update transaction data columns with zero
        for (String[] TRAN_COLUMN : TRAN_COLUMNS) {
          // A row holding only a table name would build the incomplete text "UPDATE T SET ", so
          // such rows are skipped.
          if (TRAN_COLUMN.length > 1) {
            String sql = "UPDATE " + TRAN_COLUMN[0] + " SET ";
            for (int i = 1; i < TRAN_COLUMN.length; i++) {
              // A comma goes before every column after the first. For example, {"RTQ_QTA",
              // "FRZ_QTY"} builds "UPDATE RTQ_QTA SET FRZ_QTY = 0", and the CA row builds "UPDATE
              // CA SET DB_ACC_BAL = 0, CR_ACC_BAL = 0, DB_FRZ_BAL = 0, CR_FRZ_BAL = 0".
              if (i > 1)
                sql += ", ";
              sql += TRAN_COLUMN[i] + " = 0";
            }
            // Each UPDATE has no WHERE clause, so the columns are zeroed in every row of the
            // table.
            stmt.prepare(sql);
            stmt.executeUpdate();
          }
        }
      }
    }
    
    // This phase removes stock, quota, ledger and control rows, then zeroes balances on account
    // and customer tables. When resetTransaction is also true, LOC_AST, LOC_BST, LOC_STK, RTQ_QTA,
    // RTV_QTA and the WAREH_* stock tables were zeroed above and are now emptied entirely.
    if (resetCurrentData) {
      // Delete current data
      String[] CUR_TABLES = new String[] {
          "APY",
          "APY_BLO",
          "ARV",
          "ARV_BLO",
          "CC",
          "DST_CTRL",
          "EGC",
          "GEN_LEDG",
          "INV_QTA",
          "IVV_QTA",
          "LOC_AST",
          "LOC_BST",
          "LOC_STK",
          "PST_CTRL",
          "RST_CTRL",
          "RTQ_QTA",
          "RTV_QTA",
          "SC",
          "SUB_LEDG",
          "WAREH_AST",
          "WAREH_BST",
          "WAREH_STK",
        };
      
      // Delete current data rows
      for (String CUR_TABLE : CUR_TABLES) {
        // As in the transaction phase, each DELETE has no WHERE clause and removes all rows of the
        // named table.
        stmt.prepare("DELETE FROM " + CUR_TABLE);
        stmt.executeUpdate();
      }
      
      // Update some current data columns
      {
        // The same layout as the transaction column list: table name first, then the columns to
        // zero. CA appears in both lists with different columns, so running both phases zeroes
        // both sets of CA amounts.
        String[][] CUR_COLUMNS = new String[][] {
          {"CA", "DB_BAL", "CR_BAL", "DB_MEMO_BAL", "CR_MEMO_BAL", "RVA_BAL", "PYA_BAL", "DB_IN_BASE", "CR_IN_BASE"},
          {"CUST", "CST_ADD_UP", "PNT_ADD_UP", "PNT_AVL", "RATING_PNT"},
          {"CUST_BRAND", "CST_ADD_UP", "PNT_ADD_UP", "PNT_AVL", "RATING_PNT"},
          {"DA", "INIT_BAL", "BALANCE", "DEP_CNT", "PAY_CNT"},
          {"HA", "BALANCE"},
          {"SC", "BALANCE"},
        };
        
        // Update current data columns with zero
        for (String[] CUR_COLUMN : CUR_COLUMNS) {
          // Skips any row that lists a table but no columns, because it would produce an UPDATE
          // with an empty SET clause.
          if (CUR_COLUMN.length > 1) {
            String sql = "UPDATE " + CUR_COLUMN[0] + " SET ";
            for (int i = 1; i < CUR_COLUMN.length; i++) {
              if (i > 1)
                sql += ", ";
              // Built the same way as in the transaction phase. For example, {"HA", "BALANCE"}
              // becomes "UPDATE HA SET BALANCE = 0".
              sql += CUR_COLUMN[i] + " = 0";
            }
            stmt.prepare(sql);
            stmt.executeUpdate();
          }
        }
      }
    }
    
    // This phase removes master data, including COMPANY and WAREH. Those are two of the tables
    // build fills, so a later call to build inserts fresh COMPANY and WAREH rows for every
    // SYS_DOMAIN unit. Tables zeroed in the earlier phases, such as CA, CUST, DA, HA and SC, are
    // also emptied here when this flag is set.
    if (resetDocument) {
      // Reset document tables
      String[] DOC_TABLES = new String[] {
          "AB_PF",
          "AB_MTR",
          "AC_ITEM",
          "AD",
          "ADS",
          "ADS_DTL",
          "BAS_SAL",
          "BC_CTRL",
          "BC_CTRL_DTL",
          "BC_RCY_POOL",
          "BC_RES",
          "BG",
          "BG_DTL",
          "BOM",
          "BOM_CALC",
          "BOM_DTL",
          "BRAND",
          "CA",
          "CA_GRP",
          "CA_GRP_MAP",
          "CAT_STK_LMT",
          "CLN_AREA",
          "CLN_BIN",
          "COST_GRP",
          "CARD",
          "CASH_REG",
          "CHA",
          "CMA",
          "CMA_CGD",
          "CMA_CUST",
          "CMA_SHOP",
          "CMS_QTY",
          "CMS_SHF",
          "CMS_VAL",
          "COMPANY",
          "COMPETITOR",
          "COLOR",
          "COST_DMODE",
          "COST_RMODE",
          "CUST",
          "CUST_ATTR",
          "CUST_EA",
          "CUST_ITEM",
          "CUST_BRAND",
          "CUST_TPP_USED",
          "DA",
          "DEPARTMENT",
          "DPS",
          "EMPL_ATTR",
          "EMPL_CHG",
          "EMPL_EDU_H",
          "EMPL_EVAL",
          "EMPL_FAM_MEM",
          "EMPL_POS_TF",
          "EMPL_RWD_PUN",
          "EMPL_SAL_CHG",
          "EMPL_WORK_EXP",
          "EMPLOYEE",
          "EX_SYS_CUST",
          "EX_SYS_CTRL",
          "EX_SYS_PROD",
          "FORWARDER",
          "FWDR_ATTR",
          "FSCL_PERD",
          "GIFT",
          "GIFT_SHOP",
          "GIFT_SHOP_UG",
          "HA",
          "IN_CTRL",
          "LOC_STK_LMT",
          "PARTNER",
          "PROD_BOM",
          "PROD_CLS",
          "PROD_CLS_ATTR",
          "PROD_CAT",
          "PROD_CTRL",
          "PROD_SWP",
          "PRODUCT",
          "PSA",
          "PSA_DR",
          "PSA_RTR",
          "PSA_TR",
          "RCC",
          "RCC_PROD",
          "RCC_PROD_CAT",
          "RCC_PROD_CLS",
          "RCC_SHOP",
          "RCC_WAREH",
          "SAL_ITEM",
          "SAT",
          "SAT_DTL",
          "UNIT_SAT",
          "SC",
          "SCAN_TBL",
          "SHOP",
          "SHOP_ATTR",
          "SHOP_CPTR",
          "SHOP_GP_FML",
          "SHOP_SG",
          "SHOP_SG_DTL",
          "SHOP_EMP",
          "SHOP_PAY_MODE",
          "SHOP_RENT_VAL",
          "SHOP_SP_FML",
          "SHOP_STK_Q_CTRL",
          "SHOP_STK_V_CTRL",
          "SL_STD_DR",
          "SPEC_GRP",
          "SPEC_SCP",
          "SPEC_SCP_DTL",
          "SPEC",
          "STK_CHP_CFG",
          "STK_COST",
          "SWP",
          "TPL",
          "TPP",
          "TPP_ACT_CODE",
          "TPP_ATTR",
          "TPP_CGD",
          "TPP_CUST",
          "TPP_DTL",
          "TPP_SHOP",
          "TPP_SHOP_UG",
          "TSU",
          "TSU_DTL",
          "TSU_SHOP",
          "TSU_SHOP_UG",
          "UNIT_BRAND",
          "UNIT_BIZ_TYPE",
          "UNIT_PROD_CLS",
          "UNIT_SAT",
          "USER_BRAND",
          "USER_BIZ_TYPE",
          "UTP",
          "VEHICLE",
          "VENDEE",
          "VDE_ATTR",
          "VENDER",
          "VDR_ATTR",
          "WAREH",
          "WAREH_BOX_VOL",
          "WAREH_CLU",
          "WAREH_CLU_DTL",
          "WAREH_DMODE",
          "WAREH_LOC",
          "WAREH_MTR",
          "WAREH_PROD_DEP",
          "WAREH_PROD_VOL",
          "WAREH_RMODE",
          "WAREH_ROP",
          "WAREH_STK_LMT",
          "WAREH_ZONE",
          "WORKSHOP",
          "WPC",
          "WRK_GRP",
          "WTT",
          "WTT_SHF",
          "XPL",
        };
      
      // Delete document data
      for (String DOC_TABLE : DOC_TABLES) {
        // Deleted in array order. UNIT_SAT is listed twice, and its second DELETE finds the table
        // already empty.
        stmt.prepare("DELETE FROM " + DOC_TABLE);
        stmt.executeUpdate();
      }
      
      // Initialize reference numbers of the document tables
      String[] DOC_REF_NUM_ID = new String[] {
          "AC_ITEM_ID",
          "BOM_ID",
          "BOX_STD_ID",
          "CA_ID",
          "CA_GRP_ID",
          "CLN_AREA_ID",
          "CLN_BIN_ID",
          "CMA_NUM",
          "COLOR_ID",
          "HA_ID",
          "LOC_ID",
          "ZONE_ID",
          "PROD_CLS_ID",
          "PROD_CLS_SYN_SN",
          "PROD_ID",
          "SAL_ITEM_ID",
          "SAT_ID",
          "SPEC_ID",
          "SWP_ID",
          "TPL_SYN_SN",
          "TPP_NUM",
          "TSU_ID",
          "WG_ID",
          "WPC_ID",
          "WS_ID",
        };
      // Re-prepared here because the current-data phase may have left an UPDATE prepared on the
      // shared statement. The keys are rebound and deleted one by one, as in the transaction
      // phase.
      stmt.prepare("DELETE FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID");
      for (String DOC_REF_NUM_ID_ITEM : DOC_REF_NUM_ID) {
        stmt.setString("REF_NUM_ID", DOC_REF_NUM_ID_ITEM);
        stmt.executeUpdate();
      }
    }
    // Reached after whichever phases ran, and releases the statement shared across all three.
    stmt.close();
  }
}
