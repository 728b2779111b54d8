/*
 * Creates a new CBPClient on each call, passing all five arguments through unchanged.
 */
package org.talend.metrics;

/**
 * Provider for CBP clients.
 */
public class CBPClientProvider implements ICBPClientProvider {

  @Override
  public ICBPClient getCBPClient(boolean enableCBP, boolean isRootJob, String jobType,
      String artifactId, boolean allowFallbackToHttp) {
    return new CBPClient(enableCBP, isRootJob, jobType, artifactId, allowFallbackToHttp);
  }

}
