/*
 * Remote contract for reading all document attribute definitions: list fills records and returns
 * true, or returns false with message describing the failure, as the waiter does.
 */
package com.jalratro.crosslink.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * The attribute definitions of the documents (DOC_ATTR_DEF): per document type, the free
 * attributes whose values the documents keep in DOC_ATTR.
 */
public interface DocAttributeDefinition {
  @TxMode(TxMode.READ)
  boolean list(VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException;
}
