/*
 * Non-instantiable class through which the inherited path-filtered static add methods are called.
 */
package org.talend.metrics;

public final class FileReadIOCount extends AbstractFileIOCount {

    private FileReadIOCount() { }

}
