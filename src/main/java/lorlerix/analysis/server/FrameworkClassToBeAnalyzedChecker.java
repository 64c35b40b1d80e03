/*
 * Abstract base for servers that report through an ArchiveCallback which dependencies belong to
 * frameworks to be analyzed. getServer supplies the local implementation for TESTING and throws
 * NotImplementedException for PROD.
 */
package lorlerix.analysis.server;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import unnamed.ArchiveCallback;

public abstract class FrameworkClassToBeAnalyzedChecker extends ServerSender<ArchiveCallback> {
	
	ArchiveCallback vulnerableClassesCallers;
	
	protected FrameworkClassToBeAnalyzedChecker() {
	}

	public ArchiveCallback getVulnerableClassesCallers(){
		return vulnerableClassesCallers;
	}
	
	public static FrameworkClassToBeAnalyzedChecker getServer(Type type) {
		if (type.equals(Type.PROD)){
			throw new NotImplementedException();
		}
		else {
			assert type.equals(Type.TESTING) ;
			return new LocalFrameworkClassToBeAnalyzedChecker();
		}
	}

}
