/*
 * Checks a project's dependencies for vulnerabilities by splitting them into batches that are sent
 * in parallel. check first flattens the dependency tree into a set of copies without children and
 * cuts that set into batches of at most maxDepsPerBatch. It then submits one task per batch to a
 * fresh thread pool, waits for the tasks in submission order, and merges the per-batch
 * sha1-to-vulnerability maps into one result. Each task sends its own serialized copy of the
 * project info, holding only its batch, through a service created from the factory with the stored
 * api and user keys.
 */
package lorlerix.analysis.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.client.WssServiceException;

public class ConcurrentBatchVulnerabilitiesChecker {

	
	/**
	 * create() is called once inside each batch task.
	 */
	LorlerixServiceFactory lorlerixServiceFactory;
	String apiKey,userKey;
	
	public ConcurrentBatchVulnerabilitiesChecker(
			LorlerixServiceFactory lorlerixServiceFactory, String apiKey,String userKey) {
		this.lorlerixServiceFactory = lorlerixServiceFactory;
		this.apiKey = apiKey;
		this.userKey = userKey;
	}

	
	public CheckVulnerabilitiesResult check(AgentProjectInfo agentProjectInfoCopy,
			int maxDepsPerBatch) throws WssServiceException {
		// For example, 120 flattened dependencies with maxDepsPerBatch 50 give batches of 50, 50
		// and 20.
		Collection<List<DependencyInfo>> batches = breakIntoBatches(flatDependencyInfos(agentProjectInfoCopy.getDependencies()), maxDepsPerBatch);
        Collection<CheckVulnerabilitiesResult> results = executeBatches(batches, agentProjectInfoCopy);
        CheckVulnerabilitiesResult cvr = aggregateResults(results);
        return cvr;
	}

	/**
	 * The recursion adds every descendant at every depth as a copy without children. The HashSet
	 * drops entries that are equal under DependencyInfo.equals.
	 */
	private Collection<DependencyInfo> flatDependencyInfos(Collection<DependencyInfo> dependenciesOrig){
		Collection<DependencyInfo> dependencies = new HashSet<>();
		for (DependencyInfo d : dependenciesOrig){
			dependencies.add(cloneWithoutChildren(d));
			dependencies.addAll(flatDependencyInfos(d.getChildren()));
		}
		return dependencies;
	}
	
	private DependencyInfo cloneWithoutChildren(DependencyInfo d){
		// Cloning before clearing the children leaves the caller's dependency tree intact.
		DependencyInfo d_copy = FSAgentServer.clone(d);
		d_copy.setChildren(new ArrayList<>());
		return d_copy;
	}

    /**
     * Batch order follows the iteration order of the given collection, and a HashSet's order is
     * unspecified.
     */
    private Collection<List<DependencyInfo>> breakIntoBatches(Collection<DependencyInfo> dependencies, int maxDepsPerBatch) {
        ArrayList<List<DependencyInfo>> ret = new ArrayList<>();
        ArrayList<DependencyInfo> currentList = new ArrayList<>(maxDepsPerBatch);

        int i = 0;
        for (DependencyInfo dependency : dependencies) {
            currentList.add(dependency);
            i++;
            // With maxDepsPerBatch of zero or less the count never reaches it, so everything lands
            // in a single batch.
            if (i == maxDepsPerBatch) {
                ret.add(currentList);
                currentList = new ArrayList<>();
                i = 0;
            }
        }
        // Adds the trailing partial batch; an empty input yields no batches, and so an empty
        // aggregated result.
        if (!ret.contains(currentList) && !currentList.isEmpty()) {
            ret.add(currentList);
        }
        return ret;
    }

    private Collection<CheckVulnerabilitiesResult> executeBatches(Collection<List<DependencyInfo>> batches,
                                                                  final AgentProjectInfo agentProjectInfoCopy) throws WssServiceException {
        // A new cached pool per call, so each batch gets its own thread; it is shut down once the
        // results are read.
        ExecutorService executorService = Executors.newCachedThreadPool();

        try {
            // Collecting to a list submits every batch before getResults starts blocking, so the
            // batches run concurrently.
            return getResults(batches.stream()
                    .map(batch -> getFutureBatchResult(agentProjectInfoCopy, batch))
                    .map(executorService::submit)
                    .collect(Collectors.toList()));
        } finally {
            // shutdown does not interrupt running tasks. If getResults throws, the batches still
            // running finish anyway, and their results are discarded.
            executorService.shutdown();
        }
    }

