// Stand-in for the vendor's agent API library (not available): outcome of setting up a project.
package org.lorlerix.agent.api.model;

public enum ProjectSetupStatus {
    SUCCESS
}
