package unnamed;

import java.io.File;

/**
 * If building from src throws, retries once with the entry point's own folder as the source root.
 */
public final class SafeCallGraphLoader implements ModuleFactory {
	
	@Override
	public CallGraph createModule(File src, File entryPoint) {
		try {
		return CallGraphLoader.createCallGraph(src, entryPoint);
		}
		catch (Exception e) {
			return CallGraphLoader.createCallGraph(entryPoint.getParentFile(), entryPoint);
		}
	}

}
