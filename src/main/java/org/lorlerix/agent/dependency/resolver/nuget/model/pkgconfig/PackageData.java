/*
 * Binds one package element of packages.config; each field takes the attribute of the same name.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One package entry of packages.config.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageData {

    /**
     * An attribute left out of the element leaves its field null.
     */
    @XmlAttribute
    private String id;

    @XmlAttribute
    private String version;

    @XmlAttribute
    private String targetFramework;

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTargetFramework() {
        return targetFramework;
    }
}
