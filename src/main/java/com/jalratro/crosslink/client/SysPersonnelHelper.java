/*
 * When the class loads, registers two more type keys in the inherited personnelTypes map, each
 * paired with a frame class name.
 */
package com.jalratro.crosslink.client;

public class SysPersonnelHelper
    extends com.jalratro.workbench.document.client.SysPersonnelHelper
{
  static
  {
    personnelTypes.put("EM",
                       "com.jalratro.crosslink.humanresource.document" +
                       ".client.EmployeeFrame");
    personnelTypes.put("CU", "com.jalratro.crosslink.customer.document" +
                       ".client.CustomerFrame");
  }

}
