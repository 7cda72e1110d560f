/*
 * Declares remote operations that act on sync tasks and register sync logs for three kinds of
 * subject: items, documents and document adjustments. Each kind has lock, delete and suspend calls
 * for a task, plus a reg…Log call that also takes a log key and remarks. Every call is marked
 * TxMode COMMIT, returns a success flag and reports failure text through errMsg.
 */
package com.jalratro.crosslink.threecolor.ci.common.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public abstract interface SyncLog
{
  /**
   * Items are addressed by itemType, unitId and itemCode together with the action, not by one key
   * object.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean lockItemTask(String itemType, BigDecimal unitId, String itemCode, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean deleteItemTask(String itemType, BigDecimal unitId, String itemCode, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean suspendItemTask(String itemType, BigDecimal unitId, String itemCode, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  /**
   * The log number is a BigDecimal here, while the document log calls take an untyped logKey.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean regItemLog(String itemType, BigDecimal unitId, String itemCode, BigDecimal logNum, String action, String remarks, VariantHolder<String> errMsg)
    throws RemoteException;

  /**
   * Documents take one untyped docKey whose layout this interface leaves open.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean lockDocTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean deleteDocTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean suspendDocTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean regDocLog(String docType, Object docKey, String action, Object logKey, String remarks, VariantHolder<String> errMsg)
    throws RemoteException;

  /**
   * The adjustment calls repeat the document signatures one for one under DocAdj names.
   */
  @TxMode(TxMode.COMMIT)
  public abstract boolean lockDocAdjTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean deleteDocAdjTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean suspendDocAdjTask(String docType, Object docKey, String action, VariantHolder<String> errMsg)
    throws RemoteException;

  @TxMode(TxMode.COMMIT)
  public abstract boolean regDocAdjLog(String docType, Object docKey, String action, Object logKey, String remarks, VariantHolder<String> errMsg)
    throws RemoteException;
}
