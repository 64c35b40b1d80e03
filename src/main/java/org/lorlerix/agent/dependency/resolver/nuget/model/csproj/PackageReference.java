/*
 * Binds one reference item, exposing its Include value and a version taken from either the Version
 * attribute or a Version child element.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A PackageReference (or ProjectReference) item; its version is an attribute or a child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageReference {

    @XmlAttribute(name = "Include")
    private String include;

    @XmlAttribute(name = "Version")
    private String version;

    @XmlElement(name = "Version")
    private String versionElement;

    public String getInclude() {
        return include;
    }

    /**
     * The attribute wins: Version="2.0" with a child <Version>1.0</Version> gives "2.0"; null when
     * neither is present.
     */
    public String getVersion() {
        return version != null ? version : versionElement;
    }
}
