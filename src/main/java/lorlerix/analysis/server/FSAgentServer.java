/*
 * Talks to the vulnerability service for one project. The send path deep-copies the stored project
 * info and attaches the given dependencies. ConcurrentBatchVulnerabilitiesChecker then queries the
 * service in batches of 50, and the raw result is optionally written to a dump file as pretty
 * JSON. getResult turns the returned sha1-to-vulnerability map into vulnerable elements for each
 * library. sendDependencies and getOffline instead build an inventory update from a new project
 * entry plus the stored one. sendDependencies also prints and logs a project link taken from the
 * service's reply.
 */
package lorlerix.analysis.server;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.SerializationExclusion;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class FSAgentServer extends VulnerabilitiesChecker {
	
    /**
     * Compared, ignoring case, with the message of a failed batch's cause in
     * ConcurrentBatchVulnerabilitiesChecker.
     */
    public static final String EUA_NOT_ENABLED_EXCEPTION_MESSAGE = "Server error: VIA is not Enabled in this Organization";
	
	
    /**
     * Placed between the app URL and the project id in the logged project link.
     */
    public static final String PROJECT_URL_PREFIX = "/Wss/WSS.html#!project;id=";
	private static final String APP_URL = "https://app.example";
    private AgentProjectInfo agentProjectInfo;
    private LorlerixService lorlerixService;
    private String apiKey;
    private String userKey;
    /**
     * Batch size handed to the concurrent checker.
     */
    private static final int MAX_DEPS_PER_BATCH = 50;
	/**
	 * When set, the raw check result is written to this file as JSON; null means no dump is
	 * written.
	 */
	private String dumpFileName;
	
	private static final Gson gson = new Gson();

	
	public FSAgentServer(AgentProjectInfo agentProjectInfo,LorlerixService lorlerixService,
			String apiKey){
		this.agentProjectInfo = agentProjectInfo;
		this.lorlerixService = lorlerixService;
		this.apiKey = apiKey;
	}
	
	/**
	 * With the three-argument constructor userKey stays null, and it is passed on to the checker
	 * as it is.
	 */
	public FSAgentServer(AgentProjectInfo agentProjectInfo,LorlerixService lorlerixService,String apiKey,String userKey){
		this(agentProjectInfo,lorlerixService,apiKey);
		this.userKey = userKey;
	}
	
	/**
	 * Builds elements only for sha1s that have vulnerabilities and also occur among the given
	 * dependencies; the artifact id comes from the first dependency with that sha1. Entities with
	 * line data become elements with their lines. A vulnerability without entities falls back to
	 * its element names, with lines set to -1. A sha1 with no matching dependency is left out of
	 * the result.
	 */
	public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> dependencies,CheckVulnerabilitiesResult result,Utils u){
		Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = result.getSha1ToVulnerabilitiesMap();
		Map<String, List<DependencyInfo>> sha1sToDependencies = u.groupBySha1(dependencies);
		AnalysisVulnerabilityElements retVal = new AnalysisVulnerabilityElements();
		Collection<AnalysisLibVulnerableElement> libraryElements;
		List<DependencyInfo> dep;
		for (String sha1 : sha1ToVulnerabilitiesMap.keySet()){
			// A new set for each sha1; it is stored only when non-empty.
			libraryElements = new HashSet<>();
			for (VulnerabilityInfo vulnerability : sha1ToVulnerabilitiesMap.get(sha1)){
				 	dep = sha1sToDependencies.get(sha1);
	        		if (dep != null && dep.size() > 0){
		        		AnalysisLibVulnerableElement elem = new AnalysisLibVulnerableElement(sha1, dep.iterator().next().getArtifactId());
		        		elem.setVulnerability(vulnerability.getName());
		        		Collection<VulnerableEntity> vulnerableEntities = vulnerability.getVulnerableEntities();
		        		Collection<VulnerableElement> elements = new LinkedList<>();
		        		if (vulnerableEntities.size() > 0){
			        		for(VulnerableEntity entity  : vulnerableEntities){
			        			int startLine = entity.getStartLine();
			        			// If reading the end line or building the element throws, the
			        			// entity is still kept.
			        			try{
			        				elements.add(new VulnerableElement(startLine, entity.getEndLine(), entity.getElement()));
			        			}
			        			catch (Exception e){
			        				elements.add(new VulnerableElement(-1, -1, entity.getElement()));  // line numbers unavailable
			        			}
			        		}
			                 elem.setElements(elements);
			        		 libraryElements.add(elem);
		        		}
		        		else{
		        			for (String s : vulnerability.getElements()){
		        				
		        				elements.add(new VulnerableElement(-1, -1, s));
		                        elem.setElements(elements);
		                        libraryElements.add(elem);
		        			}
		        		}
		        		
		        		
		                 elem.setElements(elements);
		        		 libraryElements.add(elem);
	        		}
           }
			if (libraryElements.size() > 0){
				retVal.getSha1ToElements().put(sha1, libraryElements);
			}
		}
		return retVal;
	}
	

	
	/**
	 * Copies the project through a JSON round trip in which SerializationExclusion filters fields.
	 * It then sets the dependencies to the list from Utils.copyDependencies instead of the
	 * round-tripped ones.
	 */
	private static AgentProjectInfo jsonClone(AgentProjectInfo agentProjectInfo) {
		Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new SerializationExclusion()).create();
		
		List<DependencyInfo> dependencies = Utils.copyDependencies(agentProjectInfo.getDependencies());
		
		AgentProjectInfo ret = gson.fromJson(gson.toJson(agentProjectInfo),  agentProjectInfo.getClass());
		ret.setDependencies(dependencies);
		return ret;
	}
	
	/**
	 * Deep copy through Java serialization; obj and everything it reaches must be Serializable, or
	 * SerializationUtils throws.
	 */
	static <T extends Serializable> T clone(T obj) {
		return (T) SerializationUtils.clone(obj);
	}

	public UpdateInventoryResult sendDependencies(List<DependencyInfo> dependencies,String projectGroup,String projectName) throws WssServiceException {
		List<AgentProjectInfo> projectInfos = getAgentProjectInfos(dependencies, projectName);
	    // The project version in the update request is fixed at 1.0.
	    UpdateInventoryResult retVal = lorlerixService.update(apiKey, projectGroup, "1.0", projectInfos);
	    // Only the first entry of the returned name-to-id map is used; an empty map makes next()
	    // throw NoSuchElementException.
	    Map.Entry<String, Integer> project = retVal.getProjectNamesToIds().entrySet().iterator().next();
	    String projectUrl = APP_URL + PROJECT_URL_PREFIX + project.getValue();
	    System.out.println("Project name: "+project.getKey()+" URL: "+ projectUrl);
	    LoggerQueueSingleton.getInstance().log("Project name: "+project.getKey()+" URL: "+ projectUrl);

		return retVal;
	}

	private List<AgentProjectInfo> getAgentProjectInfos(
			List<DependencyInfo> dependencies, String projectName) {
		// The list holds two entries: the new project built from the given dependencies and name,
		// followed by the stored project info.
		List<AgentProjectInfo> projectInfos = new ArrayList<>();
	    AgentProjectInfo projectInfo = new AgentProjectInfo();
	    projectInfos.add(projectInfo);
	    projectInfo.setDependencies(dependencies);        
	    // Empty group id and version 1.0.
	    Coordinates coordinate = new Coordinates("",projectName,"1.0");
	    projectInfo.setCoordinates(coordinate);
	    projectInfos.add(agentProjectInfo);
		
		 projectInfo.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);
		return projectInfos;
	}
	
	public UpdateInventoryRequest getOffline(List<DependencyInfo> dependencies,String productToken,String projectName){
		// Uses the same two-project list as sendDependencies, with the product token in the place
		// of the group.
		return lorlerixService.offlineUpdate(apiKey, productToken, "1.0", getAgentProjectInfos(dependencies, projectName), null, null);
		
	}
	
	@Override
	public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencies,boolean fromNative) throws IOException, WssServiceException {
		// A new Utils is created on each call to group dependencies by sha1.
		return sendCheckVulnerabilities(dependencies, new Utils(),fromNative);
		
	}
	
	
	
	
	public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies,
			Utils utils,boolean isNative) throws IOException, WssServiceException {
		
		final CheckVulnerabilitiesResult  res = getCheckVulnerabilitiesResult(dependencies);
		// An IOException from writing the dump propagates, so the converted result is not
		// returned.
		if (dumpFileName != null){
			
			
			// try-with-resources closes the writer even if serialization fails.
			try (Writer writer = new FileWriter(dumpFileName)) {
			    GsonBuilder gsonBuilder = new GsonBuilder();
			    gsonBuilder.setPrettyPrinting().create().toJson(res, writer);
			}
			
			
		}
		LoggerQueueSingleton.getInstance().log("checkVulnerabilitiesResult  " + res);
		return getResult(dependencies, res,utils);
	}
	
	

	private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult(
			Collection<DependencyInfo> dependencies) throws WssServiceException {
		ConcurrentBatchVulnerabilitiesChecker concurrentBatchVulnerabilitiesChecker = new ConcurrentBatchVulnerabilitiesChecker(
        		new LorlerixServiceReflectionFactory(lorlerixService), apiKey,userKey);
        // Working on a copy keeps the stored project info's dependency list unchanged across
        // calls.
        final AgentProjectInfo agentProjectInfoCopy = jsonClone(agentProjectInfo);
        // The dependencies given here replace whatever the copy carried.
        agentProjectInfoCopy.setDependencies(Lists.newArrayList(dependencies));
        final CheckVulnerabilitiesResult  res = concurrentBatchVulnerabilitiesChecker.check( agentProjectInfoCopy , MAX_DEPS_PER_BATCH);
		return res;
	}
	
	public void setDumpFileName(String dumpFileName){
		this.dumpFileName = dumpFileName;
	}

}
