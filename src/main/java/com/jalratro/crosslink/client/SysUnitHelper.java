/*
 * Extends the workbench unit helper by registering, when the class is first loaded, which frame
 * class name handles each two-letter unit-type code in the inherited unitTypes table; names are
 * stored as strings rather than class references.
 */
package com.jalratro.crosslink.client;

public class SysUnitHelper extends com.jalratro.workbench.document.client.SysUnitHelper {
  static {
    unitTypes.put("PT", "com.jalratro.crosslink.partner.document.client.PartnerFrame");
    unitTypes.put("VD", "com.jalratro.crosslink.purchase.document.client.VenderFrame");
    unitTypes.put("VE", "com.jalratro.crosslink.sales.document.client.VendeeFrame");
    unitTypes.put("FW", "com.jalratro.crosslink.logistics.document.client.ForwarderFrame");
    unitTypes.put("WH", "com.jalratro.crosslink.logistics.document.client.WarehouseFrame");
    // Four codes, SH, SS, SM and ST, all share the one shop frame class.
    unitTypes.put("SH", "com.jalratro.crosslink.retail.document.client.ShopFrame");
    unitTypes.put("SS", "com.jalratro.crosslink.retail.document.client.ShopFrame");
    unitTypes.put("SM", "com.jalratro.crosslink.retail.document.client.ShopFrame");
    unitTypes.put("ST", "com.jalratro.crosslink.retail.document.client.ShopFrame");
    unitTypes.put("DP", "com.jalratro.crosslink.humanresource.document.client.DepartmentFrame");
  }
}
