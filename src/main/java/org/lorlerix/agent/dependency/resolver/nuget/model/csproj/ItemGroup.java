/*
 * Binds one ItemGroup element, collecting its PackageReference, ProjectReference and Reference
 * children into three lists.
 */
package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An ItemGroup of a .csproj: package references, project references and assembly references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemGroup {

    /**
     * These lists are not initialised, so each stays null when the group has no such child, and
     * callers must allow for null.
     */
    @XmlElement(name = "PackageReference")
    private List<PackageReference> packagesReference;

    /**
     * Project references share the PackageReference type, so each gives its Include path and any
     * Version.
     */
    @XmlElement(name = "ProjectReference")
    private List<PackageReference> projectReference;

    @XmlElement(name = "Reference")
    private List<Reference> references;

    public List<PackageReference> getPackagesReference() {
        return packagesReference;
    }

    public List<PackageReference> getProjectReference() {
        return projectReference;
    }

    public List<Reference> getReferences() {
        return references;
    }
}
