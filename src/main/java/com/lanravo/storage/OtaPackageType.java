/*
 * Kinds of downloadable package that FileUpdate verifies and saves.
 */
package com.lanravo.storage;

public enum OtaPackageType {
  JsBundle, Theme
}
