/*
 * Posts one voucher into the ledgers inside the caller's transaction, and fails on any unmatched,
 * inactive or unbalanced data. First it checks the book and date, then builds an in-memory table
 * of the voucher's item lines. Next, for each entry line, it finds the account types that the
 * account uses (AC_USG). Each type must match one item on the same line, and that pairing is added
 * into SUB_LEDG. The amounts are then added into GEN_LEDG. Every failure is turned into a message,
 * the transaction is marked for rollback and the method returns false, so no partly written ledger
 * is kept.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.GeneralLedgerBookerHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * <p/>
 * Title: General Ledger Booker Waiter
 * </p>
 * <p/>
 * Description: Posts voucher entries into the general ledger and the
 * sub ledgers.
 * </p>
 */
public class GeneralLedgerBookerWaiter implements GeneralLedgerBookerHome {

  /**
   * Localised texts for the three rule failures below, loaded from the Res bundle in this class's
   * own package.
   */
  private final static ResourceBundle messages = ResourceBundle.getBundle(GeneralLedgerBookerWaiter.class
          .getPackage().getName()
          + "." + "Res"); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Entries need AC_ID, DB_VAL, CR_VAL and LINE_NUM, and items need AC_ITEM_ID and LINE_NUM.
   * Returns true only when every write succeeded and every check passed; otherwise message holds
   * the reason.
   */
  public boolean update(BigDecimal accountBookId, Date fiscalDate,
                        RecordSet entries, RecordSet items,
                        VariantHolder<String> message) {
    // All checks throw plain Exceptions, so the single catch below is the one exit for failures
    // and the one place that requests a rollback.
    try {
      AccountBookHome waiter =
              WaiterFactory.getWaiter(AccountBookHome.class);

      // The precheck fills message itself, so its text is rethrown as is and reaches the caller
      // unchanged through ExceptionFormat.
      if (!waiter.precheck(accountBookId, fiscalDate, null, message)) {
        throw new Exception(message.value);
      }

      NamedStatement stmt =
              new NamedStatement(TxUnit.getConnection());

      // The session owner id scopes the AC_ITEM and AC_USG lookups, while the ledger rows below
      // are keyed by accountBookId.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
              .getContext().getTopic("OWNER_ID"); //$NON-NLS-1$

      // empty record set with the columns of line number, item and account type
      stmt.prepare("SELECT A.LINE_NUM, A.AC_ITEM_ID, B.AC_TYPE " //$NON-NLS-1$
              + "FROM (VCH_ITEM A INNER JOIN AC_ITEM B " //$NON-NLS-1$
              + "ON (A.AC_ITEM_ID = B.AC_ITEM_ID)) WHERE 1 = 2"); //$NON-NLS-1$

      // Gets the LINE_NUM, AC_ITEM_ID and AC_TYPE columns from the empty query, so append() below
      // can create records with those fields.
      RecordSet accountItems = new RecordSet();

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), accountItems);

      // Collects one (line, item, type) row per voucher item. An item id that has no AC_ITEM row
      // for this unit adds nothing here.
      for (int i = 0; i < items.recordCount(); i++) {
        BigDecimal accountItemId = items.getRecord(i).getField("AC_ITEM_ID").getNumber(); //$NON-NLS-1$
        BigDecimal lineNumber = items.getRecord(i).getField("LINE_NUM").getNumber(); //$NON-NLS-1$

        stmt.prepare("SELECT AC_TYPE " //$NON-NLS-1$
                + "FROM AC_ITEM " //$NON-NLS-1$
                + " WHERE UNIT_ID = :UNIT_ID AND AC_ITEM_ID = :AC_ITEM_ID"); //$NON-NLS-1$

        stmt.setBigDecimal("UNIT_ID", unitId); //$NON-NLS-1$
        stmt.setBigDecimal("AC_ITEM_ID", accountItemId); //$NON-NLS-1$

        ResultSet accountItem = stmt.executeQuery();

        if (accountItem.next()) {
          String accountType = accountItem.getString("AC_TYPE"); //$NON-NLS-1$

          // locks the item row and succeeds only while the item is active
          stmt.prepare("UPDATE AC_ITEM " //$NON-NLS-1$
                  + "SET AC_ITEM_STATUS = AC_ITEM_STATUS " //$NON-NLS-1$
                  + " WHERE UNIT_ID = :UNIT_ID AND AC_ITEM_ID = :AC_ITEM_ID " //$NON-NLS-1$
                  + " AND AC_ITEM_STATUS = :AC_ITEM_STATUS"); //$NON-NLS-1$

          stmt.setBigDecimal("UNIT_ID", unitId); //$NON-NLS-1$
          stmt.setBigDecimal("AC_ITEM_ID", accountItemId); //$NON-NLS-1$
          stmt.setString("AC_ITEM_STATUS", "A"); //$NON-NLS-1$ //$NON-NLS-2$

          // Zero updated rows means the item is not in status A; the statement also locks the row
          // for the rest of the transaction.
          if (stmt.executeUpdate() != 1) {
            throw new Exception(messages.getString("MSG_AC_ITEM_MUST_BE_ACTIVE")); //$NON-NLS-1$
          }

          Record newRecord = accountItems.append();

          newRecord.getField("LINE_NUM").setNumber(lineNumber); //$NON-NLS-1$
          newRecord.getField("AC_ITEM_ID").setNumber(accountItemId); //$NON-NLS-1$
          newRecord.getField("AC_TYPE").setString(accountType); //$NON-NLS-1$
        }
      }

