package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * Menus (SYS_MENU: MENU_ID, MENU_NAME) and their nodes (SYS_MENU_DTL: MENU_ID, NODE_ID, PARN_NODE_ID null at
 * the top, SEQ_NUM, NODE_NAME, IS_PATH 'T' for a submenu, FUNC_ID). get(menuId, sets) with sets.value
 * RecordSet[2]: [0] (when not null) the menu row, [1] its nodes in tree order (a node before its
 * children, siblings by SEQ_NUM) with the function's MODULE, METHOD, PARM_STR, PRIV_ID, PRIV_SELF_CHK.
 */
public interface SysMenu extends EntityMonoReadable {
}
