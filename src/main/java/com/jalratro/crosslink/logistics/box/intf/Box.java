/*
 * Extends EntityWaiter with box lifecycle and document-link operations, all annotated
 * TxMode.COMMIT and all declaring RemoteException. confirm and redo act on a businessId. attach,
 * detach, reattach and unattach link a document item to a box number or unlink it, where the item
 * is identified by document type and id plus item type and id. listByDoc and sumUpByDoc filter by
 * those same keys plus a status, and results return through VariantHolder arguments beside the
 * boolean.
 */
package com.jalratro.crosslink.logistics.box.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface Box extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object businessId, VariantHolder<Object> bootParam,
                          VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean redo(Object businessId, VariantHolder<Object> dataVer,
                   VariantHolder<String> message)
            throws RemoteException;

    /**
     * Only attach carries a pack flag; detach takes the same keys without it.
     */
    @TxMode(TxMode.COMMIT)
    boolean attach(Object businessId, String docType, BigDecimal docId,
                   String docItemType, BigDecimal docItemId,
                   String boxNo, boolean pack, VariantHolder<String> docDataVer)
                throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean detach(Object businessId, String docType, BigDecimal docId,
                   String docItemType, BigDecimal docItemId,
                   String boxNo, VariantHolder<String> docDataVer)
            throws RemoteException;

    /**
     * reattach and unattach return a box number through unattachedBoxNo, while attach and detach
     * return a document data version.
     */
    @TxMode(TxMode.COMMIT)
    boolean reattach(Object businessId, String docType, BigDecimal docId,
                 String docItemType, BigDecimal docItemId,
                 String boxNo, VariantHolder<String> unattachedBoxNo)
                     throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean unattach(Object businessId, String docType, BigDecimal docId,
                   String docItemType, BigDecimal docItemId,
                   String boxNo, VariantHolder<String> unattachedBoxNo)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    boolean listByDoc(String docType, BigDecimal docId,
                      String docItemType, BigDecimal docItemId,
                      String boxNo, String status,
                      VariantHolder<Object> dataSet, VariantHolder<String> message)
            throws RemoteException;

    /**
     * Takes the same filter parameters as listByDoc but yields a single result object instead of a
     * data set.
     */
    @TxMode(TxMode.COMMIT)
    boolean sumUpByDoc(String docType, BigDecimal docId,
                       String docItemType, BigDecimal docItemId,
                       String boxNo, String status,
                       VariantHolder<Object> result,
                       VariantHolder<String> message)
            throws RemoteException;
}
