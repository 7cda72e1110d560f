/*
 * Declares product UID file operations on top of EntityReadable and EntityFlushable. Four validate
 * variants report through result, valid and error holders, and a generate call returns UIDs as a
 * two-dimensional array. The Er variants also take warehouse info and a transaction type and are
 * marked TxMode.READ, while validate and validateExt are marked TxMode.THROW.
 */
package com.jalratro.crosslink.product.uid.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface ProductUIDFile extends EntityReadable,
    EntityFlushable {

  @TxMode(TxMode.READ)
  public boolean validateEr(String aProdUID, Object aWarehInfo, String aTxnType,
                            VariantHolder<Object> aResultHolder, VariantHolder<Boolean> aValidHolder,
                            VariantHolder<String> aErrorHolder);

  /**
   * Each validate variant returns a boolean and also fills a separate Boolean valid holder, so the
   * call's outcome and the validity verdict are two distinct values.
   */
  @TxMode(TxMode.THROW)
  public boolean validate(String aProdUID, VariantHolder<Object> aResultHolder, VariantHolder<Boolean> aValidHolder,
                          VariantHolder<String> aErrorHolder);

  @TxMode(TxMode.THROW)
  public boolean validateExt(String aProdUID, String aExtData, VariantHolder<Object> aResultHolder,
                             VariantHolder<Boolean> aValidHolder, VariantHolder<String> aErrorHolder);

  @TxMode(TxMode.READ)
  public boolean validateExtEr(String aProdUID, String aExtData, Object aWarehInfo,
                               String aTxnType, VariantHolder<Object> aResultHolder,
                               VariantHolder<Boolean> aValidHolder, VariantHolder<String> aErrorHolder);

  @TxMode(TxMode.COMMIT)
  public boolean generate(BigDecimal[] aProdQtys, int[] aProdQtyCounts, boolean aChkDupl,
                          VariantHolder<String[][]> aResultHolder, VariantHolder<String> aErrorHolder);
}
