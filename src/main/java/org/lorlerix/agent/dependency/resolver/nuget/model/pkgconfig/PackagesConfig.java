package org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A packages.config file: the packages element with one package element per dependency.
 */
@XmlRootElement(name = "packages")
@XmlAccessorType(XmlAccessType.FIELD)
public class PackagesConfig {

    @XmlElement(name = "package")
    private List<PackageData> packageList;

    public List<PackageData> getPackageList() {
        return packageList;
    }
}
