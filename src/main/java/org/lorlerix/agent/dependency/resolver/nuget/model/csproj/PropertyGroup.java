/*
 * Binds one PropertyGroup, keeping its children as DOM elements until parseElementsToProperties
 * turns them into a tag-to-text map.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;

import org.w3c.dom.Element;

/**
 * A PropertyGroup of a .csproj; its child elements become name-value properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyGroup {

    /**
     * XmlAnyElement takes every child, whatever its tag.
     */
    @XmlAnyElement
    private List<Element> elements = new ArrayList<>();

    /**
     * Empty until parseElementsToProperties runs; insertion order is kept.
     */
    @XmlTransient
    private Map<String, String> properties = new LinkedHashMap<>();

    public void parseElementsToProperties() {
        for (Element element : elements) {
            // Text is trimmed, and a tag repeated in the group keeps its last value.
            properties.put(element.getTagName(), element.getTextContent().trim());
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
