package org.lorlerix.agent.dependency.resolver.haskell.collector;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.cli.Cli;

/**
 * What the sandbox and nix-style collectors share: the pre-step, run with cabal in the folder of
 * the .cabal file, and the dependency record of a package.
 */
public abstract class AbstractCabalDependencyCollector {

    protected final Cli cli = new Cli();
    protected final boolean followSymlinks;
    private final HashCalculator hashCalculator = new HashCalculator();

    protected AbstractCabalDependencyCollector(boolean followSymlinks) {
        this.followSymlinks = followSymlinks;
    }

    /**
     * The commands that prepare the project's packages, run in order.
     */
    protected abstract String[][] getPreStepCommands();

    /**
     * Runs the pre-step commands in the folder of the .cabal file, stopping at the first that
     * fails. Returns the failure's message and error output; empty when all succeeded.
     */
    public List<String> runPreStep(String bomFile) {
        String directory = Paths.get(bomFile).toAbsolutePath().getParent().toString();
        List<String> errors = new ArrayList<>();
        for (String[] command : getPreStepCommands()) {
            String[] params = cli.getCommandParams(command);
            cli.runCmd(directory, params);
            if (cli.isErrorInProcess()) {
                errors.add("'" + String.join(" ", params) + "' failed in " + directory);
                errors.addAll(cli.getErrorLines());
                break;
            }
        }
        return errors;
    }

    /**
     * A package's record; packages have no file of their own, so the sha1 is the one of the
     * name and version.
     */
    protected DependencyInfo createDependencyInfo(String name, String version, String bomFile) {
        DependencyInfo dependency = new DependencyInfo(null, name, version);
        dependency.setDependencyType(DependencyType.CABAL);
        dependency.setDependencyFile(bomFile);
        String sha1 = hashCalculator.calculateSha1ByNameVersionAndType(name, version, DependencyType.CABAL);
        dependency.setSha1(sha1);
        dependency.addChecksum(ChecksumType.SHA1, sha1);
        return dependency;
    }
}
