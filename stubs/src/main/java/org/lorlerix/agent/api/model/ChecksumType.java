// Stand-in for the vendor's agent API library (not available): kinds of checksum a dependency carries.
package org.lorlerix.agent.api.model;

public enum ChecksumType {
    SHA1,
    ADDITIONAL_SHA1
}
