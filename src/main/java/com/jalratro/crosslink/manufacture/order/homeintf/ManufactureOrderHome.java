package com.jalratro.crosslink.manufacture.order.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Business interface for ManufactureOrder component business interface
 *
 */
public interface ManufactureOrderHome
    extends ManufactureOrder, DocReceivable, SysTodoHome {
	//执行生产
  @TxMode(TxMode.COMMIT)
  boolean produce(Object criteria, Object condition,
      VariantHolder<String> errorMessage);
//执行生产冲销
  @TxMode(TxMode.COMMIT)
  boolean reverseProduce(Object criteria, Object condition,
      VariantHolder<String> errorMessage);
//执行返工
  @TxMode(TxMode.COMMIT)
  boolean rework(Object criteria, Object condition,
      VariantHolder<String> errorMessage);
//执行返工冲销
  @TxMode(TxMode.COMMIT)
  boolean reverseRework(Object criteria, Object condition,
      VariantHolder<String> errorMessage);
}
