/*
 * Binds a .nuspec's package root and reads the id and version from its metadata child.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.nuspec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A package's .nuspec manifest: the package element with its id and version.
 */
@XmlRootElement(name = "package")
@XmlAccessorType(XmlAccessType.FIELD)
public class NuspecFile {

    @XmlElement(name = "metadata")
    private Metadata metadata;

    public String getId() {
        // Null when the file has no metadata element, as for the version below.
        return metadata == null ? null : metadata.id;
    }

    public String getVersion() {
        return metadata == null ? null : metadata.version;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Metadata {
        /**
         * Bound by field name to the id and version children of metadata.
         */
        private String id;
        private String version;
    }
}
