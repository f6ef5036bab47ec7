package com.raltetec;

public interface RaltetecApplication_GeneratedInjector {
  /**
   * Implemented by SingletonC, which performs this injection of the application instance.
   */
  void injectRaltetecApplication(RaltetecApplication raltetecApplication);
}
