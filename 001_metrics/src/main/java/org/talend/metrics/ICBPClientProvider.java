/*
 * Builds an ICBPClient from stream mode, TLS, host, port and forced-authorization settings.
 */
package org.talend.metrics;

public interface ICBPClientProvider {

    ICBPClient getCBPClient(final boolean useLegacyStream, final boolean useTLS, final String host, final String port,
            final boolean forceAuthorized);

}
