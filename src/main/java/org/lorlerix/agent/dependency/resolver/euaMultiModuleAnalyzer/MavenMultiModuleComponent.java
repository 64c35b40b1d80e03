/*
 * Works out the archive a Maven module builds by parsing its pom.xml with the JDK's DOM parser and
 * reading only direct children of the project element. getAppPath asks childText for each value,
 * and childText asks child for the element. A missing element, or a missing parent element, falls
 * back to a default at each level instead of failing.
 */
package org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.lorlerix.config.scan.config.ResolverConfiguration;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Maven modules: each pom.xml; the artifact is target/(finalName or artifactId-version).(jar, war
 * or ear), and a parent of packaging "pom" builds none.
 */
public class MavenMultiModuleComponent extends EuaMultiModuleComponent {

    private static final Logger logger = LoggerFactory.getLogger(MavenMultiModuleComponent.class);

    // The resolver settings are not needed to name a module's artifact.
    public MavenMultiModuleComponent(ResolverConfiguration resolverConfiguration) {
    }

    @Override
    public String[] getBomPatterns() {
        return new String[] {"**/pom.xml"};
    }

    @Override
    public String getAppPath(File pom) {
        Element project;
        try {
            // Any parse failure, such as a missing file or malformed XML, is caught below, logged,
            // and gives null.
            project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).getDocumentElement();
        } catch (Exception e) {
            logger.warn("Could not read {}: {}", pom, e.getMessage());
            return null;
        }
        String packaging = childText(project, "packaging", "jar");
        // An aggregating parent builds no archive, so it has no app path.
        if (packaging.equals("pom")) {
            return null;
        }
        // The version can be inherited: when the project has none, the parent element's version is
        // used.
        String version = childText(project, "version", childText(child(project, "parent"), "version", null));
        // Example: artifactId core, version 1.2 and no build/finalName give the name core-1.2.
        String finalName = childText(child(project, "build"), "finalName", childText(project, "artifactId", null) + "-" + version);
        // Only war and ear keep their own extension; any other packaging, such as bundle, is named
        // .jar.
        String extension = packaging.equals("war") || packaging.equals("ear") ? packaging : "jar";
        // For the example above with packaging war, the path is target/core-1.2.war beside the
        // pom.
        return new File(pom.getParentFile(), "target" + File.separator + finalName + "." + extension).getPath();
    }

    // Direct children only: the dependencies and plugins hold elements of the same names.
    private static Element child(Element parent, String name) {
        // A null parent starts the loop at null, so a missing parent or build element gives null
        // instead of throwing.
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name, String defaultValue) {
        Element element = child(parent, name);
        // The text is trimmed, so whitespace around a value in the pom is dropped.
        return element == null ? defaultValue : element.getTextContent().trim();
    }
}
