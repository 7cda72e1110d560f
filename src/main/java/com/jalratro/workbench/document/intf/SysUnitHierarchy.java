/*
 * Defines the reads and changes of unit hierarchies, each a tree of units with a root. Each
 * member's HIERARCHY column holds the path of its ancestors, so subtree reads match a prefix and
 * need no recursive walk. For example, root 10 has HIERARCHY "", child 20 under it has "10|", and
 * grandchild 30 has "10|20|". The descendants of 20 are therefore the rows that start with
 * "10|20|". recruit adds a leaf under a parent, and dismiss takes a member out only when nothing
 * hangs below it, which keeps every stored path valid.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * Unit hierarchies (SYS_UNIT_HIER: UNIT_HIER_ID, UNIT_HIER_NAME, DESCRIPTION, ROOT_UNIT_ID; the kinds of
 * unit they hold in SYS_UNIT_HIER_TYPE). A member (SYS_UNIT_HIER_DTL) has its parent in OWNER_ID and the
 * ids of its ancestors, each followed by '|', in HIERARCHY ("" at the root), so the descendants of P are
 * the rows whose HIERARCHY starts with P.HIERARCHY + P.UNIT_ID + '|'.
 * Node rows: UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY, UNIT_CODE, UNIT_NAME, UNIT_NUM (under the owner asked).
 */
public interface SysUnitHierarchy {
    /** sets.value RecordSet[2]: [0] the hierarchy row (with ROOT_UNIT_ID), [1] (when not null) its members. */
    @TxMode(TxMode.READ)
    boolean get(String unitHierId, VariantHolder<Object> sets, VariantHolder<String> message);

    /**
     * Returns the node row of the hierarchy's root unit in records.
     */
    @TxMode(TxMode.READ)
    boolean getRoot(String unitHierId, VariantHolder<Object> records, VariantHolder<String> message);

    /** The descendant of ownerId that unit (UNIT_ID, or as a String UNIT_NUM/UNIT_CODE) names, of the kinds (null: any). */
    @TxMode(TxMode.READ)
    boolean getNode(String unitHierId, BigDecimal ownerId, Object unit, String[] unitTypes,
            VariantHolder<Object> records, VariantHolder<String> message);

    /** The direct members under unitId of the kinds (null: any). */
    @TxMode(TxMode.READ)
    boolean getBranch(String unitHierId, BigDecimal unitId, String[] unitTypes, VariantHolder<Object> records,
            VariantHolder<String> message);

    /** Whether unitId is a descendant of ownerId in the hierarchy. */
    @TxMode(TxMode.READ)
    boolean isSubordinate(String unitHierId, BigDecimal ownerId, BigDecimal unitId);

    /** The hierarchies unitId belongs to (UNIT_HIER_ID, UNIT_HIER_NAME, ...). */
    @TxMode(TxMode.READ)
    boolean listJoined(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message);

    /** As listJoined, with the unit's place in each (OWNER_ID, HIERARCHY) and the root. */
    @TxMode(TxMode.READ)
    boolean listJoinedEx(BigDecimal unitId, VariantHolder<Object> records, VariantHolder<String> message);

    /** All descendants of ownerId in the hierarchy. */
    @TxMode(TxMode.READ)
    boolean listRecruited(String unitHierId, BigDecimal ownerId, VariantHolder<Object> records,
            VariantHolder<String> message);

    /** The descendants of ownerId of the kinds (null: any). */
    @TxMode(TxMode.READ)
    boolean listRecruited(String unitHierId, BigDecimal ownerId, String[] unitTypes, VariantHolder<Object> records,
            VariantHolder<String> message);

    /** The hierarchies in which unitId sits directly under ownerId, or null. */
    @TxMode(TxMode.READ)
    String[] getRelations(BigDecimal ownerId, BigDecimal unitId);

    /** Puts unitId into the hierarchy directly under parentId. */
    @TxMode(TxMode.COMMIT)
    boolean recruit(String unitHierId, BigDecimal unitId, BigDecimal parentId, VariantHolder<String> message);

    /** Takes unitId (which must have no members under it) out of the hierarchy. */
    @TxMode(TxMode.COMMIT)
    boolean dismiss(String unitHierId, BigDecimal unitId, VariantHolder<String> message);
}
