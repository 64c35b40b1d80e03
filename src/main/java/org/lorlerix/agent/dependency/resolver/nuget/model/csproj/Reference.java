package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A Reference item of an old-style .csproj: an assembly name, optionally with its version and
 * other properties in the Include attribute, and the path of the assembly file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Reference {

    private static final String VERSION = "Version=";

    @XmlAttribute(name = "Include")
    private String include;

    @XmlElement(name = "HintPath")
    private String hintPath;

    @XmlTransient
    private String version;

    /**
     * Splits an Include such as "Newtonsoft.Json, Version=12.0.0.0, Culture=neutral" into the
     * name and the version; the other properties are dropped.
     */
    public void parseComplexIncludeValues() {
        if (include == null || !include.contains(",")) {
            return;
        }
        String[] parts = include.split(",");
        include = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith(VERSION)) {
                version = part.substring(VERSION.length()).trim();
            }
        }
    }

    public String getInclude() {
        return include;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The path with the separators of this system; project files write it with backslashes.
     */
    public String getHintPath() {
        return hintPath == null ? null : hintPath.replace('\\', File.separatorChar);
    }
}
