package org.lorlerix.modules;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.utils.StatusCode;

/**
 * The projects a scan origin found, with the status of its scan and a message.
 */
public class ProjectsDetails {
    private final Collection<AgentProjectInfo> projects;
    private final StatusCode statusCode;
    private final String details;

    public ProjectsDetails(Collection<AgentProjectInfo> projects, StatusCode statusCode, String details) {
        this.projects = projects;
        this.statusCode = statusCode;
        this.details = details;
    }

    public Collection<AgentProjectInfo> getProjects() {
        return projects;
    }
}
