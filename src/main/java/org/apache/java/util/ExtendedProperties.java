/*
 * A properties file read into memory when it is constructed.
 */
package org.apache.java.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ExtendedProperties extends Properties {

    /**
     * Loads the file; throws IOException when it can't be opened or read.
     */
    public ExtendedProperties(String file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }
}
