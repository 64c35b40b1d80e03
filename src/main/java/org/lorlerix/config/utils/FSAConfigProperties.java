package org.lorlerix.config.utils;

import java.util.Properties;

/**
 * Settings handed to the configuration manager by a caller.
 */
public class FSAConfigProperties extends Properties {
}
