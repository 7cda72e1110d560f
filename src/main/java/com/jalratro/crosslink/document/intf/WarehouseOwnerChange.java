package com.jalratro.crosslink.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 调整仓库所属组织机构
 */
public interface WarehouseOwnerChange {

  /**
   * 调整仓库所属组织机构
   */
   @TxMode(TxMode.COMMIT)
   public boolean change(
           VariantHolder<HashMap<String, Object>> options,
           Object newWarehouse,
           VariantHolder<String> result
           )
           throws RemoteException;

}