    private List<CheckVulnerabilitiesResult> getResults(List<Future<CheckVulnerabilitiesResult>> futures) throws WssServiceException {
        List<CheckVulnerabilitiesResult> lst = new ArrayList<>();
        // Futures are read in submission order. The first failing batch ends the loop with its
        // exception, and later results are not read.
        for (Future<CheckVulnerabilitiesResult> future : futures) {
            CheckVulnerabilitiesResult checkVulnerabilitiesResult = getResult(future);
            lst.add(checkVulnerabilitiesResult);
        }
        return lst;
    }

    private CheckVulnerabilitiesResult getResult(Future<CheckVulnerabilitiesResult> batchFuture) throws WssServiceException {
        CheckVulnerabilitiesResult checkVulnerabilitiesResult = null;
        try {
            checkVulnerabilitiesResult = batchFuture.get();
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected interruptedException was thrown while communicating with wss server", e);
        } catch (ExecutionException e) {
            // A cause whose message equals this constant, ignoring case, becomes
            // OrganizationEUANotEnabledException before the type of the cause is checked.
            if (FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE.equalsIgnoreCase(e.getCause().getMessage())) {
                throw new OrganizationEUANotEnabledException();
            }

            // Service errors are rethrown unwrapped, so callers see the same exception type as
            // from a direct call; any other cause is wrapped in RuntimeException.
            if (e.getCause() instanceof WssServiceException) {
                throw (WssServiceException) e.getCause();
            } else {
                throw new RuntimeException("Unexpected exception stopped wss service communication", e.getCause());
            }
        }
        return checkVulnerabilitiesResult;
    }

    private Callable<CheckVulnerabilitiesResult> getFutureBatchResult(AgentProjectInfo agentProjectInfoCopy, List<DependencyInfo> batch) {
        Callable<CheckVulnerabilitiesResult> callable = () -> {
            Collection<AgentProjectInfo> batchResult = new ArrayList<>();
            // Each task sets dependencies on its own deep copy, so the project info shared by all
            // threads is never changed.
            AgentProjectInfo res = FSAgentServer.clone(agentProjectInfoCopy);
            res.setDependencies(batch);
            batchResult.add(res);
            return lorlerixServiceFactory.create().checkVulnerabilities(apiKey,  null, null, batchResult,userKey );
        };
        return callable;
    }

    private CheckVulnerabilitiesResult aggregateResults(Collection<CheckVulnerabilitiesResult> checkVulnerabilitiesResults) {
        // Folds pairwise: results r1, r2 and r3 give combine(combine(r1, r2), r3).
        Optional<CheckVulnerabilitiesResult> aggregatedResults = checkVulnerabilitiesResults.stream().reduce(this::combineResults);
        // With no batches the result is empty.
        return aggregatedResults.orElseGet(CheckVulnerabilitiesResult::new);
    }

    /**
     * Only the sha1 map is carried over; no other fields of a or b are copied into the combined
     * result.
     */
    private CheckVulnerabilitiesResult combineResults(CheckVulnerabilitiesResult a, CheckVulnerabilitiesResult b) {
        CheckVulnerabilitiesResult retVal = new CheckVulnerabilitiesResult();
        Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();
        
        Map<String, Collection<VulnerabilityInfo>> m1 = a.getSha1ToVulnerabilitiesMap();
        Map<String, Collection<VulnerabilityInfo>> m2 = b.getSha1ToVulnerabilitiesMap();
        merge(sha1ToVulnerabilitiesMap, m1);
        merge(sha1ToVulnerabilitiesMap, m2);
        retVal.setSha1ToVulnerabilitiesMap(sha1ToVulnerabilitiesMap);
        return retVal;
    }

    /**
     * Values are copied into fresh lists owned by the target, so the input collections are not
     * changed. For example, m1 {s:[v1]} followed by m2 {s:[v2]} gives {s:[v1, v2]}, and duplicates
     * are kept.
     */
    private void merge(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap,
            Map<String, Collection<VulnerabilityInfo>> m1) {
        for (Map.Entry<String, Collection<VulnerabilityInfo>> e : m1.entrySet()){
        	if (!sha1ToVulnerabilitiesMap.containsKey(e.getKey())){
        		sha1ToVulnerabilitiesMap.put(e.getKey(), new ArrayList<VulnerabilityInfo>());
        	}
        	sha1ToVulnerabilitiesMap.get(e.getKey()).addAll(e.getValue());
        }
    }
	
}
