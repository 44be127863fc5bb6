package com.dallator.util;

/**
 * The version of the running build, as the jar manifest of this package states it
 * (Implementation-Version), or "unknown" when the classes do not come from a jar with one.
 */
public class BuildVersion {

  private final String version;

  public BuildVersion() {
    Package pkg = BuildVersion.class.getPackage();
    String value = pkg != null ? pkg.getImplementationVersion() : null;
    version = value != null ? value : "unknown";
  }

  public String toString() {
    return version;
  }
}
