package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountPayableBloHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountPayableHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountReceivableBloHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.AccountReceivableHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * Stateless waiter for the CurrentAccountBookerHome contract; the only state that outlives a call
 * is the document-binding list kept in the WaiterFactory environment under caDocEnvKey, which
 * bindDoc creates, unbindDoc shrinks and removes, and checkBalanceLimits reads.
 */
public class CurrentAccountBookerWaiter implements CurrentAccountBookerHome {

  /**
   * Messages come from a bundle named after this class's package plus ".Res". Its keys cover the
   * invalid-status error and the eight limit errors: account or group, debit or credit, max or
   * min.
   */
  private static final ResourceBundle messageBundle =
      ResourceBundle.getBundle(
          CurrentAccountBookerWaiter.class.getPackage().getName() + ".Res");

  /**
   * Environment key for the ArrayList of CaDocBinding entries. bindDoc, unbindDoc and
   * checkBalanceLimits must all use this same key so that documents bound before a check are seen
   * by it.
   */
  private static final String caDocEnvKey = "USER.CA_DOC";

  /**
   * Throws an Exception with a localized message when the account, or any group it belongs to,
   * would break a configured debit/credit maximum or minimum. operPhase ("BL", "AC" or "FZ") and
   * the sign of dbVal minus crVal decide which of the four limits are tested. When applyVal is
   * true the movement is added to the stored balances first; every caller in this class passes
   * false, because it has already written the amounts to CA before checking.
   */
  @SuppressWarnings("unchecked")
  private void checkBalanceLimits(BigDecimal unitId, BigDecimal caId, String operPhase,
      BigDecimal dbVal, BigDecimal crVal, boolean applyVal) throws Exception {
    // A movement that only lowers one side is never limited. With dbVal 0 and crVal -50, or dbVal
    // -50 and crVal 0, the method returns before touching the database. A zero-zero movement does
    // not return here; it falls through, but later none of the limit branches fire for it.
    if (dbVal.compareTo(BigDecimal.ZERO) == 0 && crVal.compareTo(BigDecimal.ZERO) < 0
        || dbVal.compareTo(BigDecimal.ZERO) < 0 && crVal.compareTo(BigDecimal.ZERO) == 0) {
      return;
    }

    NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

    // No-op UPDATE used as an existence test on the CA row. When no row matches, the
    // IllegalArgumentException without a message ends the check, so the later SELECT on CA can
    // assume a row is present.
    namedStatement.prepare("UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
    namedStatement.setBigDecimal("UNIT_ID", unitId);
    namedStatement.setBigDecimal("CA_ID", caId);
    if (namedStatement.executeUpdate() == 0)
      throw new IllegalArgumentException();

    // The account's unit code is only used to fill the first placeholder of the limit messages.
    // The outer join still returns a row when the unit is missing (the code is then null); if no
    // row is read at all, the code stays as an empty string.
    namedStatement.prepare(
        "SELECT B.UNIT_CODE AS CA_UNIT_CODE " +
        "FROM (CA A LEFT OUTER JOIN SYS_UNIT B ON (A.CA_UNIT_ID = B.UNIT_ID)) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID ");
    namedStatement.setBigDecimal("UNIT_ID", unitId);
    namedStatement.setBigDecimal("CA_ID", caId);
    ResultSet resultSet = namedStatement.executeQuery();
    String caUnitCode = "";
    if (resultSet.next())
      caUnitCode = resultSet.getString("CA_UNIT_CODE");
    resultSet.close();

    ArrayList<BigDecimal[]> limitList = new ArrayList<BigDecimal[]>();

    SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
    // These two parameters switch from the stored DB_/CR_ACC_BAL and DB_/CR_FRZ_BAL totals to sums
    // over the detail rows. In those sums, rows tied to a bound document count only when that
    // document is currently bound for this account.
    boolean caAccEntryBoundEnabled = BoolStr.getBoolean(sysParameterHome.getValue("CA_ACC_BAL_DOC_BOUND_ENABLED"));
    boolean caFrzEntryBoundEnabled = BoolStr.getBoolean(sysParameterHome.getValue("CA_FRZ_BAL_DOC_BOUND_ENABLED"));

    StringBuffer boundDocFilterString = new StringBuffer();
    // The bound-document filter is built only when at least one of the two modes is on. When
    // neither mode is on, or nothing is bound, the filter stays empty and the detail queries keep
    // only rows with an incomplete binding.
    if (caAccEntryBoundEnabled || caFrzEntryBoundEnabled) {
      // The list is the one bindDoc registers; it may be absent when nothing has been bound in
      // this environment. Only entries whose unit and account both equal the ones being checked
      // are turned into filter terms.
      ArrayList<CaDocBinding> boundDocList = (ArrayList<CaDocBinding>)WaiterFactory.getEnv(caDocEnvKey);
      if (boundDocList != null) {
        for (CaDocBinding boundDoc : boundDocList) {
          if (boundDoc.unitId.compareTo(unitId) == 0 && boundDoc.caId.compareTo(caId) == 0) {
            if (boundDocFilterString.length() > 0)
              boundDocFilterString.append(" OR ");
            // quotes are doubled so document values cannot break out of the SQL literal
            boundDocFilterString.append("(BND_DOC_TYPE = '" + String.valueOf(boundDoc.docType).replace("'", "''") + "' AND BND_DOC_UNIT_ID = " + boundDoc.docUnitId + " AND BND_DOC_NUM = '" + String.valueOf(boundDoc.docNum).replace("'", "''") + "')");
          }
        }
      }
    }

    namedStatement.prepare(
        "SELECT BAL_DIR, DB_MAX_BAL, DB_MIN_BAL, CR_MAX_BAL, CR_MIN_BAL, DB_BAL, DB_ACC_BAL, DB_FRZ_BAL, PYA_BAL, CR_BAL, CR_ACC_BAL, CR_FRZ_BAL, RVA_BAL FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
    namedStatement.setBigDecimal("UNIT_ID", unitId);
    namedStatement.setBigDecimal("CA_ID", caId);
    resultSet = namedStatement.executeQuery();
    resultSet.next();
    String balDir = resultSet.getString("BAL_DIR");
    BigDecimal dbMaxBal = resultSet.getBigDecimal("DB_MAX_BAL");
    BigDecimal dbMinBal = resultSet.getBigDecimal("DB_MIN_BAL");
    BigDecimal crMaxBal = resultSet.getBigDecimal("CR_MAX_BAL");
    BigDecimal crMinBal = resultSet.getBigDecimal("CR_MIN_BAL");
    BigDecimal caDbBal = resultSet.getBigDecimal("DB_BAL");
    BigDecimal caDbAccBal = resultSet.getBigDecimal("DB_ACC_BAL");
    BigDecimal caDbFrzBal = resultSet.getBigDecimal("DB_FRZ_BAL");
    BigDecimal caDbPyaBal = resultSet.getBigDecimal("PYA_BAL");
    BigDecimal caCrBal = resultSet.getBigDecimal("CR_BAL");
    BigDecimal caCrAccBal = resultSet.getBigDecimal("CR_ACC_BAL");
    BigDecimal caCrFrzBal = resultSet.getBigDecimal("CR_FRZ_BAL");
    BigDecimal caCrRvaBal = resultSet.getBigDecimal("RVA_BAL");
    resultSet.close();

    // Replaces the stored accrued totals with CA_ACC sums. A row counts if any of its three
    // BND_DOC columns is null, or if it is bound to one of the documents in the filter. With no
    // qualifying rows SUM yields null, which is mapped to zero, so the account then has no accrued
    // amount.
    if (caAccEntryBoundEnabled) {
      namedStatement.prepare(
          "SELECT SUM(DB_ACC_VAL) AS DB_ACC_BAL, SUM(CR_ACC_VAL) AS CR_ACC_BAL FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND ((BND_DOC_TYPE IS NULL OR BND_DOC_UNIT_ID IS NULL OR BND_DOC_NUM IS NULL)" + (boundDocFilterString.length() > 0 ? " OR " + boundDocFilterString.toString() : "") + ")");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      resultSet = namedStatement.executeQuery();
      if (resultSet.next()) {
        BigDecimal dbAmount = resultSet.getBigDecimal("DB_ACC_BAL");
        BigDecimal crAmount = resultSet.getBigDecimal("CR_ACC_BAL");
        caDbAccBal = (dbAmount == null ? BigDecimal.ZERO : dbAmount);
        caCrAccBal = (crAmount == null ? BigDecimal.ZERO : crAmount);
      }
      else {
        caDbAccBal = BigDecimal.ZERO;
        caCrAccBal = BigDecimal.ZERO;
      }
      resultSet.close();
    }

    // Same recomputation for frozen amounts from CA_FRZ, using the same filter. Frozen sums are
    // subtracted from the available value below, so a row bound to an unlisted document simply
    // stops reducing it.
    if (caFrzEntryBoundEnabled) {
      namedStatement.prepare(
          "SELECT SUM(DB_FRZ_VAL) AS DB_FRZ_BAL, SUM(CR_FRZ_VAL) AS CR_FRZ_BAL FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND ((BND_DOC_TYPE IS NULL OR BND_DOC_UNIT_ID IS NULL OR BND_DOC_NUM IS NULL)" + (boundDocFilterString.length() > 0 ? " OR " + boundDocFilterString.toString() : "") + ")");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      resultSet = namedStatement.executeQuery();
      if (resultSet.next()) {
        BigDecimal dbAmount = resultSet.getBigDecimal("DB_FRZ_BAL");
        BigDecimal crAmount = resultSet.getBigDecimal("CR_FRZ_BAL");
        caDbFrzBal = (dbAmount == null ? BigDecimal.ZERO : dbAmount);
        caCrFrzBal = (crAmount == null ? BigDecimal.ZERO : crAmount);
      }
      else {
        caDbFrzBal = BigDecimal.ZERO;
        caCrFrzBal = BigDecimal.ZERO;
      }
      resultSet.close();
    }

    // Available value per side is balance plus accrued minus frozen minus the side's PYA/RVA
    // amount. Example: DB_BAL 1000, accrued 200, frozen 150, PYA 50 gives 1000 + 200 - 150 - 50 =
    // 1000.
    BigDecimal caDbVal = caDbBal.add(caDbAccBal).subtract(caDbFrzBal).subtract(caDbPyaBal);
    BigDecimal caCrVal = caCrBal.add(caCrAccBal).subtract(caCrFrzBal).subtract(caCrRvaBal);
    // Only used when applyVal is set. For direction "D" credits net into the debit side: dbVal 100
    // and crVal 30 raise caDbVal by 70. "C" does the mirror on the credit side. Any other
    // direction adds each amount to its own side.
    if (applyVal) {
      if (balDir.equals("D")) {
        caDbVal = caDbVal.add(dbVal).subtract(crVal);
      }
      else if (balDir.equals("C")) {
        caCrVal = caCrVal.add(crVal).subtract(dbVal);
      }
      else {
        caDbVal = caDbVal.add(dbVal);
        caCrVal = caCrVal.add(crVal);
      }
    }
    // Layout of each limit entry is {debit max, debit min, credit max, credit min, debit value,
    // credit value}. Entry 0 is always the account itself, which lets the check loop pick account
    // or group message keys by index alone.
    limitList.add(new BigDecimal[] {dbMaxBal, dbMinBal, crMaxBal, crMinBal, caDbVal, caCrVal});

    // Lists every group the account is mapped to, with the group's own limits. A group limit may
    // be null, which means that bound is not checked.
    namedStatement.prepare(
        "SELECT A.CA_GRP_ID, B.DB_MAX_BAL, B.DB_MIN_BAL, B.CR_MAX_BAL, B.CR_MIN_BAL FROM (CA_GRP_MAP A INNER JOIN CA_GRP B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_GRP_ID = B.CA_GRP_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID");
    namedStatement.setBigDecimal("UNIT_ID", unitId);
    namedStatement.setBigDecimal("CA_ID", caId);
    // The group rows are copied into a RecordSet before the loop because namedStatement is
    // re-prepared inside the loop. A ResultSet still open on it would be lost at the first
    // re-prepare.
    RecordSet recordSet = new RecordSet();
    RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);
    for (int recordIndex = 0; recordIndex < recordSet.recordCount(); recordIndex++) {
      Record record = recordSet.getRecord(recordIndex);

      // Group balances are sums over all member accounts of the group, not only the one being
      // posted. The account is itself a member, so at least one row is summed.
      namedStatement.prepare(
          "SELECT SUM(B.DB_BAL) AS DB_BAL, SUM(B.DB_ACC_BAL) AS DB_ACC_BAL, SUM(B.DB_FRZ_BAL) AS DB_FRZ_BAL, SUM(B.PYA_BAL) AS PYA_BAL, SUM(B.CR_BAL) AS CR_BAL, SUM(B.CR_ACC_BAL) AS CR_ACC_BAL, SUM(B.CR_FRZ_BAL) AS CR_FRZ_BAL, SUM(B.RVA_BAL) AS RVA_BAL FROM (CA_GRP_MAP A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CA_GRP_ID = :CA_GRP_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_GRP_ID", record.getField("CA_GRP_ID").getNumber());
      resultSet = namedStatement.executeQuery();
      resultSet.next();
      caDbBal = resultSet.getBigDecimal("DB_BAL");
      caDbAccBal = resultSet.getBigDecimal("DB_ACC_BAL");
      caDbFrzBal = resultSet.getBigDecimal("DB_FRZ_BAL");
      caDbPyaBal = resultSet.getBigDecimal("PYA_BAL");
      caCrBal = resultSet.getBigDecimal("CR_BAL");
      caCrAccBal = resultSet.getBigDecimal("CR_ACC_BAL");
      caCrFrzBal = resultSet.getBigDecimal("CR_FRZ_BAL");
      caCrRvaBal = resultSet.getBigDecimal("RVA_BAL");
      resultSet.close();

      // Group-level accrued sum across all member accounts. The filter was built only from
      // bindings of the posted account, but it tests BND_DOC columns alone, so a member's row
      // bound to one of those documents is also counted.
      if (caAccEntryBoundEnabled) {
        namedStatement.prepare(
            "SELECT SUM(B.DB_ACC_VAL) AS DB_ACC_BAL, SUM(B.CR_ACC_VAL) AS CR_ACC_BAL FROM (CA_GRP_MAP A INNER JOIN CA_ACC B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CA_GRP_ID = :CA_GRP_ID AND ((BND_DOC_TYPE IS NULL OR BND_DOC_UNIT_ID IS NULL OR BND_DOC_NUM IS NULL)" + (boundDocFilterString.length() > 0 ? " OR " + boundDocFilterString.toString() : "") + ")");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_GRP_ID", record.getField("CA_GRP_ID").getNumber());
        resultSet = namedStatement.executeQuery();
        if (resultSet.next()) {
          BigDecimal dbAmount = resultSet.getBigDecimal("DB_ACC_BAL");
          BigDecimal crAmount = resultSet.getBigDecimal("CR_ACC_BAL");
          caDbAccBal = (dbAmount == null ? BigDecimal.ZERO : dbAmount);
          caCrAccBal = (crAmount == null ? BigDecimal.ZERO : crAmount);;
        }
        else {
          caDbAccBal = BigDecimal.ZERO;
          caCrAccBal = BigDecimal.ZERO;
        }
        resultSet.close();
      }

      // Group-level frozen sum, with the same null-to-zero handling and the same filter rule as
      // the accrued query above.
      if (caFrzEntryBoundEnabled) {
        namedStatement.prepare(
            "SELECT SUM(B.DB_FRZ_VAL) AS DB_FRZ_BAL, SUM(B.CR_FRZ_VAL) AS CR_FRZ_BAL FROM (CA_GRP_MAP A INNER JOIN CA_FRZ B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CA_GRP_ID = :CA_GRP_ID AND ((BND_DOC_TYPE IS NULL OR BND_DOC_UNIT_ID IS NULL OR BND_DOC_NUM IS NULL)" + (boundDocFilterString.length() > 0 ? " OR " + boundDocFilterString.toString() : "") + ")");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_GRP_ID", record.getField("CA_GRP_ID").getNumber());
        resultSet = namedStatement.executeQuery();
        if (resultSet.next()) {
          BigDecimal dbAmount = resultSet.getBigDecimal("DB_FRZ_BAL");
          BigDecimal crAmount = resultSet.getBigDecimal("CR_FRZ_BAL");
          caDbFrzBal = (dbAmount == null ? BigDecimal.ZERO : dbAmount);
          caCrFrzBal = (crAmount == null ? BigDecimal.ZERO : crAmount);;
        }
        else {
          caDbFrzBal = BigDecimal.ZERO;
          caCrFrzBal = BigDecimal.ZERO;
        }
        resultSet.close();
      }

      // Same available-value formula and the same applyVal netting as the account level, now over
      // the group's summed balances. balDir stays the posted account's direction, so the group is
      // netted on that basis.
      caDbVal = caDbBal.add(caDbAccBal).subtract(caDbFrzBal).subtract(caDbPyaBal);
      caCrVal = caCrBal.add(caCrAccBal).subtract(caCrFrzBal).subtract(caCrRvaBal);
      if (applyVal) {
        if (balDir.equals("D")) {
          caDbVal = caDbVal.add(dbVal).subtract(crVal);
        }
        else if (balDir.equals("C")) {
          caCrVal = caCrVal.add(crVal).subtract(dbVal);
        }
        else {
          caDbVal = caDbVal.add(dbVal);
          caCrVal = caCrVal.add(crVal);
        }
      }
      // Null group limits are stored as Java null so the check loop can skip them; the computed
      // group values follow in slots 4 and 5.
      limitList.add(new BigDecimal[] {(record.getField("DB_MAX_BAL").isNull() ? null : record.getField("DB_MAX_BAL").getNumber()),
                                      (record.getField("DB_MIN_BAL").isNull() ? null : record.getField("DB_MIN_BAL").getNumber()),
                                      (record.getField("CR_MAX_BAL").isNull() ? null : record.getField("CR_MAX_BAL").getNumber()),
                                      (record.getField("CR_MIN_BAL").isNull() ? null : record.getField("CR_MIN_BAL").getNumber()),
                                      caDbVal,
                                      caCrVal});
    }

    // Entries are checked in order, account first, and the first broken limit throws. The later
    // entries are then not examined.
    for (int limitIndex = 0; limitIndex < limitList.size(); limitIndex++) {
      BigDecimal[] limitPair = limitList.get(limitIndex);
      BigDecimal dbMaxVal = limitPair[0];
      BigDecimal dbMinVal = limitPair[1];
      BigDecimal crMaxVal = limitPair[2];
      BigDecimal crMinVal = limitPair[3];
      BigDecimal limitDbVal = limitPair[4];
      BigDecimal limitCrVal = limitPair[5];
      // Debit maximum applies to a net-debit movement in BL/AC, and to a net-credit movement in
      // FZ, where freezing a credit lowers the available debit. Example: BL, dbVal 100, crVal 0,
      // debit value 5200 against a debit max of 5000 throws the message with the unit code, 5200
      // and 5000.
      if (dbMaxVal != null) {
        if ((operPhase.equals("BL") || operPhase.equals("AC"))
          && dbVal.compareTo(crVal) > 0
          || operPhase.equals("FZ")
          && dbVal.compareTo(crVal) < 0) {
          if (limitDbVal.compareTo(dbMaxVal) > 0) {
            throw new Exception(MessageFormat.format(messageBundle.getString(limitIndex == 0 ? "MSG_EXCEEDS_DB_MAX_VAL_LIMIT" : "MSG_EXCEEDS_CA_GRP_DB_MAX_VAL_LIMIT"), caUnitCode, limitDbVal, dbMaxVal));
          }
        }
      }
      // Debit minimum is the counterpart: it is checked for net-credit BL/AC movements and
      // net-debit FZ movements, and fails when the value falls below the bound. Equal dbVal and
      // crVal trigger none of the four checks.
      if (dbMinVal != null) {
        if ((operPhase.equals("BL") || operPhase.equals("AC"))
          && dbVal.compareTo(crVal) < 0
          || operPhase.equals("FZ")
          && dbVal.compareTo(crVal) > 0) {
          if (limitDbVal.compareTo(dbMinVal) < 0) {
            throw new Exception(MessageFormat.format(messageBundle.getString(limitIndex == 0 ? "MSG_EXCEEDS_DB_MIN_VAL_LIMIT" : "MSG_EXCEEDS_CA_GRP_DB_MIN_VAL_LIMIT"), caUnitCode, limitDbVal, dbMinVal));
          }
        }
      }
      // Credit maximum uses the same direction selection as the debit minimum, because a
      // net-credit posting is what raises the credit value.
      if (crMaxVal != null) {
        if ((operPhase.equals("BL") || operPhase.equals("AC"))
          && dbVal.compareTo(crVal) < 0
          || operPhase.equals("FZ")
          && dbVal.compareTo(crVal) > 0) {
          if (limitCrVal.compareTo(crMaxVal) > 0) {
            throw new Exception(MessageFormat.format(messageBundle.getString(limitIndex == 0 ? "MSG_EXCEEDS_CR_MAX_VAL_LIMIT" : "MSG_EXCEEDS_CA_GRP_CR_MAX_VAL_LIMIT"), caUnitCode, limitCrVal, crMaxVal));
          }
        }
      }
      // Credit minimum uses the same selection as the debit maximum: net-debit BL/AC or net-credit
      // FZ movements can push the credit value below its bound.
      if (crMinVal != null) {
        if ((operPhase.equals("BL") || operPhase.equals("AC"))
          && dbVal.compareTo(crVal) > 0
          || operPhase.equals("FZ")
          && dbVal.compareTo(crVal) < 0) {
          if (limitCrVal.compareTo(crMinVal) < 0) {
            throw new Exception(MessageFormat.format(messageBundle.getString(limitIndex == 0 ? "MSG_EXCEEDS_CR_MIN_VAL_LIMIT" : "MSG_EXCEEDS_CA_GRP_CR_MIN_VAL_LIMIT"), caUnitCode, limitCrVal, crMinVal));
          }
        }
      }
    }

    // Reached only when every limit passed; a limit failure leaves through the throw above
    // instead.
    namedStatement.close();
  }

  /**
   * Boolean form of checkBalanceLimits for callers outside this class. Any exception, including a
   * missing CA row, yields false, and the message is not copied into ERROR.
   */
  public boolean checkBalance(BigDecimal unitId, BigDecimal caId, String operPhase,
      BigDecimal dbVal, BigDecimal crVal, boolean applyVal, VariantHolder<String> ERROR) {
    try {
      checkBalanceLimits(unitId, caId, operPhase, dbVal, crVal, applyVal);
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Adds an accrued amount for one document to an account. It upserts the document's CA_ACC row,
   * adds the same amount to CA's DB_/CR_ACC_BAL and writes a CA_TX row with form "AC". The bnd*
   * arguments tag the row with a bound document, which checkBalanceLimits uses to include or
   * exclude it. No limit check runs here.
   */
  public boolean accredit(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
    BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
    String bndDocType, BigDecimal bndDocUnitId, String bndDocNum, String remarks, VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      // Null amounts count as zero so that one-sided postings can pass only the side they use.
      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      // Ledger precheck with no fiscal date; if it fails, the message it left in ERROR is rethrown
      // so that the catch block formats it and rolls back.
      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, null, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      namedStatement.prepare(
          "SELECT BAL_DIR FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      String balDir = resultSet.getString("BAL_DIR");
      resultSet.close();
      // Nets the two sides into the account's balance direction. On a "D" account, dbVal 100 and
      // crVal 30 become debit 70 and credit 0. On a "C" account they become credit -70 and debit
      // 0. Other directions keep both sides.
      if (balDir.equals("D")) {
        dbVal = dbVal.subtract(crVal);
        crVal = BigDecimal.ZERO;
      }
      else if (balDir.equals("C")) {
        crVal = crVal.subtract(dbVal);
        dbVal = BigDecimal.ZERO;
      }
      // Amounts are rounded to two decimals, half up (10.005 becomes 10.01), before any write. The
      // detail row, the CA totals and the CA_TX row therefore all carry the same figure.
      BigDecimal dbAccVal = dbVal.setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal crAccVal = crVal.setScale(2, BigDecimal.ROUND_HALF_UP);

      // Update-then-insert keyed by unit, account and document: a second posting for the same
      // document adds to the existing row and overwrites its binding columns. Only when no row
      // matched is a new one inserted with the amounts as given.
      namedStatement.prepare(
        "UPDATE CA_ACC SET DB_ACC_VAL = DB_ACC_VAL + :DB_ACC_VAL, CR_ACC_VAL = CR_ACC_VAL + :CR_ACC_VAL, BND_DOC_TYPE = :BND_DOC_TYPE, BND_DOC_UNIT_ID = :BND_DOC_UNIT_ID, BND_DOC_NUM = :BND_DOC_NUM WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
        + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      namedStatement.setBigDecimal("DB_ACC_VAL", dbAccVal);
      namedStatement.setBigDecimal("CR_ACC_VAL", crAccVal);
      namedStatement.setString("BND_DOC_TYPE", bndDocType);
      namedStatement.setBigDecimal("BND_DOC_UNIT_ID", bndDocUnitId);
      namedStatement.setString("BND_DOC_NUM", bndDocNum);
      if (namedStatement.executeUpdate() == 0) {
        namedStatement.prepare(
          "INSERT INTO CA_ACC(UNIT_ID, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DB_ACC_VAL, CR_ACC_VAL, BND_DOC_TYPE, BND_DOC_UNIT_ID, BND_DOC_NUM)" +
          "VALUES (:UNIT_ID, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DB_ACC_VAL, :CR_ACC_VAL, :BND_DOC_TYPE, :BND_DOC_UNIT_ID, :BND_DOC_NUM)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        namedStatement.setBigDecimal("DB_ACC_VAL", dbAccVal);
        namedStatement.setBigDecimal("CR_ACC_VAL", crAccVal);
        namedStatement.setString("BND_DOC_TYPE", bndDocType);
        namedStatement.setBigDecimal("BND_DOC_UNIT_ID", bndDocUnitId);
        namedStatement.setString("BND_DOC_NUM", bndDocNum);
        namedStatement.executeUpdate();
      }

      // After the upsert, a row whose amounts add up to zero on both sides is deleted. Example: a
      // posting of 70 followed by one of -70 for the same document leaves no CA_ACC row.
      namedStatement.prepare(
          "SELECT DB_ACC_VAL, CR_ACC_VAL FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      resultSet = namedStatement.executeQuery();
      BigDecimal dbBalVal = BigDecimal.ZERO;
      BigDecimal crBalVal = BigDecimal.ZERO;
      if (resultSet.next()) {
        dbBalVal = resultSet.getBigDecimal("DB_ACC_VAL");
        crBalVal = resultSet.getBigDecimal("CR_ACC_VAL");
        if (dbBalVal.compareTo(BigDecimal.ZERO) == 0 && crBalVal.compareTo(BigDecimal.ZERO) == 0) {
          namedStatement.prepare(
            "DELETE FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID" +
            " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caId);
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          namedStatement.executeUpdate();
        }
      }

      // CA totals move by the rounded amounts even when the detail row was just deleted. The two
      // stay consistent because the deleted row summed to zero.
      namedStatement.prepare(
          "UPDATE CA SET DB_ACC_BAL = DB_ACC_BAL + :DB_ACC_BAL, CR_ACC_BAL = CR_ACC_BAL + :CR_ACC_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setBigDecimal("DB_ACC_BAL", dbAccVal);
      namedStatement.setBigDecimal("CR_ACC_BAL", crAccVal);
      if (namedStatement.executeUpdate() == 0)
        throw new IllegalArgumentException();

      // One CA_TX id is drawn per posting from the unit's CA_TX_ID sequence. The time stamp comes
      // from SysInformationHome rather than the local clock.
      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date txTime = sysInformationHome.now();
      namedStatement.prepare(
          "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
          + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
          + "DB_VAL, CR_VAL, REMARKS) "
          + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
          + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
          + ":DB_VAL, :CR_VAL, :REMARKS)");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
      namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
      namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      namedStatement.setString("CA_TX_KIND", caTxKind);
      namedStatement.setString("CA_TX_TYPE", caTxType);
      namedStatement.setString("CA_VAL_FORM", "AC");
      namedStatement.setString("IS_MEMO", "F");
      namedStatement.setBigDecimal("DB_VAL", dbAccVal);
      namedStatement.setBigDecimal("CR_VAL", crAccVal);
      namedStatement.setString("REMARKS", remarks);
      namedStatement.executeUpdate();

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Accredit without a bound document. The three bnd* columns are written as null, so
   * checkBalanceLimits always counts this row when accrued recomputation is on.
   */
  public boolean accredit(BigDecimal unitId, BigDecimal caId, Date fsclDate,
      String docType, BigDecimal docUnitId, String docNum, String caTxKind, String caTxType,
      BigDecimal dbVal, BigDecimal crVal, String remarks, VariantHolder<String> ERROR) {
    return this.accredit(unitId, caId, fsclDate,
        docType, docUnitId, docNum, caTxKind, caTxType,
        dbVal, crVal, null, null, null, remarks, ERROR);
  }

  /**
   * Removes all accrued amounts one document posted. It deletes the document's CA_ACC rows,
   * subtracts their amounts from the CA totals and writes negated CA_TX rows.
   */
  public boolean revoke(BigDecimal unitId, BigDecimal caId, Date fsclDate,
      String docType, BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, String remarks,
      VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, null, new VariantHolder(), ERROR)) {
        throw new Exception(ERROR.value);
      }

      ArrayList<BigDecimal> caIdList = new ArrayList<BigDecimal>();
      // Passing Global.GLOBAL_ID as caId reverses the document on every account that has a CA_ACC
      // row for it. With no such rows the loop does nothing and the call succeeds.
      if (caId.compareTo(Global.GLOBAL_ID) == 0) {
        namedStatement.prepare(
          "SELECT CA_ID FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        ResultSet resultSet = namedStatement.executeQuery();
        while (resultSet.next()) {
          caIdList.add(resultSet.getBigDecimal("CA_ID"));
        }
        resultSet.close();
      }
      else {
        caIdList.add(caId);
      }

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date txTime = sysInformationHome.now();
      // Each affected account must still have status 'A'. One inactive account makes the whole
      // revoke fail and roll back, including accounts already processed in this loop.
      for (int caIndex = 0; caIndex < caIdList.size(); caIndex++) {
        namedStatement.prepare(
            "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
        namedStatement.setString("CA_STATUS", "A");
        if (namedStatement.executeUpdate() == 0)
          throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

        // No-op UPDATE used to find out whether this account has a row for the document; when none
        // matches (result other than 1) the account is skipped without error.
        namedStatement.prepare(
          "UPDATE CA_ACC SET DB_ACC_VAL = DB_ACC_VAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
          + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        if (namedStatement.executeUpdate() == 1) {
          namedStatement.prepare(
              "SELECT DB_ACC_VAL, CR_ACC_VAL FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          ResultSet resultSet = namedStatement.executeQuery();
          BigDecimal dbAccVal = BigDecimal.ZERO;
          BigDecimal crAccVal = BigDecimal.ZERO;
          if (resultSet.next()) {
            dbAccVal = resultSet.getBigDecimal("DB_ACC_VAL");
            crAccVal = resultSet.getBigDecimal("CR_ACC_VAL");
          }
          // The stored amounts are re-rounded to two decimals so that the subtraction and the
          // CA_TX row use the same figures that accredit wrote.
          dbAccVal = dbAccVal.setScale(2, BigDecimal.ROUND_HALF_UP);
          crAccVal = crAccVal.setScale(2, BigDecimal.ROUND_HALF_UP);
          namedStatement.prepare(
            "DELETE FROM CA_ACC WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
            + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          namedStatement.executeUpdate();
          // Totals and the transaction log change only for a non-zero row. Example: DB_ACC_VAL 70
          // lowers DB_ACC_BAL by 70 and logs DB_VAL -70, CR_VAL 0.
          if (dbAccVal.compareTo(BigDecimal.ZERO) != 0 || crAccVal.compareTo(BigDecimal.ZERO) != 0) {
            namedStatement.prepare(
                "UPDATE CA SET DB_ACC_BAL = DB_ACC_BAL - :DB_ACC_BAL, CR_ACC_BAL = CR_ACC_BAL - :CR_ACC_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
            namedStatement.setBigDecimal("DB_ACC_BAL", dbAccVal);
            namedStatement.setBigDecimal("CR_ACC_BAL", crAccVal);
            if (namedStatement.executeUpdate() == 0)
              throw new IllegalArgumentException();

            namedStatement.prepare(
              "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
              + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
              + "DB_VAL, CR_VAL, REMARKS) "
              + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
              + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
              + ":DB_VAL, :CR_VAL, :REMARKS)");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
            namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
            namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
            namedStatement.setString("DOC_TYPE", docType);
            namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            namedStatement.setString("DOC_NUM", docNum);
            namedStatement.setString("CA_TX_KIND", caTxKind);
            namedStatement.setString("CA_TX_TYPE", caTxType);
            namedStatement.setString("CA_VAL_FORM", "AC");
            namedStatement.setString("IS_MEMO", "F");
            namedStatement.setBigDecimal("DB_VAL", dbAccVal.negate());
            namedStatement.setBigDecimal("CR_VAL", crAccVal.negate());
            namedStatement.setString("REMARKS", remarks);
            namedStatement.executeUpdate();
          }
        }
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Frozen-amount counterpart of accredit. It upserts a CA_FRZ row for the document, adds to
   * DB_/CR_FRZ_BAL, checks limits in phase "FZ" and logs CA_TX with form "FZ". Unlike accredit it
   * checks limits, so an over-freeze rolls the whole call back.
   */
  public boolean freeze(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String bndDocType, BigDecimal bndDocUnitId, String bndDocNum, String remarks, VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      // Null amounts are read as zero, as in accredit.
      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, null, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      namedStatement.prepare(
          "SELECT BAL_DIR FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      String balDir = resultSet.getString("BAL_DIR");
      resultSet.close();
      // Same direction netting as accredit: on a "D" account a freeze of debit 100 and credit 30
      // is stored as debit 70 and credit 0.
      if (balDir.equals("D")) {
        dbVal = dbVal.subtract(crVal);
        crVal = BigDecimal.ZERO;
      }
      else if (balDir.equals("C")) {
        crVal = crVal.subtract(dbVal);
        dbVal = BigDecimal.ZERO;
      }
      BigDecimal dbFrzVal = dbVal.setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal crFrzVal = crVal.setScale(2, BigDecimal.ROUND_HALF_UP);

      // Same upsert pattern as CA_ACC: add to the document's row and rewrite its binding, or
      // insert it when absent.
      namedStatement.prepare(
        "UPDATE CA_FRZ SET DB_FRZ_VAL = DB_FRZ_VAL + :DB_FRZ_VAL, CR_FRZ_VAL = CR_FRZ_VAL + :CR_FRZ_VAL, BND_DOC_TYPE = :BND_DOC_TYPE, BND_DOC_UNIT_ID = :BND_DOC_UNIT_ID, BND_DOC_NUM = :BND_DOC_NUM WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
        + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      namedStatement.setBigDecimal("DB_FRZ_VAL", dbFrzVal);
      namedStatement.setBigDecimal("CR_FRZ_VAL", crFrzVal);
      namedStatement.setString("BND_DOC_TYPE", bndDocType);
      namedStatement.setBigDecimal("BND_DOC_UNIT_ID", bndDocUnitId);
      namedStatement.setString("BND_DOC_NUM", bndDocNum);
      if (namedStatement.executeUpdate() == 0) {
        namedStatement.prepare(
            "INSERT INTO CA_FRZ (UNIT_ID, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DB_FRZ_VAL, CR_FRZ_VAL, BND_DOC_TYPE, BND_DOC_UNIT_ID, BND_DOC_NUM)" +
            "VALUES (:UNIT_ID, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :DB_FRZ_VAL, :CR_FRZ_VAL, :BND_DOC_TYPE, :BND_DOC_UNIT_ID, :BND_DOC_NUM)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        namedStatement.setBigDecimal("DB_FRZ_VAL", dbFrzVal);
        namedStatement.setBigDecimal("CR_FRZ_VAL", crFrzVal);
        namedStatement.setString("BND_DOC_TYPE", bndDocType);
        namedStatement.setBigDecimal("BND_DOC_UNIT_ID", bndDocUnitId);
        namedStatement.setString("BND_DOC_NUM", bndDocNum);
        namedStatement.executeUpdate();
      }

      namedStatement.prepare(
          "SELECT DB_FRZ_VAL, CR_FRZ_VAL FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      resultSet = namedStatement.executeQuery();
      BigDecimal dbFrzBal = BigDecimal.ZERO;
      BigDecimal crFrzBal = BigDecimal.ZERO;
      if (resultSet.next()) {
        dbFrzBal = resultSet.getBigDecimal("DB_FRZ_VAL");
        crFrzBal = resultSet.getBigDecimal("CR_FRZ_VAL");
        // A CA_FRZ row that nets to zero on both sides is removed, exactly as for accrued rows.
        if (dbFrzBal.compareTo(BigDecimal.ZERO) == 0 && crFrzBal.compareTo(BigDecimal.ZERO) == 0) {
          namedStatement.prepare(
            "DELETE FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID" +
            " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caId);
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          namedStatement.executeUpdate();
        }
      }

      // The rounded amounts move the CA frozen totals before the check, which is why the check
      // below is called with applyVal false.
      namedStatement.prepare(
          "UPDATE CA SET DB_FRZ_BAL = DB_FRZ_BAL + :DB_FRZ_BAL, CR_FRZ_BAL = CR_FRZ_BAL + :CR_FRZ_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setBigDecimal("DB_FRZ_BAL", dbFrzVal);
      namedStatement.setBigDecimal("CR_FRZ_BAL", crFrzVal);
      if (namedStatement.executeUpdate() == 0)
        throw new IllegalArgumentException();

      // Binding both the posted document and its bound document makes their CA_ACC/CA_FRZ rows
      // count when the bound-document modes are on. The finally block unbinds them even if the
      // check throws, so no binding remains in the environment list after this call.
      if (bndDocType != null && bndDocUnitId != null && bndDocNum != null)
        bindDoc(unitId, caId, bndDocType, bndDocUnitId, bndDocNum);
      bindDoc(unitId, caId, docType, docUnitId, docNum);
      try {
        // Phase "FZ" reverses which limits apply: a net-debit freeze is checked against the debit
        // minimum and the credit maximum.
        checkBalanceLimits(unitId, caId, "FZ", dbFrzVal, crFrzVal, false);
      }
      finally {
        unbindDoc(unitId, caId, docType, docUnitId, docNum);
        if (bndDocType != null && bndDocUnitId != null && bndDocNum != null)
          unbindDoc(unitId, caId, bndDocType, bndDocUnitId, bndDocNum);
      }

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date txTime = sysInformationHome.now();
      namedStatement.prepare(
          "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
          + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
          + "DB_VAL, CR_VAL, REMARKS) "
          + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
          + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
          + ":DB_VAL, :CR_VAL, :REMARKS)");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
      namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
      namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("DOC_TYPE", docType);
      namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
      namedStatement.setString("DOC_NUM", docNum);
      namedStatement.setString("CA_TX_KIND", caTxKind);
      namedStatement.setString("CA_TX_TYPE", caTxType);
      namedStatement.setString("CA_VAL_FORM", "FZ");
      namedStatement.setString("IS_MEMO", "F");
      namedStatement.setBigDecimal("DB_VAL", dbFrzVal);
      namedStatement.setBigDecimal("CR_VAL", crFrzVal);
      namedStatement.setString("REMARKS", remarks);
      namedStatement.executeUpdate();

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Freeze without a bound document; only the posted document itself is bound during the limit
   * check.
   */
  public boolean freeze(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String remarks, VariantHolder<String> ERROR) {
    return this.freeze(unitId, caId, fsclDate, docType, docUnitId, docNum, caTxKind, caTxType,
        dbVal, crVal, null, null, null, remarks, ERROR);
  }

  /**
   * Reverses a document's frozen amounts: it deletes the CA_FRZ rows, subtracts them from the CA
   * frozen totals and logs negated "FZ" transactions. No limit check runs, since releasing a
   * freeze only raises available value.
   */
  public boolean defreeze(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, String remarks,
      VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (!WaiterFactory.getWaiter(AccountBookHome.class).
          precheck(unitId, null, new VariantHolder(), ERROR))
        throw new Exception(ERROR.value);

      ArrayList<BigDecimal> caIdList = new ArrayList<BigDecimal>();
      // With GLOBAL_ID every account holding a frozen row for the document is processed. DISTINCT
      // keeps each account once, so its totals are not reduced twice.
      if (caId.compareTo(Global.GLOBAL_ID) == 0) {
        namedStatement.prepare(
          "SELECT DISTINCT CA_ID FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        ResultSet resultSet = namedStatement.executeQuery();
        while (resultSet.next()) {
          caIdList.add(resultSet.getBigDecimal("CA_ID"));
        }
        resultSet.close();
      }
      else {
        caIdList.add(caId);
      }

      SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
      Date txTime = sysInformationHome.now();
      // Per account: the status must be 'A' or the whole call fails, and a missing CA_FRZ row is
      // skipped quietly, as in revoke.
      for (int caIndex = 0; caIndex < caIdList.size(); caIndex++) {
        namedStatement.prepare(
            "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
        namedStatement.setString("CA_STATUS", "A");
        if (namedStatement.executeUpdate() == 0)
          throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

        namedStatement.prepare(
          "UPDATE CA_FRZ SET DB_FRZ_VAL = DB_FRZ_VAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
          + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        if (namedStatement.executeUpdate() == 1) {
          namedStatement.prepare(
              "SELECT DB_FRZ_VAL, CR_FRZ_VAL FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          ResultSet resultSet = namedStatement.executeQuery();
          BigDecimal dbFrzVal = BigDecimal.ZERO;
          BigDecimal crFrzVal = BigDecimal.ZERO;
          if (resultSet.next()) {
            dbFrzVal = resultSet.getBigDecimal("DB_FRZ_VAL");
            crFrzVal = resultSet.getBigDecimal("CR_FRZ_VAL");
          }
          // Re-rounding keeps the subtraction and the logged negation equal to what freeze stored.
          dbFrzVal = dbFrzVal.setScale(2, BigDecimal.ROUND_HALF_UP);
          crFrzVal = crFrzVal.setScale(2, BigDecimal.ROUND_HALF_UP);
          namedStatement.prepare(
            "DELETE FROM CA_FRZ WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID"
            + " AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          namedStatement.setBigDecimal("UNIT_ID", unitId);
          namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
          namedStatement.setString("DOC_TYPE", docType);
          namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
          namedStatement.setString("DOC_NUM", docNum);
          namedStatement.executeUpdate();
          // Example: a frozen row of credit 40 reduces CR_FRZ_BAL by 40 and logs CR_VAL -40,
          // DB_VAL 0. An all-zero row is only deleted.
          if (dbFrzVal.compareTo(BigDecimal.ZERO) != 0 || crFrzVal.compareTo(BigDecimal.ZERO) != 0) {
            namedStatement.prepare(
                "UPDATE CA SET DB_FRZ_BAL = DB_FRZ_BAL - :DB_FRZ_VAL, CR_FRZ_BAL = CR_FRZ_BAL - :CR_FRZ_VAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
            namedStatement.setBigDecimal("DB_FRZ_VAL", dbFrzVal);
            namedStatement.setBigDecimal("CR_FRZ_VAL", crFrzVal);
            if (namedStatement.executeUpdate() == 0)
              throw new IllegalArgumentException();

            namedStatement.prepare(
              "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
              + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
              + "DB_VAL, CR_VAL, REMARKS) "
              + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
              + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
              + ":DB_VAL, :CR_VAL, :REMARKS)");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
            namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
            namedStatement.setBigDecimal("CA_ID", caIdList.get(caIndex));
            namedStatement.setString("DOC_TYPE", docType);
            namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            namedStatement.setString("DOC_NUM", docNum);
            namedStatement.setString("CA_TX_KIND", caTxKind);
            namedStatement.setString("CA_TX_TYPE", caTxType);
            namedStatement.setString("CA_VAL_FORM", "FZ");
            namedStatement.setString("IS_MEMO", "F");
            namedStatement.setBigDecimal("DB_VAL", dbFrzVal.negate());
            namedStatement.setBigDecimal("CR_VAL", crFrzVal.negate());
            namedStatement.setString("REMARKS", remarks);
            namedStatement.executeUpdate();
          }
        }
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Entry point for posting a transaction amount. When the FINANCE.ARAP attribute and the
   * deferred-accounting parameter are both on, kinds "RV" and "DV" are routed to updatePending;
   * all other postings go straight to updateBalance. Inner failures are rethrown from ERROR so
   * that this method also rolls back and returns false.
   */
  public boolean register(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String remarks, VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      // Rounding happens here as well as in the callees. The value handed on is already
      // two-decimal, so their own rounding leaves it unchanged.
      BigDecimal dbTxVal = dbVal.setScale(2, RoundingMode.HALF_UP);
      BigDecimal crTxVal = crVal.setScale(2, RoundingMode.HALF_UP);

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      // Unlike accredit and freeze, the ledger precheck here receives the fiscal date.
      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, fsclDate, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean arapEnabled = AttributeJudger.isEnabled("FINANCE.ARAP") && BoolStr.getBoolean(sysParameterHome.getValue("DEFERRED_CURRENT_ACCOUNTING_ENABLED"));
      // caTxKind is compared only when deferral is enabled, so it must then be non-null; otherwise
      // the comparison fails and the call ends in the catch block.
      if (arapEnabled && (caTxKind.equals("RV") || caTxKind.equals("DV"))) {
        if (!updatePending(unitId, caId, fsclDate, docType, docUnitId, docNum, caTxKind, caTxType, dbTxVal, crTxVal, remarks, ERROR))
          throw new Exception(ERROR.value);
      }
      else {
        if (!updateBalance(unitId, caId, fsclDate, docType, docUnitId, docNum, caTxKind, caTxType, dbTxVal, crTxVal, remarks, ERROR))
          throw new Exception(ERROR.value);
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Defers a posting to the receivable/payable side instead of touching DB_BAL/CR_BAL. It returns
   * true without doing anything when deferral is disabled. Otherwise it registers the amounts,
   * checks limits in phase "BL" and, for accounts in BLO_MODE "A", immediately runs balanceOut on
   * both the receivable and the payable side.
   */
  public boolean updatePending(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String remarks, VariantHolder<String> ERROR) {
    try {
      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      boolean arapEnabled = AttributeJudger.isEnabled("FINANCE.ARAP") && BoolStr.getBoolean(sysParameterHome.getValue("DEFERRED_CURRENT_ACCOUNTING_ENABLED"));
      if (!arapEnabled) return true;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      BigDecimal dbTxVal = dbVal.setScale(2, RoundingMode.HALF_UP);
      BigDecimal crTxVal = crVal.setScale(2, RoundingMode.HALF_UP);

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, fsclDate, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      // The debit amount becomes a receivable and the credit amount a payable. Each side is
      // registered only when non-zero, so a pure debit posting creates no payable entry.
      if (dbTxVal.compareTo(BigDecimal.ZERO) != 0) {
        if (!WaiterFactory.getWaiter(AccountReceivableHome.class).register(unitId, caId, fsclDate,
          docType, docUnitId, docNum,
          caTxKind, caTxType,
          dbTxVal, remarks, ERROR))
          throw new Exception(ERROR.value);
      }
      if (crTxVal.compareTo(BigDecimal.ZERO) != 0) {
        if (!WaiterFactory.getWaiter(AccountPayableHome.class).register(unitId, caId, fsclDate,
          docType, docUnitId, docNum,
          caTxKind, caTxType,
          crTxVal, remarks, ERROR))
          throw new Exception(ERROR.value);
      }

      // The document is bound only for the duration of the check. The amounts are not applied
      // (applyVal false) because they were already passed to the receivable and payable
      // registrations above.
      bindDoc(unitId, caId, docType, docUnitId, docNum);
      try {
        checkBalanceLimits(unitId, caId, "BL", dbTxVal, crTxVal, false);
      }
      finally {
        unbindDoc(unitId, caId, docType, docUnitId, docNum);
      }

      // BLO_MODE "A" triggers the automatic balance-out below. Any other mode leaves the pending
      // entries as they are.
      namedStatement.prepare(
        "SELECT BLO_MODE FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      String bloMode = resultSet.getString("BLO_MODE");

      namedStatement.close();
      if (bloMode.equals("A")) {
        AccountReceivableBloHome accountReceivableBloHome = WaiterFactory.getWaiter(AccountReceivableBloHome.class);
        AccountPayableBloHome accountPayableBloHome = WaiterFactory.getWaiter(AccountPayableBloHome.class);
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        // A passkey is granted only if the user did not already hold one, and the finally block
        // revokes only that grant. The user's earlier passkey state is therefore restored whether
        // balanceOut succeeds or throws.
        boolean prevPasskeyGranted = sysUserPaHome.hasPasskey();
        if (!prevPasskeyGranted)
          sysUserPaHome.grantPasskey();
        try {
          // Both sides are balanced out; the payable side is skipped when the receivable side
          // fails, and either failure is rethrown from ERROR.
          if (!accountReceivableBloHome.balanceOut(unitId, caId, fsclDate, null, ERROR)
              || !accountPayableBloHome.balanceOut(unitId, caId, fsclDate, null, ERROR))
            throw new Exception(ERROR.value);
        }
        finally {
          if (!prevPasskeyGranted)
            sysUserPaHome.revokePasskey();
        }
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Posts amounts straight into the account's DB_BAL/CR_BAL, nets them by balance direction,
   * checks limits and logs a "BL" transaction. It also registers the amounts for interest
   * accumulation and, when deferral is on, may balance out receivables and payables.
   */
  public boolean updateBalance(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String remarks, VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      BigDecimal dbTxVal = dbVal.setScale(2, RoundingMode.HALF_UP);
      BigDecimal crTxVal = crVal.setScale(2, RoundingMode.HALF_UP);

      // The first UPDATE tests only that the row exists and the second that its status is 'A'.
      // Either failure is reported with the same invalid-status message.
      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, fsclDate, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      // A zero update count here yields the generic unknown-object message with the CA caption and
      // the account id.
      namedStatement.prepare(
          "UPDATE CA SET DB_BAL = DB_BAL + :DB_BAL, CR_BAL = CR_BAL + :CR_BAL WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setBigDecimal("DB_BAL", dbTxVal);
      namedStatement.setBigDecimal("CR_BAL", crTxVal);
      if (namedStatement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("CA"), caId));
      }

      namedStatement.prepare(
          "SELECT BAL_DIR, BLO_MODE FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      String balDir = resultSet.getString("BAL_DIR");
      String bloMode = resultSet.getString("BLO_MODE");
      resultSet.close();
      // After adding, the stored sides are netted into the balance direction. Example: on a "D"
      // account with DB_BAL 500 and CR_BAL 120, the result is DB_BAL 380 and CR_BAL 0; a "C"
      // account nets the other way. Other directions keep both columns.
      if (balDir.equals("D")) {
        namedStatement.prepare(
            "UPDATE CA SET DB_BAL = DB_BAL - CR_BAL, CR_BAL = 0 WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.executeUpdate();
      }
      else if (balDir.equals("C")) {
        namedStatement.prepare(
            "UPDATE CA SET CR_BAL = CR_BAL - DB_BAL, DB_BAL = 0 WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.executeUpdate();
      }

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // The parameter is a ';'-separated list. A ';' is added at both ends so that every entry,
      // first and last included, matches ";type;".
      String freeCaTxType = ";" + sysParameterHome.getValue("BALANCE_FREE_CA_TX_TYPES") + ';';
      // Limits are skipped while either the UNPOSTING or the BLO_PROCESSING environment entry is
      // set, or when the type appears in the free list. Example: list "A;B" becomes ";A;B;", so
      // type "B" is exempt. A null or empty type is always checked.
      if (WaiterFactory.getEnv("UNPOSTING") == null
          && WaiterFactory.getEnv("BLO_PROCESSING") == null
          && (caTxType == null || caTxType.length() == 0 || freeCaTxType.indexOf(";" + caTxType + ';') < 0)) {
        bindDoc(unitId, caId, docType, docUnitId, docNum);
        try {
          checkBalanceLimits(unitId, caId, "BL", dbTxVal, crTxVal, false);
        }
        finally {
          unbindDoc(unitId, caId, docType, docUnitId, docNum);
        }
      }

      // A posting with zero on both sides changes nothing and leaves no CA_TX row.
      if (dbTxVal.compareTo(BigDecimal.ZERO) != 0 || crTxVal.compareTo(BigDecimal.ZERO) != 0) {
        SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
        SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
        Date txTime = sysInformationHome.now();
        namedStatement.prepare(
            "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
            + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
            + "DB_VAL, CR_VAL, REMARKS) "
            + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
            + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
            + ":DB_VAL, :CR_VAL, :REMARKS)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
        namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        namedStatement.setString("CA_TX_KIND", caTxKind);
        namedStatement.setString("CA_TX_TYPE", caTxType);
        namedStatement.setString("CA_VAL_FORM", "BL");
        namedStatement.setString("IS_MEMO", "F");
        namedStatement.setBigDecimal("DB_VAL", dbTxVal);
        namedStatement.setBigDecimal("CR_VAL", crTxVal);
        namedStatement.setString("REMARKS", remarks);
        namedStatement.executeUpdate();
      }

      // Interest accumulation is registered for every call, including zero amounts. Its failure
      // aborts and rolls back the whole posting.
      if (!WaiterFactory.getWaiter(InterestAccumulateHome.class).register(unitId, caId, fsclDate,
        docType, docUnitId, docNum,
        dbTxVal, crTxVal, ERROR))
        throw new Exception(ERROR.value);

      boolean arapEnabled = AttributeJudger.isEnabled("FINANCE.ARAP") && BoolStr.getBoolean(sysParameterHome.getValue("DEFERRED_CURRENT_ACCOUNTING_ENABLED"));
      // Automatic balance-out applies only to kinds other than "RV"/"DV" on accounts in BLO_MODE
      // "A". updatePending handles those two kinds itself, and no balance-out runs while
      // BLO_PROCESSING is set.
      if (arapEnabled && !(caTxKind.equals("RV") || caTxKind.equals("DV")) && bloMode.equals("A")) {
        AccountReceivableBloHome accountReceivableBloHome = WaiterFactory.getWaiter(AccountReceivableBloHome.class);
        AccountPayableBloHome accountPayableBloHome = WaiterFactory.getWaiter(AccountPayableBloHome.class);
        if (WaiterFactory.getEnv("BLO_PROCESSING") == null
            && (!accountReceivableBloHome.balanceOut(unitId, caId, fsclDate, null, ERROR)
                || !accountPayableBloHome.balanceOut(unitId, caId, fsclDate, null, ERROR)))
          throw new Exception(ERROR.value);
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Memo variant of updateBalance: it adds to DB_/CR_MEMO_BAL, nets by direction and logs a CA_TX
   * row with IS_MEMO "T". There is no limit check, no interest registration and no balance-out,
   * and it does not itself check the deferral setting.
   */
  public boolean updateMemoBalance(BigDecimal unitId, BigDecimal caId, Date fsclDate, String docType,
      BigDecimal docUnitId, String docNum, String caTxKind, String caTxType, BigDecimal dbVal, BigDecimal crVal,
      String remarks, VariantHolder<String> ERROR) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

      if (dbVal == null)
        dbVal = BigDecimal.ZERO;
      if (crVal == null)
        crVal = BigDecimal.ZERO;

      BigDecimal dbTxVal = dbVal.setScale(2, RoundingMode.HALF_UP);
      BigDecimal crTxVal = crVal.setScale(2, RoundingMode.HALF_UP);

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      namedStatement.prepare(
          "UPDATE CA SET CA_STATUS = CA_STATUS WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID AND CA_STATUS = :CA_STATUS");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setString("CA_STATUS", "A");
      if (namedStatement.executeUpdate() == 0)
        throw new IllogicException(messageBundle.getString("MSG_INVALID_CA_STATUS"));

      if (!WaiterFactory.getWaiter(AccountBookHome.class).precheck(unitId, fsclDate, null, ERROR)) {
        throw new Exception(ERROR.value);
      }

      // A zero update count here means the row vanished after the status check, and ends the call
      // with a message-less IllegalArgumentException.
      namedStatement.prepare(
          "UPDATE CA SET DB_MEMO_BAL = DB_MEMO_BAL + :DB_MEMO_BAL, CR_MEMO_BAL = CR_MEMO_BAL + :CR_MEMO_BAL " +
          "WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      namedStatement.setBigDecimal("DB_MEMO_BAL", dbTxVal);
      namedStatement.setBigDecimal("CR_MEMO_BAL", crTxVal);
      if (namedStatement.executeUpdate() == 0)
        throw new IllegalArgumentException();

      namedStatement.prepare(
          "SELECT BAL_DIR FROM CA WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setBigDecimal("CA_ID", caId);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      String balDir = resultSet.getString("BAL_DIR");
      // Memo netting follows the same rule as the real balance: on a "D" account, DB_MEMO_BAL 300
      // and CR_MEMO_BAL 100 become 200 and 0.
      if (balDir.equals("D")) {
        namedStatement.prepare(
            "UPDATE CA SET DB_MEMO_BAL = DB_MEMO_BAL - CR_MEMO_BAL, CR_MEMO_BAL = 0 WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.executeUpdate();
      }
      else if (balDir.equals("C")) {
        namedStatement.prepare(
            "UPDATE CA SET CR_MEMO_BAL = CR_MEMO_BAL - DB_MEMO_BAL, DB_MEMO_BAL = 0 WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.executeUpdate();
      }

      if (dbTxVal.compareTo(BigDecimal.ZERO) != 0 || crTxVal.compareTo(BigDecimal.ZERO) != 0) {
        SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
        SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
        Date txTime = sysInformationHome.now();
        namedStatement.prepare(
            "INSERT INTO CA_TX (UNIT_ID, CA_TX_ID, FSCL_DATE, TX_TIME, CA_ID, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, "
            + "CA_TX_KIND, CA_TX_TYPE, CA_VAL_FORM, IS_MEMO, "
            + "DB_VAL, CR_VAL, REMARKS) "
            + "VALUES (:UNIT_ID, :CA_TX_ID, :FSCL_DATE, :TX_TIME, :CA_ID, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, "
            + ":CA_TX_KIND, :CA_TX_TYPE, :CA_VAL_FORM, :IS_MEMO, "
            + ":DB_VAL, :CR_VAL, :REMARKS)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setBigDecimal("CA_TX_ID", (BigDecimal)sysRefNumberHome.fetch("CA_TX_ID", unitId, 1));
        namedStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        namedStatement.setTimestamp("TX_TIME", new java.sql.Timestamp(txTime.getTime()));
        namedStatement.setBigDecimal("CA_ID", caId);
        namedStatement.setString("DOC_TYPE", docType);
        namedStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
        namedStatement.setString("DOC_NUM", docNum);
        namedStatement.setString("CA_TX_KIND", caTxKind);
        namedStatement.setString("CA_TX_TYPE", caTxType);
        namedStatement.setString("CA_VAL_FORM", "BL");
        namedStatement.setString("IS_MEMO", "T");
        namedStatement.setBigDecimal("DB_VAL", dbTxVal);
        namedStatement.setBigDecimal("CR_VAL", crTxVal);
        namedStatement.setString("REMARKS", remarks);
        namedStatement.executeUpdate();
      }

      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, ERROR);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds a document to the shared binding list so checkBalanceLimits counts its bound detail rows.
   * The list is created and registered on first use. An equal binding is never added twice, so one
   * unbindDoc call removes it even when bindDoc ran twice for it.
   */
  public void bindDoc(BigDecimal unitId, BigDecimal caId, String docType,
      BigDecimal docUnitId, String docNum) {
    ArrayList<CaDocBinding> boundDocList = (ArrayList<CaDocBinding>)WaiterFactory.getEnv(caDocEnvKey);
    if (boundDocList == null) {
      boundDocList = new ArrayList<CaDocBinding>();
      WaiterFactory.registerEnv(caDocEnvKey, boundDocList, 2);
    }

    CaDocBinding boundDoc = new CaDocBinding(unitId, caId, docType, docUnitId, docNum);
    boolean boundDocFound = false;
    for (CaDocBinding boundDocItem : boundDocList) {
      if (boundDocItem.equals(boundDoc)) {
        boundDocFound = true;
        break;
      }
    }
    if (!boundDocFound)
      boundDocList.add(boundDoc);
  }

  /**
   * With any document part null it removes every binding of the unit and account pair; otherwise
   * it removes only entries equal to the given document. Walking the list from the end lets
   * removal by index skip nothing. When the list becomes empty, its environment entry is removed,
   * so the next bindDoc registers a new list.
   */
  public void unbindDoc(BigDecimal unitId, BigDecimal caId, String docType,
      BigDecimal docUnitId, String docNum) {
    ArrayList<CaDocBinding> boundDocList = (ArrayList<CaDocBinding>)WaiterFactory.getEnv(caDocEnvKey);
    if (boundDocList != null) {
      if (docType == null || docUnitId == null || docNum == null) {
        for (int boundDocIndex = boundDocList.size() - 1; boundDocIndex >= 0; boundDocIndex--) {
          CaDocBinding boundDoc = boundDocList.get(boundDocIndex);
          if (boundDoc.unitId.compareTo(unitId) == 0 && boundDoc.caId.compareTo(caId) == 0) {
            boundDocList.remove(boundDocIndex);
          }
        }
      }
      else {
        CaDocBinding boundDoc = new CaDocBinding(unitId, caId, docType, docUnitId, docNum);
        for (int boundDocIndex = boundDocList.size() - 1; boundDocIndex >= 0; boundDocIndex--) {
          if (boundDocList.get(boundDocIndex).equals(boundDoc)) {
            boundDocList.remove(boundDocIndex);
          }
        }
      }

      if (boundDocList.size() == 0) {
        WaiterFactory.deregisterEnv(caDocEnvKey);
      }
    }
  }

  /**
   * Drops all bindings for the unit and account pair by passing nulls, which selects the wildcard
   * branch above.
   */
  public void unbindDoc(BigDecimal unitId, BigDecimal caId) {
    this.unbindDoc(unitId, caId, null, null, null);
  }

  /**
   * One binding entry: the account (unit plus id) whose limit checks should count detail rows tied
   * to the given document. As an inner class, each instance also holds a reference to the
   * enclosing waiter.
   */
  private class CaDocBinding {

    BigDecimal unitId;
    BigDecimal caId;
    String docType;
    BigDecimal docUnitId;
    String docNum;

    public CaDocBinding(BigDecimal unitId, BigDecimal caId, String docType,
        BigDecimal docUnitId, String docNum) {
      this.unitId = unitId;
      this.caId = caId;
      this.docType = docType;
      this.docUnitId = docUnitId;
      this.docNum = docNum;
    }

    /**
     * Numeric parts are compared with compareTo, so 5 and 5.00 count as the same id; the strings
     * use equals. The stored entry's fields are dereferenced, so its unit, account and document
     * fields must be non-null for the comparison to work.
     */
    @Override public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof CaDocBinding))
        return false;
      else {
        CaDocBinding boundDoc = (CaDocBinding)obj;
        if (boundDoc.unitId.compareTo(unitId) == 0
            && boundDoc.caId.compareTo(caId) == 0
            && boundDoc.docType.equals(docType)
            && boundDoc.docUnitId.compareTo(docUnitId) == 0
            && boundDoc.docNum.equals(docNum))
          return true;
        else
          return false;
      }
    }
  }

}
