/*
 * Department store contract made only of the inherited single-read, list and flush operations.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

public interface DepartmentStore extends EntityMonoReadable, EntityListable, EntityFlushable {
}
