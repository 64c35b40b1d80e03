package org.lorlerix.agent.dependency.resolver.haskell.collector.enums;

/**
 * How cabal-install keeps a project's packages: sandboxes (cabal 1.x and 2.x, the "v1" commands)
 * or the nix-style store with its plan.json (cabal 3 onwards).
 */
public enum CabalVersion {
    SANDBOX,
    NIX_STYLE
}
