/*
 * Declares the home contract for material give-back notes, joining the note operations with the
 * deliverable-document and to-do contracts and adding five receiving-unit methods marked
 * TxMode.COMMIT. Each returns a boolean and takes a note key and a string holder. Only received
 * and reverse-received also take a unit key; unlike the arrival home, unchecked takes none.
 */
package com.jalratro.crosslink.material.customersupply.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface MaterialGiveBackNoteHome
  extends MaterialGiveBackNote, DocDeliverable, SysTodoHome {

  @TxMode(TxMode.COMMIT)
  boolean receivingUnitChecked(Object key, VariantHolder<String> msg);

  @TxMode(TxMode.COMMIT)
  boolean receivingUnitUnchecked(Object key, VariantHolder<String> msg);

  @TxMode(TxMode.COMMIT)
  boolean receivingUnitReceived(Object key, Object unitKey,
                                VariantHolder<String> msg);

  @TxMode(TxMode.COMMIT)
  boolean receivingUnitReverseReceived(Object key, Object unitKey,
                                       VariantHolder<String> msg);

  @TxMode(TxMode.COMMIT)
  boolean receivingUnitAbolished(Object key, VariantHolder<String> msg);

}
