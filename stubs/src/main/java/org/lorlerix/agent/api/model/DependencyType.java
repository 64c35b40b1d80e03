// Stand-in for the vendor's agent API library (not available): package ecosystem of a dependency.
package org.lorlerix.agent.api.model;

public enum DependencyType {
    MAVEN,
    GO,
    NUGET,
    CABAL,
    DEBIAN,
    ALPINE
}
