/*
 * Declares a lookup from an object type to its report list file.
 */
package com.jalratro.workbench.clientutil;

/**
 * Names the report list file (a resource base name; see {@link Report}) of an object type.
 */
public interface ReportListFileGettable {
  String getListFile(String objectType) throws Exception;
}
