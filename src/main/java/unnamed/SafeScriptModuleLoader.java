/*
 * Builds a script module from a source folder and entry point, retrying from the entry point's own
 * folder on any exception.
 */
package unnamed;

import java.io.File;

public final class SafeScriptModuleLoader implements ModuleFactory {
	
	@Override
	public ScriptModule createModule(File src, File entryPoint) {
		try {
		return ScriptModuleLoader.createModule(src, entryPoint);
		}
		catch (Exception e) {
			// An exception thrown by this second attempt reaches the caller.
			return ScriptModuleLoader.createModule(entryPoint.getParentFile(), entryPoint);
		}
	}

}
