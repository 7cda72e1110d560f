/*
 * Single-call contract: uploadFile gives the local file, and any failed transfer surfaces as the
 * thrown Exception.
 */
package com.jalratro.workbench.device;

/**
 * A hand-held data collector: uploadFile fetches the collected records to this machine and gives
 * the local file, which the frames read with the format named by DATA_COLLECTOR_FORMAT_FILE.
 */
public interface DataCollector extends Device {

  String uploadFile() throws Exception;
}
