package org.lorlerix.agent.utils;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.SerializationUtils;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

/**
 * Helpers over dependency records and their trees.
 */
public final class DependencyInfoUtils {

    private DependencyInfoUtils() {
    }

    /**
     * The number of records in the trees, children included.
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencies) {
        int size = 0;
        for (DependencyInfo dependency : dependencies) {
            size += 1 + countTreeSize(dependency.getChildren());
        }
        return size;
    }

    /**
     * A copy of the record without its children, with an empty children collection of its own.
     */
    public static DependencyInfo shallowPartialClone(DependencyInfo dependency) {
        Collection<DependencyInfo> children = dependency.getChildren();
        dependency.setChildren(new ArrayList<>());
        try {
            return (DependencyInfo) SerializationUtils.clone(dependency);
        } finally {
            dependency.setChildren(children);
        }
    }

    /**
     * The checksum of a dependency's name, version and type, for dependencies known without a file.
     */
    public static String calculateAdditionalSha1(String name, String version, DependencyType dependencyType) {
        return new HashCalculator().calculateSha1ByNameVersionAndType(name, version, dependencyType);
    }
}
