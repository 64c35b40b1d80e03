/*
 * Checks dependencies against framework lists loaded from text. addFrameworkFile reads
 * group:artifact lines into a map from group to artifact names. send collects the sha1 of every
 * dependency whose group and artifact appear in that map. Files must be loaded before send,
 * because matching uses the map as it is at the time of the call.
 */
package lorlerix.analysis.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.ArchiveCallback;

public class LocalFrameworkClassToBeAnalyzedChecker extends FrameworkClassToBeAnalyzedChecker {

	
	private Map<String,Set<String>> frameworkMap = new HashMap<>();
	
	protected LocalFrameworkClassToBeAnalyzedChecker() {
		super();
	}

	public void addFrameworkFile(BufferedReader br) throws IOException {
		load(br);
	}
	
	private void load(BufferedReader br) throws IOException {
		boolean end = false;
		String line = null;
		while(!end){
			if (StringUtils.isNotBlank(line = br.readLine())){
				// Blank lines are skipped. For "org.x:core:1.2", only "core" is stored under
				// "org.x". A line without a colon has no parts[1] and throws
				// ArrayIndexOutOfBoundsException.
				String[] parts = line.split(":");
				if (!frameworkMap.containsKey(parts[0])){
					frameworkMap.put(parts[0], new HashSet<>());
				}
				frameworkMap.get(parts[0]).add(parts[1]);
			}
			
			// readLine returns null at the end of the stream, which ends the loop.
			if (line == null){
				end = true;;
			}
		}
	}
	
	
	
	/**
	 * Collects sha1s of listed dependencies; the callback is also kept for
	 * getVulnerableClassesCallers.
	 */
	@Override
	public ArchiveCallback send(Collection<DependencyInfo> dependencies,boolean fromNative) {
		final ArchiveCallback ac = new ArchiveCallback();
		for (final DependencyInfo dep : dependencies){
			if (frameworkMap.containsKey( dep.getGroupId()) && frameworkMap.get( dep.getGroupId()).contains(dep.getArtifactId())){
				
				ac.sha1s .add(dep.getSha1());
			}
		}
		vulnerableClassesCallers = ac;
		return ac;
	}

}
