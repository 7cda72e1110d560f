package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface InternalContractHome
    extends InternalContract, DocDeliverable, DocReceivable, SysTodoHome {

  /**
   * startAdmeasure and stopAdmeasure take a tdWriteOff flag but no result data. postAdmeasure
   * takes the same flag.
   */
  @TxMode(TxMode.COMMIT)
  public boolean startAdmeasure(Object param, boolean tdWriteOff,
                                VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean stopAdmeasure(Object param, boolean tdWriteOff,
                               VariantHolder<String> resultMessage);

  /**
   * admeasure and reverseAdmeasure share one signature, as do renew and reverseRenew and each
   * return and reverse pair below. Each reverse call therefore takes the same arguments as its
   * forward call.
   */
  @TxMode(TxMode.COMMIT)
  public boolean admeasure(Object param, Object resultData,
                           VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean reverseAdmeasure(Object param, Object resultData,
                                  VariantHolder<String> resultMessage);

  /**
   * postAdmeasure alone takes the two load flags, loadGoodsIfNecessary and loadConsumeIfNecessary,
   * alongside tdWriteOff.
   */
  @TxMode(TxMode.COMMIT)
  public boolean postAdmeasure(Object param, Object resultData,
                               boolean tdWriteOff, boolean loadGoodsIfNecessary,
                               boolean loadConsumeIfNecessary,
                               VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean renew(Object param, Object resultData,
                       VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean reverseRenew(Object param, Object resultData,
                              VariantHolder<String> resultMessage);

  /**
   * returnDeliver and returnReceive sit beside the DocDeliverable and DocReceivable contracts that
   * this type also extends.
   */
  @TxMode(TxMode.COMMIT)
  public boolean returnDeliver(Object param, Object resultData,
                               VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean reverseReturnDeliver(Object param, Object resultData,
                                      VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean returnReceive(Object param, Object resultData,
                               VariantHolder<String> resultMessage);

  @TxMode(TxMode.COMMIT)
  public boolean reverseReturnReceive(Object param, Object resultData,
                                      VariantHolder<String> resultMessage);
}
