package com.jalratro.econnect.plant;

/**
 * The full entity contract the entity frames work through: structure, get and list, and add,
 * modify and remove.
 */
public interface EntityWaiter extends EntityReadable, EntityMonoEditable {
}
