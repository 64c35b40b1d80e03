package org.lorlerix.agent.dependency.resolver.nuget.model.assets;

/**
 * The project.assets.json file that a NuGet restore writes; none of its content is read yet.
 */
public class ProjectAssets {
}
