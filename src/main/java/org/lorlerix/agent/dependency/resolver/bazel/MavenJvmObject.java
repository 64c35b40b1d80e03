package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.LinkedList;
import java.util.List;

/**
 * A Maven artifact of a pinned coursier workspace: its coordinates, and for a jvm_import target of
 * the query its target name, jar file name and the names of the targets it depends on.
 */
public class MavenJvmObject {

    private String group;
    private String artifact;
    private String version;
    private String name;
    private String jar;
    private boolean direct;
    private List<String> children = new LinkedList<>();

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getArtifact() {
        return artifact;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJar() {
        return jar;
    }

    public void setJar(String jar) {
        this.jar = jar;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }
}
