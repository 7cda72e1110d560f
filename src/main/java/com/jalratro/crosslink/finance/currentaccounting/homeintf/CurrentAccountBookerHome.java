/*
 * Declares operations on a current account identified by unit and owner, with most of them also
 * keyed by document type, id and number, account type and currency. Every method except
 * checkBalance, bindDoc and the two unbindDoc overloads is marked TxMode COMMIT; the bind and
 * unbind methods are marked READ, and checkBalance has no TxMode. Eleven of the fourteen methods
 * return a boolean and take a VariantHolder<String> errorMessage, while the bind and unbind
 * methods return void and take neither. Both accredit and freeze have an overload that adds a
 * related document id, type and number.
 */
package com.jalratro.crosslink.finance.currentaccounting.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

public abstract interface CurrentAccountBookerHome
{
  /**
   * This is the only method with no TxMode annotation, and the only one that takes a limit and an
   * includePending flag.
   */
  public abstract boolean checkBalance(BigDecimal unitId, BigDecimal ownerId, String currencyId, BigDecimal amount, BigDecimal limit, boolean includePending, VariantHolder<String> errorMessage);
  
  /**
   * This overload inserts relatedDocId, relatedDocType and relatedDocNum after remarks and
   * otherwise matches the shorter accredit.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean accredit(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, BigDecimal relatedDocId, String relatedDocType, String relatedDocNum, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean accredit(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  /**
   * Unlike accredit, it takes no amount or memoAmount, so the call names the entry only by owner,
   * document, account type and currency.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean revoke(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, String remarks, VariantHolder<String> errorMessage);
  
  /**
   * The parameter lists of freeze match those of accredit exactly, including the overload with
   * related-document fields.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean freeze(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, BigDecimal relatedDocId, String relatedDocType, String relatedDocNum, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean freeze(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  /**
   * Like revoke, defreeze carries no amount or memoAmount.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean defreeze(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, String remarks, VariantHolder<String> errorMessage);
  
  /**
   * register, updatePending, updateBalance and updateMemoBalance all share the parameter list of
   * the shorter accredit overload.
   */
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean register(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean updatePending(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean updateBalance(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  @TxMode(value=TxMode.COMMIT)
  public abstract boolean updateMemoBalance(BigDecimal unitId, BigDecimal ownerId, Date date, String docType, BigDecimal docId, String docNum, String accountType, String currencyId, BigDecimal amount, BigDecimal memoAmount, String remarks, VariantHolder<String> errorMessage);
  
  /**
   * It returns void and takes no errorMessage holder, so no boolean outcome comes back from
   * binding.
   */
  @TxMode(value=TxMode.READ)
  public abstract void bindDoc(BigDecimal unitId, BigDecimal ownerId, String docType, BigDecimal docId, String docNum);
  
  @TxMode(value=TxMode.READ)
  public abstract void unbindDoc(BigDecimal unitId, BigDecimal ownerId, String docType, BigDecimal docId, String docNum);
  
  /**
   * This overload takes only unitId and ownerId, with no document identifiers.
   */
  @TxMode(value=TxMode.READ)
  public abstract void unbindDoc(BigDecimal unitId, BigDecimal ownerId);
}