      BigDecimal totalDbVal = BigDecimal.ZERO;
      BigDecimal totalCrVal = BigDecimal.ZERO;

      // Amounts are rounded to two decimals half-up before being written or totalled, e.g. 10.005
      // becomes 10.01 and 10.004 becomes 10.00.
      for (int i = 0; i < entries.recordCount(); i++) {
        BigDecimal accountId = entries.getRecord(i).getField("AC_ID").getNumber(); //$NON-NLS-1$
        BigDecimal dbVal = entries.getRecord(i).getField("DB_VAL").getNumber().setScale(2, //$NON-NLS-1$
                BigDecimal.ROUND_HALF_UP);
        BigDecimal crVal = entries.getRecord(i).getField("CR_VAL").getNumber().setScale(2, //$NON-NLS-1$
                BigDecimal.ROUND_HALF_UP);
        BigDecimal lineNumber = entries.getRecord(i).getField("LINE_NUM").getNumber(); //$NON-NLS-1$

        stmt.prepare("SELECT AC_TYPE " //$NON-NLS-1$
                + "FROM AC_USG " //$NON-NLS-1$
                + " WHERE UNIT_ID = :UNIT_ID AND AC_ID = :AC_ID"); //$NON-NLS-1$

        stmt.setBigDecimal("UNIT_ID", unitId); //$NON-NLS-1$
        stmt.setBigDecimal("AC_ID", accountId); //$NON-NLS-1$

        RecordSet accountUsages = new RecordSet();

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), accountUsages);

        for (int j = 0; j < accountUsages.recordCount(); j++) {
          String accountType = accountUsages.getRecord(j).getField("AC_TYPE").getString(); //$NON-NLS-1$

          int record = accountItems.locate(0, new String[]{"LINE_NUM", "AC_TYPE"}, //$NON-NLS-1$ //$NON-NLS-2$
                  new Object[]{lineNumber, accountType}, 0);

          if (record < 0) {
            throw new Exception(messages.getString("MSG_UNMATCHED_ACCOUNTS_AND_ITEMS")); //$NON-NLS-1$
          }

          // Adds the entry's amounts to the running and final balances of the existing sub ledger
          // row for this book, account and item.
          stmt.prepare(
                  "UPDATE SUB_LEDG " //$NON-NLS-1$
                          + "SET DB_VAL = DB_VAL + :DB_VAL, CR_VAL = CR_VAL + :CR_VAL, " //$NON-NLS-1$
                          + "FNL_DB_BAL = FNL_DB_BAL + :FNL_DB_BAL, " //$NON-NLS-1$
                          + "FNL_CR_BAL = FNL_CR_BAL + :FNL_CR_BAL " //$NON-NLS-1$
                          + "WHERE UNIT_ID = :UNIT_ID AND AC_ID = :AC_ID AND " //$NON-NLS-1$
                          + "AC_ITEM_ID = :AC_ITEM_ID"); //$NON-NLS-1$

          stmt.setBigDecimal("UNIT_ID", accountBookId); //$NON-NLS-1$
          stmt.setBigDecimal("AC_ID", accountId); //$NON-NLS-1$
          stmt.setBigDecimal("AC_ITEM_ID", //$NON-NLS-1$
                  accountItems.getRecord(record).getField("AC_ITEM_ID").getNumber()); //$NON-NLS-1$
          stmt.setBigDecimal("DB_VAL", dbVal); //$NON-NLS-1$
          stmt.setBigDecimal("CR_VAL", crVal); //$NON-NLS-1$
          stmt.setBigDecimal("FNL_DB_BAL", dbVal); //$NON-NLS-1$
          stmt.setBigDecimal("FNL_CR_BAL", crVal); //$NON-NLS-1$

          BigDecimal initDbBal = BigDecimal.ZERO, initCrBal = BigDecimal.ZERO;

          // With no row to update, a new one starts at zero opening balances, so its final
          // balances equal this entry, e.g. debit 50.00 and credit 0 give FNL_DB_BAL 50.00.
          if (stmt.executeUpdate() == 0) {
            stmt.prepare(
                    "INSERT INTO SUB_LEDG (UNIT_ID, AC_ITEM_ID, AC_ID, " //$NON-NLS-1$
                            + "INIT_DB_BAL, INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL) " //$NON-NLS-1$
                            + "VALUES (:UNIT_ID, :AC_ITEM_ID, :AC_ID, :INIT_DB_BAL, :INIT_CR_BAL, " //$NON-NLS-1$
                            + ":DB_VAL, :CR_VAL, :FNL_DB_BAL, :FNL_CR_BAL)"); //$NON-NLS-1$

            stmt.setBigDecimal("UNIT_ID", accountBookId); //$NON-NLS-1$
            stmt.setBigDecimal("AC_ID", accountId); //$NON-NLS-1$
            stmt.setBigDecimal("AC_ITEM_ID", accountItems.getRecord(record) //$NON-NLS-1$
                    .getField("AC_ITEM_ID").getNumber()); //$NON-NLS-1$
            stmt.setBigDecimal("INIT_DB_BAL", initDbBal); //$NON-NLS-1$
            stmt.setBigDecimal("INIT_CR_BAL", initCrBal); //$NON-NLS-1$
            stmt.setBigDecimal("DB_VAL", dbVal); //$NON-NLS-1$
            stmt.setBigDecimal("CR_VAL", crVal); //$NON-NLS-1$
            stmt.setBigDecimal("FNL_DB_BAL", dbVal); //$NON-NLS-1$
            stmt.setBigDecimal("FNL_CR_BAL", crVal); //$NON-NLS-1$

            stmt.executeUpdate();
          }

          // Removing the used item stops it from matching a second account type or entry, and lets
          // the leftover count below detect items no account asked for.
          accountItems.delete(record);
        }

        // The same update-or-insert is done per account in the general ledger, once per entry and
        // not per item type.
        stmt.prepare("UPDATE GEN_LEDG " //$NON-NLS-1$
                + "SET DB_VAL = DB_VAL + :DB_VAL, CR_VAL = CR_VAL + :CR_VAL, " //$NON-NLS-1$
                + "FNL_DB_BAL = FNL_DB_BAL + :FNL_DB_BAL, " //$NON-NLS-1$
                + "FNL_CR_BAL = FNL_CR_BAL + :FNL_CR_BAL " //$NON-NLS-1$
                + "WHERE UNIT_ID = :UNIT_ID AND AC_ID = :AC_ID"); //$NON-NLS-1$

        stmt.setBigDecimal("UNIT_ID", accountBookId); //$NON-NLS-1$
        stmt.setBigDecimal("AC_ID", accountId); //$NON-NLS-1$
        stmt.setBigDecimal("DB_VAL", dbVal); //$NON-NLS-1$
        stmt.setBigDecimal("CR_VAL", crVal); //$NON-NLS-1$
        stmt.setBigDecimal("FNL_DB_BAL", dbVal); //$NON-NLS-1$
        stmt.setBigDecimal("FNL_CR_BAL", crVal); //$NON-NLS-1$

        BigDecimal initDbBal = BigDecimal.ZERO, initCrBal = BigDecimal.ZERO;

        if (stmt.executeUpdate() == 0) {
          stmt.prepare(
                  "INSERT INTO GEN_LEDG (UNIT_ID, AC_ID, INIT_DB_BAL, " //$NON-NLS-1$
                          + "INIT_CR_BAL, DB_VAL, CR_VAL, FNL_DB_BAL, FNL_CR_BAL) " //$NON-NLS-1$
                          + "VALUES (:UNIT_ID, :AC_ID, :INIT_DB_BAL, :INIT_CR_BAL, :DB_VAL, " //$NON-NLS-1$
                          + ":CR_VAL, :FNL_DB_BAL, :FNL_CR_BAL)"); //$NON-NLS-1$

          stmt.setBigDecimal("UNIT_ID", accountBookId); //$NON-NLS-1$
          stmt.setBigDecimal("AC_ID", accountId); //$NON-NLS-1$
          stmt.setBigDecimal("INIT_DB_BAL", initDbBal); //$NON-NLS-1$
          stmt.setBigDecimal("INIT_CR_BAL", initCrBal); //$NON-NLS-1$
          stmt.setBigDecimal("DB_VAL", dbVal); //$NON-NLS-1$
          stmt.setBigDecimal("CR_VAL", crVal); //$NON-NLS-1$
          stmt.setBigDecimal("FNL_DB_BAL", dbVal); //$NON-NLS-1$
          stmt.setBigDecimal("FNL_CR_BAL", crVal); //$NON-NLS-1$

          stmt.executeUpdate();
        }

        totalDbVal = totalDbVal.add(dbVal);
        totalCrVal = totalCrVal.add(crVal);
      }

      // Items still left were never claimed by any entry's account types, so the voucher lines and
      // accounts don't correspond.
      if (accountItems.recordCount() != 0) {
        throw new Exception(messages.getString("MSG_UNMATCHED_ACCOUNTS_AND_ITEMS")); //$NON-NLS-1$
      }

      // Balance is checked only after all writes; the rollback in the catch undoes them. For
      // example, debits 100.00 against credits 60.00 + 40.00 pass.
      if (totalDbVal.compareTo(totalCrVal) != 0) {
        throw new Exception(messages.getString("MSG_TTL_DB_VAL_AND_TTL_CR_VAL_MUST_BE_THE_SAME")); //$NON-NLS-1$
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      // Asks the enclosing transaction to roll back instead of committing, which discards every
      // ledger change made above.
      TxUnit.setRollback();

      return false;
    }
  }
}
