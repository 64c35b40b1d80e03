// Stand-in for the vendor's agent API library (not available): a project with its dependencies.
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Equality is by coordinates and dependencies; the setup status is left out. */
public class AgentProjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Coordinates coordinates;
    private List<DependencyInfo> dependencies = new ArrayList<>();
    private ProjectSetupStatus projectSetupStatus;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    /** Mutable and never null. */
    public List<DependencyInfo> getDependencies() {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        return dependencies;
    }

    /** Keeps a mutable copy of the given list. */
    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies == null ? new ArrayList<>() : new ArrayList<>(dependencies);
    }

    public void setProjectSetupStatus(ProjectSetupStatus projectSetupStatus) {
        this.projectSetupStatus = projectSetupStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AgentProjectInfo other = (AgentProjectInfo) o;
        return Objects.equals(coordinates, other.coordinates)
                && Objects.equals(getDependencies(), other.getDependencies());
    }

    @Override
    public int hashCode() {
        return Objects.hash(coordinates, getDependencies());
    }
}
