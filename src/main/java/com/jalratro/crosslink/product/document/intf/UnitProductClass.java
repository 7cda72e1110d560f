/*
 * Brings EntityMonoReadable, EntityListable and EntityFlushable together in one type that declares
 * no methods of its own.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface UnitProductClass extends EntityMonoReadable, EntityListable,
        EntityFlushable {
}
