/*
 * Declares no members of its own and inherits every ProductSubWorkProcedure operation.
 */
package com.jalratro.crosslink.manufacture.document.homeintf;

import com.jalratro.crosslink.manufacture.document.intf.ProductSubWorkProcedure;

public interface ProductSubWorkProcedureHome extends ProductSubWorkProcedure {

}
