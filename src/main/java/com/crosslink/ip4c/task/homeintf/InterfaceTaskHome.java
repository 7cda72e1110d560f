/*
 * Adds register to the runner's queue operations, so one waiter serves both registering and
 * running tasks.
 */
package com.crosslink.ip4c.task.homeintf;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.intf.InterfaceTask;

/**
 * Server-side view of the task queue; register queues a task in the caller's transaction (so a
 * task of a document that is rolled back goes with it) and sets its task id.
 */
public interface InterfaceTaskHome extends InterfaceTask {

  void register(TaskEntity taskEntity) throws Exception;
}
