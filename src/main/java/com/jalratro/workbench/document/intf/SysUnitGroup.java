package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * Unit groups of an owner (SYS_UG: UG_ID, OWNER_ID, UG_NUM, UG_NAME, UG_TYPE, UNIT_TYPE) and their member
 * units (SYS_UG_DTL: UG_ID, MBR_ID). Keys are Object[]{OWNER_ID, UG_NUM}; get/add/modify carry
 * RecordSet[2] / DeltaRecordSet[2] {group, members}.
 */
public interface SysUnitGroup extends EntityWaiter {
}
