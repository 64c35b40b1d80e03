/*
 * Binds a .csproj's root Project element, collecting every ItemGroup and PropertyGroup child into
 * lists in document order.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A .csproj file: its Project element with the item and property groups.
 */
@XmlRootElement(name = "Project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Csproj {

    /**
     * Both lists start empty, so a Csproj made without parsing gives empty lists, not null; the
     * setters replace a list whole.
     */
    @XmlElement(name = "ItemGroup")
    private List<ItemGroup> itemGroups = new ArrayList<>();

    @XmlElement(name = "PropertyGroup")
    private List<PropertyGroup> propertyGroups = new ArrayList<>();

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public void setItemGroups(List<ItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
    }

    public List<PropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    public void setPropertyGroups(List<PropertyGroup> propertyGroups) {
        this.propertyGroups = propertyGroups;
    }
}
