/*
 * Solves an interprocedural dataflow analysis with a worklist of flows, each a node id paired with
 * the context state it runs under. solve seeds the worklist from type entries and applies each
 * node's transformer. Plain nodes pass the result to their successors; invocations and imports
 * send it into their possible callees through invokePossibleTargets and invokeTarget. When a
 * callee reaches its exit, propagateExitWith restricts its state and resumes the call sites
 * waiting in the StateCache through propagateAlongEdge, which also writes the callee's out-data
 * onto the call's data-flow connections. Callee results are stored per entry and looked up again
 * before a callee is reanalysed.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.RefType;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * One instance holds the state of its solve calls: the worklist and transformer are replaced on
 * each call, but the state cache, visited imports and pending stubs carry over.
 */
public class AnalysisSolver {
	/**
	 * Receives diagnostics for unresolved targets, imports and constructors; the analysis
	 * continues after each message.
	 */
	private final Consumer<String> messageSink;
	private final List<ARType>     types            = new LinkedList<ARType>();
	/**
	 * Imports whose deferred propagation has already run once; only the first run for an import
	 * forces its successors.
	 */
	private Set<Import>            visitedImports   = new HashSet<Import>();
	/**
	 * Stub/state pairs recorded when a caller queued a callee; while a pair is present, reaching
	 * that stub with an unchanged state does not fire the parent's exit.
	 */
	private Set<KeyedState<StubNode, AnalysisState>> pendingStubs = new HashSet<KeyedState<StubNode, AnalysisState>>();

	private Worklist            worklist;
	private AnalysisTransformer transfer;
	/**
	 * Holds node states, waiting call-site flows, seen states and callee entry states; each
	 * Worklist that solve creates is built on it.
	 */
	private StateCache          stateStore = new StateCache();

	/**
	 * Resets the static LazyARFile and RefType mappings, so building a solver discards those left
	 * by an earlier one.
	 */
	public AnalysisSolver(Consumer<String> messageSink) {
		this.messageSink = messageSink;
		LazyARFile.cleanLazyARFileMapping();
		RefType.clearRefTypes();
	}

	public AnalysisSolver() {
		this(m -> {
		});
		this.stateStore = new StateCache();
	}

	/**
	 * Writes data onto every connection of the given out-ports whose current data differs, and ORs
	 * together the booleans returned by setData; connections already holding equal data are not
	 * touched.
	 */
	private static boolean propagateData(ArrayList<OutDataPort> outDataPorts, Set<ARType> data) {
		boolean result = false;
		for (OutDataPort outDataPort : outDataPorts) {
			for (DataFlowConnection connection : outDataPort.getConnections()) {
				if (!connection.getData().equals(data))
					result |= connection.setData(data);
			}
		}
		return result;
	}

	/**
	 * Strips BoundedMethod wrappers, then links caller and callee in both directions. A LazyARFile
	 * that is not ready yet gets no registration at all.
	 */
	public static void registerCallSite(ARInvocation node, ARType type) {
		while (true)
			if (type instanceof LazyARFile && !((LazyARFile) type).ready())
				break;
			else if (type instanceof BoundedMethod)
				type = ((BoundedMethod) type).getInvoked();
			else {
				type.getEntry().addCaller(node);
				// and the invocation needs to know what code it invokes
				node.getParent().addCallSite(node, type);
				break;
			}
	}

	/**
	 * Reads the type sets on the argument in-ports. For example, an invocation with four in-ports
	 * and two arguments yields the data of ports 2 and 3. Any other invocation kind gives an
	 * empty, immutable list.
	 */
	private static List<Set<ARType>> argumentTypes(ARInvocation sourceCallNode) {
		List<InDataPort> ports = new ArrayList<InDataPort>(sourceCallNode.getInDataPorts());
		if (sourceCallNode instanceof MethodInvocation) {
			// the arguments occupy the last in-ports of the invocation
			int argumentCount = ((MethodInvocation) sourceCallNode).getArguments().size();
			int portCount = ports.size();
			return ports.subList(portCount - argumentCount, portCount)
					.stream()
					.map(port -> port.getConnection().getData())
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Runs the worklist to a fixpoint from the given entries, each seeded with its state from
	 * states. Then it folds every stored entry state into an AnalysisContext keyed by type. Throws
	 * RuntimeException if the thread is interrupted.
	 */
	public final AnalysisContext solve(Set<ARTypeEntry> entries, AnalysisTransformer analysisTransformer, Map<ARType, AnalysisState> states) {
		transfer = analysisTransformer;
		worklist = new Worklist(stateStore);

		// Each entry starts at its type's analysis root, keyed by the entry's own initial state;
		// the state is recorded so that getNodeState finds it when the flow is popped.
		entries.forEach(entry -> {
			KeyedState<Integer, AnalysisState> startingFlow = 
					new KeyedState<Integer, AnalysisState>(entry.getType().getAnalysisRoot().getId(), states.get(entry.getType()));

			worklist.add(startingFlow);
			recordState(states.get(entry.getType()), startingFlow);
		});
		// Types whose transformers were installed during this solve; classes are marked without
		// installing anything.
		Set<ARType> installedTransformers = new HashSet<ARType>();

		transfer.reset();

		while (!this.worklist.isEmpty()) {
			// Checked once per pop, so a cancelled analysis stops between nodes rather than inside
			// a transform.
			if (Thread.currentThread().isInterrupted()) {
				throw new RuntimeException("Interprocedural solver was interrupted");
			}

			KeyedState<Integer, AnalysisState> flow = worklist.next();
			AbstractRepresentationNode currentNode = nodeById(flow.key);
			ARType parent = currentNode.getParent();
			// Transformers are installed lazily, the first time any node of a type is popped.
			if (!installedTransformers.contains(parent)) {
				if (!(parent instanceof ARClass)) {
					installTransformers(parent.getEntry());
				}
				installedTransformers.add(parent);
			}
			AnalysisState flowState = flow.state;
			AnalysisState iState = stateStore.getNodeState(flow);
			assert iState != null;
			Transformer transformer = currentNode.getTransformer();
			List<Set<ARType>> outputTypes = outputTypes(currentNode);
			assert transformer != null;
			// If the transform itself queued new flows, this pop propagates nothing and its result
			// is dropped.
			int worklistSizeBefore = worklist.size();
			AnalysisState result = transformer.transform(iState);

			if (worklist.size() > worklistSizeBefore) {
				continue;
			}

			if (currentNode instanceof ARInvocation) {

				ARInvocation sourceCallNode = (ARInvocation) currentNode;
				TypeAnalysisState resultState = (TypeAnalysisState) result.clone();

				// call targets are the external types invoked
				Set<ARType> callTargets = null;
				try {
					// In-port 0 carries the callee values. Each value is expanded by
					// possibleTargets and the sets are unioned; for example, a class value
					// contributes one BoundedMethod per constructor.
					if (sourceCallNode instanceof MethodInvocation) {
						callTargets = ((MethodInvocation) sourceCallNode).getInDataPorts().get(0)
								.getConnection().getData()
								.stream()
								.map(t -> possibleTargets(t))
								.reduce(Sets.<ARType>newHashSet(), Sets::union);
					} else if (sourceCallNode instanceof Import) {
						callTargets = resolveImport(sourceCallNode, resultState, flow, flowState);
					} else {
						throw new UnsupportedOperationException();
					}
				} catch (Exception e) {
					messageSink.accept("missing target in invokePossibleTargets " + 
					                     e.getMessage() + "  ,Invocation:" + sourceCallNode.toCode());
					callTargets = new HashSet<ARType>();
				}

				// Example: if the first in-port holds {LazyARFile f, ARClass c}, every out
				// connection is set to {f}; if it holds no lazy file, nothing is written.
				if (callTargets != null && callTargets.isEmpty()) {
					// without targets, lazily loaded files of the first input are passed on
					Set<ARType> data = new HashSet<ARType>();

					for (InDataPort inPort : sourceCallNode.getInDataPorts()) {
						inPort.getConnection().getData().forEach(t -> {
							if (t instanceof LazyARFile)
								data.add(t);
						});

						if (!data.isEmpty())
							sourceCallNode.getOutDataPorts().forEach(out -> out.getConnections().forEach(conn -> {
								conn.setData(data);
							}));
						break;
					}

				}
				
				// callTargets is non-null here, since the try assigns a set or throws and the
				// catch supplies an empty one.
				invokePossibleTargets(resultState, sourceCallNode, flowState, flow, callTargets);
			} else {
				if (!outputTypes.equals(outputTypes(currentNode))) {
				}

				// Non-invocation nodes hand their result to each successor under the popped flow's
				// context state.
				propagateToSuccessors(flowState, currentNode, result, currentNode.getSuccessors());

			}

		}

		AnalysisContext context = new AnalysisContext(this.transfer);

		// Entry states come from the whole cache, including those stored by earlier solve calls on
		// this solver. Several entry flows of one type are joined into a single state.
		stateStore.entries().forEach(entryFlow -> {
			AnalysisState entryState = stateStore.getEntryState(entryFlow);
			ARType type = entryFlow.key.getType();

			if (entryState != null) {
				// The first state for a type joins with a fresh state from the context's analysis;
				// later ones join with the state accumulated so far.
				AnalysisState existing = !context.stateByNode.containsKey(type) ? context.analysis.createState()
						: context.stateByNode.get(type);

				entryState.join(existing);
				context.stateByNode.put(type, entryState);
			}
		});
		return context;
	}

	/**
	 * Resolves a flow key through the global id map; the cast assumes every queued id belongs to
	 * an AbstractRepresentationNode.
	 */
	private static AbstractRepresentationNode nodeById(Integer key) {
		return (AbstractRepresentationNode) AnalysisNode.getIdToNode().get(key);
	}

	private static List<Set<ARType>> outputTypes(AbstractRepresentationNode node) {
		return node.getOutDataPorts()
				.stream()
				.flatMap(o -> o.getConnections().stream())
				.map(DataFlowConnection::getData)
				.collect(Collectors.toList());
	}

	/**
	 * Unions the predecessors of all given nodes, so a node that precedes several targets appears
	 * once.
	 */
	private static Set<AbstractRepresentationNode> predecessorsOf(Set<AbstractRepresentationNode> targets) {
		return targets.stream()
               .flatMap(t -> t.getPredecessors().stream())
               .map(p -> (AbstractRepresentationNode) p)
               .collect(Collectors.toSet());
	}

	/**
	 * Stores the state for the flow and registers the flow as waiting at its node id, so that an
	 * exit can later find and resume it. The flow is also marked as seen.
	 */
	private void recordState(AnalysisState state, KeyedState<Integer, AnalysisState> flow) {
		stateStore.recordNodeState(flow, state);

		stateStore.waiting.putIfAbsent(flow.key, new HashSet<KeyedState<Integer, AnalysisState>>());
		stateStore.waiting.get(flow.key).add(flow);
		stateStore.recordSeen(flow, state);
	}

	/**
	 * Installs a transformer on the type's analysis root and on each node reached by repeatedly
	 * taking the first successor, stopping when the root comes back. Precondition: that
	 * first-successor chain leads back to the root; nodes off the chain get no transformer here.
	 */
	private void installTransformers(ARTypeEntry entry) {
		AnalysisNode node = entry.getType().getAnalysisRoot();

		node.setTransformer(transfer.createTransformer(node));

		// walk the successors till we reach the root again
		for (node = node.getSuccessors().iterator().next(); node != entry.getType().getAnalysisRoot(); node = node.getSuccessors().iterator().next()) {
			node.setTransformer(transfer.createTransformer(node));
		}
	}

	/**
	 * Expands a value into callable targets. A method is its own target, and a class contributes
	 * each constructor bound to that class. The transfer's type set is added for every value, so a
	 * value of neither kind may still yield targets.
	 */
	private Set<ARType> possibleTargets(ARType provided) {
		Set<ARType> targets = new HashSet<ARType>();

		if (provided instanceof ARMethod) {
			targets.add(provided);
		}

		if (provided instanceof ARClass) {
			
			for (ARMethod constructor : ((ARClass) provided).getConstructors()) {
				targets.add(new BoundedMethod(constructor, provided));
			}
		}

		targets.addAll(transfer.getTypeSet(provided));

		return targets;
	}

	/**
	 * Joins the result with the state already stored for each successor in the same context, then
	 * normally records and queues it. At a stub whose successor state would not change, the
	 * parent's exit is propagated instead, unless a callee queued from this parent under this
	 * context is still pending.
	 */
	private void propagateToSuccessors(AnalysisState iState, AbstractRepresentationNode node, AnalysisState result, Collection<AnalysisNode> successors) {

		for (AnalysisNode successor : successors) {
			AnalysisState merged = result.clone();
			KeyedState<Integer, AnalysisState> nodeFlow = new KeyedState<Integer, AnalysisState>(successor.getId(), iState);
			merged.join(stateStore.getNodeStateOr(nodeFlow, transfer.createState()));
			boolean pendingStub = false;
			
			if (node instanceof StubNode) {
				// The pending pair is removed whatever the outcome, so it holds back the exit for
				// one arrival only.
				pendingStub = stateStore.hasNodeState(nodeFlow) && stateStore.getNodeState(nodeFlow).equals(merged) && !pendingStubs.contains(new KeyedState<StubNode, AnalysisState>((StubNode) node, nodeFlow.state));
				pendingStubs.remove(new KeyedState<StubNode, AnalysisState>((StubNode) node, nodeFlow.state));
			}

			if (pendingStub) {
				// For a file parent, prioritise limits deferred propagation to one import
				// successor per file. alwaysPropagate becomes the prioritise flag of
				// propagateAlongEdge, so those successors go to the front of the worklist.
				propagateExitWith((node.getParent() instanceof ARFile), iState, merged, node.getParent(), true);
			} else {
				recordState(merged, nodeFlow);
				worklist.add(nodeFlow);
			}

		}

	}

	/**
	 * Exit without forcing: deferred import successors are added at the back of the worklist.
	 */
	private void propagateExit(boolean prioritise, AnalysisState iState, AnalysisState result, ARType parent) {
		propagateExitWith(prioritise, iState, result, parent, false);
	}

	/**
	 * Leaves a callee. Constructors first get their method processing, then the state is stripped
	 * of names no descendant uses. Each call site waiting at a predecessor of the exit targets is
	 * resumed, and finally the restricted state is stored as this parent's entry state under
	 * iState.
	 */
	private void propagateExitWith(boolean prioritise, AnalysisState iState, AnalysisState result, ARType parent, boolean alwaysPropagate) {
		// propagate to parent
		initConstructor(result, parent.getEntry());
		TypeAnalysisState restricted = restrictState((TypeAnalysisState) result, parent);
		ARTypeExit exitNode = parent.getExit();

		// Resumptions are collected while the waiting flows are scanned and run only after the
		// scan has finished.
		Set<Consumer<Void>> resumptions = new HashSet<Consumer<Void>>();
		Set<AbstractRepresentationNode> exitPreds = predecessorsOf(exitNode.getTargets());

		// Files whose import successor is already scheduled; consulted only when prioritise is
		// set.
		Set<String> handledFiles = new HashSet<String>();

		{
			Set<KeyedState<Integer, AnalysisState>> waitingFor;

			for (AbstractRepresentationNode terminal : exitPreds) {
				if ((waitingFor = stateStore.waitingFor(terminal.getId())) != null) {

					for (KeyedState<Integer, AnalysisState> flow : waitingFor) {

						// if it is an import - we make it deferred
						if (terminal instanceof Import) {

							// Each successor of an import gets its own deferred propagation, which
							// is evaluated when the resumptions run.
							for (AnalysisNode successor : terminal.getSuccessors()) {
								if (prioritise && handledFiles.contains(((AbstractRepresentationNode) successor).getFilepath()))
									continue;
								resumptions.add(
										deferredPropagation(iState, alwaysPropagate, restricted, exitNode, terminal, flow, (AbstractRepresentationNode) successor));

								handledFiles.add(((AbstractRepresentationNode) successor).getParent().getARFile().getFilepath());
							}

						}

						// The cast assumes every node that precedes an exit target is an
						// invocation. An import forces its successors only until it is visited.
						if (hasReachableState(iState, parent, (ARInvocation) terminal, flow)) {
							Collection<AnalysisNode> successors = terminal.getSuccessors();
							// Resumes every successor of the call site; the force flag is
							// evaluated when the lambda runs, and is true only for an import not
							// yet in visitedImports.
							resumptions.add((p) -> {
								successors.forEach(c -> propagateAlongEdge(false, restricted, exitNode, terminal, flow, (AbstractRepresentationNode) c, iState, terminal instanceof Import && !visitedImports.contains(terminal)));
							});
						}
					}
				}
			}
		}

		// The set has no fixed order, so which resumption of an import runs first, and therefore
		// forces, does not depend on insertion order.
		resumptions.forEach(k -> k.accept(null));

		storeEntryState(iState, restricted, parent.getEntry());
	}

	/**
	 * Builds a resumption that decides at run time, not at creation, whether to force. The first
	 * run for an import adds it to visitedImports and forces, while later runs do not. For a
	 * non-import call node, force is always true.
	 */
	private Consumer<Void> deferredPropagation(AnalysisState iState, boolean alwaysPropagate, AnalysisState restricted, ARTypeExit exitNode,
			AbstractRepresentationNode callNode, KeyedState<Integer, AnalysisState> flow, AbstractRepresentationNode successor) {
		return (p) -> {
			boolean addTarget = true;
			if (callNode instanceof Import && visitedImports.contains(callNode)) {
				addTarget = false;
			}
			
			boolean visitable = true;
			if (callNode instanceof Import) {
				if (visitedImports.contains(callNode)) {
					visitable = false;
				} else {
					visitedImports.add((Import) callNode);
				}
			}

			propagateAlongEdge(alwaysPropagate, restricted, exitNode, callNode, flow, successor, iState, visitable && addTarget);
		};
	}

	/**
	 * True when the call-site flow has a stored state and one of its dependent working states
	 * equals iState after argument substitution. For a file parent, any dependent state is enough.
	 * With no dependent states, the result is false.
	 */
	private boolean hasReachableState(AnalysisState iState, ARType parent, ARInvocation terminal, KeyedState<Integer, AnalysisState> flow) {
		boolean reachable = stateStore.hasNodeState(flow);
		if (reachable) {
			for (AnalysisState stored : stateStore.getDependentWorkingStates(flow)) {
				stored = withArgumentMappings((TypeAnalysisState) stored.clone(), terminal, parent);
				if (parent instanceof ARFile || stored.equals(iState))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns a callee's result to one successor of a call node. merged joins the incoming callee
	 * state with the call-site state, and each exit out-data variable is resolved in it and
	 * written to the call's out-ports. The successor's flow keeps the call site's context state.
	 */
	private void propagateAlongEdge(boolean prioritise, AnalysisState incoming, ARTypeExit exitNode, AbstractRepresentationNode callNode,
			KeyedState<Integer, AnalysisState> flow, AbstractRepresentationNode successor, AnalysisState iState, boolean force) {
		AnalysisState merged = incoming.clone();
		KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(successor.getId(), flow.state);
		merged.join(stateStore.getNodeStateOr(flow, transfer.createState()));

		// newState is merged itself, so removing mappings below also changes what gets recorded.
		TypeAnalysisState newState = (TypeAnalysisState) merged;
		boolean result = false;

		for (int i = 0; i < exitNode.getType().getOutData().size(); i++) {
			// resolving state

			VariableName name = exitNode.getType().getOutData().get(i);
			Set<ARType> data = Sets.newHashSet(newState.resolveMapping(exitNode.getType(), name.getName()));
			// Out-data mappings leave the state unless the callee is the call node's own parent,
			// in which case they stay.
			if (!exitNode.getType().equals(callNode.getParent())) {
				newState.removeMappings(exitNode.getType(), name.getName(), data);
			}

			Position position = callNode.getPosition();
			// The first ready type named WSCollection is replaced by a TypeWithId keyed by the
			// call position's hash, so values from different call sites carry different ids.
			// Values that are already a TypeWithId are not wrapped again.
			data.stream()
       			.filter(e -> !(e instanceof LazyARFile) || ((LazyARFile) e).ready())
       			.filter(e -> e.getName() != null)
       			.filter(e -> e.getName().equals("WSCollection"))
       			.filter(e -> !(e instanceof TypeWithId))
       			.findFirst().ifPresent(e -> {
					data.remove(e);
					data.add(new TypeWithId(e, position.hashCode()));
				});

			result |= propagateData(callNode.getOutDataPorts(), data);
		}

		// Example: for a callee that can reach itself, an unchanged successor state with no
		// out-data change and a higher context state makes required false.
		boolean required = propagationRequired(exitNode.getType(), result, successorFlow, merged, iState, flow, callNode);

		// an import only propagates a state that is not yet covered by the stored one
		boolean importChanged = true;
		if (callNode instanceof Import) {
			AnalysisState stored = stateStore.getNodeStateOr(successorFlow, transfer.createState());
			importChanged = !stored.isHigherInLatticeThan(merged) && !stored.equals(merged);
		}

		// Parsed as force || (required && importChanged).
		if (force || required && importChanged) {
			recordState(merged, successorFlow);
			// Prioritised flows go to the front of the worklist and skip the normal add.
			if (prioritise) {
				worklist.prioritize(successorFlow);
				return;
			}
			worklist.add(successorFlow);
		}
	}

	/**
	 * Only a type that can reach its own exit again through the parents of exit targets is
	 * limited. Such a type stops propagating when its context state is higher than iState, merged
	 * equals the stored successor state and no out-data changed. Every other type propagates.
	 */
	private boolean propagationRequired(ARType exitType, boolean result, KeyedState<Integer, AnalysisState> successorFlow, AnalysisState merged,
			AnalysisState iState, KeyedState<Integer, AnalysisState> flow, AbstractRepresentationNode callNode) {
		// a type that can reach itself again only propagates while its state still changes
		Set<ARType> reachableParents = new HashSet<ARType>();
		collectReachableParents(exitType, reachableParents);

		if (reachableParents.contains(exitType)) {
			return !(flow.state.isHigherInLatticeThan(iState)
					&& merged.equals(stateStore.getNodeState(successorFlow))
					&& !result
					&& (merged.equals(stateStore.getNodeState(successorFlow)) || !callNode.getOutDataPorts().isEmpty()));
		}
		return true;
	}

	/**
	 * Depth-first walk over the parents of exit targets; checking the set before recursing keeps
	 * cycles of types from recursing forever.
	 */
	private void collectReachableParents(ARType parent, Set<ARType> reachableParents) {
		for (AbstractRepresentationNode exitTarget : parent.getExit().getTargets()) {
			if (!reachableParents.contains(exitTarget.getParent())) {
				reachableParents.add(exitTarget.getParent());
				collectReachableParents(exitTarget.getParent(), reachableParents);
			}
		}
	}

	/**
	 * Works on a clone, so the caller's result keeps every mapping.
	 */
	private TypeAnalysisState restrictState(TypeAnalysisState result, ARType parent) {
		TypeAnalysisState restricted = result.clone();
		dropParameterMappings(parent, restricted);
		dropScopeMappings(parent, restricted);
		return restricted;
	}

	/**
	 * Removes a method's parameter mappings unless some descendant type uses that name and
	 * resolves it to this method.
	 */
	private static void dropParameterMappings(ARType parent, TypeAnalysisState restricted) {
		if (parent instanceof ARMethod) {
			ARMethod method = (ARMethod) parent;

			for (String parameter : method.getParameters()) {
				if (!isNameUsedByDescendant(method, parameter)) {
					restricted.removeMappings(method, parameter, restricted.resolveMapping(method, parameter));
				}
			}
		}

	}

	/**
	 * Files keep all their mappings. Other types drop scope names that are neither out-data nor
	 * resolved to this type from a descendant; for example, a local used only inside the method is
	 * removed, while one read from a nested type is kept.
	 */
	private void dropScopeMappings(ARType parent, TypeAnalysisState restricted) {
		if (parent != null && !(parent instanceof ARFile)) {
			parent.getScope().stream()
       			.filter(e -> !parent.getOutData().contains(new VariableName(e)))
       			.filter(e -> !isNameUsedByDescendant(parent, e))
       			.forEach(e -> restricted.removeMappings(parent, e, restricted.resolveMapping(parent, e)));
		}
	}

	/**
	 * Only ARType descendants count, and a name matches only when ScopeLookup resolves it from
	 * that child to parent itself.
	 */
	private static boolean isNameUsedByDescendant(ARType parent, String searchedName) {
		List<ARType> children = parent
				.getDescendants()
				.stream()
				.filter(c -> c instanceof ARType)
				.map(c -> (ARType) c)
				.collect(Collectors.toList());

		for (ARType child : children) {
			for (String name : child.getNamesUsedInType()) {
				if (searchedName.equals(name) 
					&& parent.equals(ScopeLookup.lookup(child, name))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keys the callee's output state by its entry and the caller's input state; solve later
	 * gathers these into the context.
	 */
	private void storeEntryState(AnalysisState inState, AnalysisState outState, ARTypeEntry entry) {
		stateStore.putEntryState(new KeyedState<ARTypeEntry, AnalysisState>(entry, inState), outState);
	}

	/**
	 * Only constructors get the transfer's method processing before their exit is taken.
	 */
	private void initConstructor(AnalysisState result, ARTypeEntry entry) {
		if (entry.getType() instanceof ARMethod && ((ARMethod) entry.getType()).isConstructor()) {
			transfer.processMethod(result, (ARMethod) entry.getType());
		}
	}

	/**
	 * Dispatches one invocation to its targets; with no targets, the state goes straight to the
	 * successors. In the first pass, irrelevant targets are passed on as data, and relevant ones
	 * either reuse a stored entry state or start the callee. When a callee started for an unstored
	 * state queues work, the pass stops and a pending stub is recorded; otherwise a second pass
	 * runs.
	 */
	private void invokePossibleTargets(TypeAnalysisState iState, ARInvocation sourceCallNode, AnalysisState flowState, KeyedState<Integer, AnalysisState> flow,
			Set<ARType> callTargets) {

		if (callTargets.isEmpty()) {
			propagateToAllSuccessors(iState, sourceCallNode, flowState);
		}

		else {
			boolean analysed = false;

			for (Iterator<ARType> iterator = callTargets.iterator(); iterator.hasNext();) {
				ARType target = iterator.next();

				// if the call target is relevant to the analysis
				if (transfer.isTypeRelevant(iState, sourceCallNode, target)) {
					// if this target was analysed before, we only do a
					// substitution of
					// arguments, i.e, we just propagate

					if (!isStateStored(iState, sourceCallNode, target)) {
						// No stored result for this substituted state: register the call and try
						// to start the callee.
						registerCallSite(sourceCallNode, target);

						if (invokeTarget(iState.clone(), sourceCallNode, target, flow)) {
							// The caller's stub waits for this callee under the caller's context
							// before its exit may fire.
							pendingStubs.add(new KeyedState<StubNode, AnalysisState>(sourceCallNode.getParent().getStubNode(), flowState));
							analysed = true;
							break;
						}

					}

					// Reached when the entry state was already stored, or when the callee queued
					// nothing.
					TypeAnalysisState calleeState = iState.clone();
					TypeAnalysisState substitutedState = withArgumentMappings(calleeState, sourceCallNode, target);

					registerCallSite(sourceCallNode, target);

					KeyedState<ARTypeEntry, AnalysisState> enterFlow = new KeyedState<ARTypeEntry, AnalysisState>(target.getEntry(), substitutedState);
					KeyedState<ARTypeEntry, AnalysisState> stored = new KeyedState<ARTypeEntry, AnalysisState>(target.getEntry(), transfer.createState());
					// Imports look up the empty-state key, while other calls look up their
					// substituted input state.
					boolean skipPropagation = isStateStoredPair(sourceCallNode, enterFlow, stored);
					
					if (skipPropagation) {
						substitutedState = importedState(sourceCallNode, enterFlow, stored);

						for (AnalysisNode successor : sourceCallNode.getSuccessors()) {
							// The flow is keyed by the call node, since propagateAlongEdge derives
							// the successor flow from it.
							KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(sourceCallNode.getId(), flowState);
							propagateAlongEdge(false, substitutedState, target.getExit(), sourceCallNode, successorFlow, (AbstractRepresentationNode) successor, flowState, true);
						}
					} else {
						invokeTarget(calleeState, sourceCallNode, target, flow);
					}
				}
				// otherwise inline
				else {

					// An irrelevant target is passed on as a value on the out-ports. iState is
					// recorded at a successor only when it differs from what is stored there.
					propagateData(sourceCallNode.getOutDataPorts(), Collections.singleton(target));

					for (AnalysisNode successor : sourceCallNode.getSuccessors()) {
						KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(successor.getId(), flowState);
						if (!stateStore.hasNodeState(successorFlow) || !stateStore.getNodeState(successorFlow).equals(iState)) {
							recordState(iState, successorFlow);
						}
						worklist.add(successorFlow);
					}
				}
			}

			// This pass acts only when the first pass did not break after queuing a callee; it
			// reuses stored results and passes on irrelevant targets again.
			for (Iterator<ARType> iterator = callTargets.iterator(); iterator.hasNext();) {
				ARType target = iterator.next();
				boolean relevant = transfer.isTypeRelevant(iState, sourceCallNode, target);
				if (!analysed) {
					if (relevant) {
						registerCallSite(sourceCallNode, target);
						TypeAnalysisState calleeState = iState.clone();
						if (isStateStored(iState, sourceCallNode, target)) {
							KeyedState<ARTypeEntry, AnalysisState> stored = new KeyedState<ARTypeEntry, AnalysisState>(target.getEntry(), transfer.createState());
							calleeState = withArgumentMappings(calleeState, sourceCallNode, target);
							TypeAnalysisState finalState = importedState(sourceCallNode, new KeyedState<ARTypeEntry, AnalysisState>(
									target.getEntry(), calleeState), stored);

							for (AnalysisNode successor : sourceCallNode.getSuccessors()) {
								KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(sourceCallNode.getId(), flowState);
								propagateAlongEdge(false, finalState, target.getExit(), sourceCallNode, successorFlow, (AbstractRepresentationNode) successor, flowState, true);
							}
						}
					} else {

						propagateData(sourceCallNode.getOutDataPorts(), Collections.singleton(target));

						propagateToAllSuccessors(iState, sourceCallNode, flowState);
					}
				}
			}
		}
	}

	/**
	 * True when the target already has an entry state for this call's substituted state or, for
	 * imports, under the empty-state key.
	 */
	private boolean isStateStored(TypeAnalysisState state, ARInvocation sourceCallNode, ARType target) {
		TypeAnalysisState calleeState = state.clone();

		TypeAnalysisState substitutedState = withArgumentMappings(calleeState, sourceCallNode, target);
		return isStateStoredPair(	sourceCallNode, 
				                    new KeyedState<ARTypeEntry, AnalysisState>(target.getEntry(), substitutedState), 
				                    new KeyedState<ARTypeEntry, AnalysisState>(target.getEntry(), transfer.createState()));
	}

	/**
	 * Reads a callee's stored result. For an import, the single per-file result is joined with the
	 * entry flow's state; otherwise the result stored for that exact input is used. Callers check
	 * isStateStoredPair first, and the result is a clone.
	 */
	private TypeAnalysisState importedState(ARInvocation sourceCallNode, KeyedState<ARTypeEntry, AnalysisState> enterFlow, KeyedState<ARTypeEntry, AnalysisState> stored) {
		TypeAnalysisState scopeMappings = null;
		if(sourceCallNode instanceof Import) {
			// join the scope mappings with the data mappings that leave the file
			scopeMappings = (TypeAnalysisState) stateStore.getEntryState(stored);
			scopeMappings.join(enterFlow.state);
		}
		else {
			scopeMappings = (TypeAnalysisState) stateStore.getEntryState(enterFlow);
		}
		
		return scopeMappings.clone();
	}

	/**
	 * Records the same state at every successor under the caller's context and queues each one,
	 * without joining it with stored states.
	 */
	private void propagateToAllSuccessors(TypeAnalysisState iState, AbstractRepresentationNode sourceCallNode, AnalysisState flowState) {
		sourceCallNode.getSuccessors().forEach(successor -> {
			KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(successor.getId(), flowState);

			recordState(iState, successorFlow);
			worklist.add(successorFlow);
		});
	}

	// -------------------------------------------------------------------
	// invoking targets
	// -------------------------------------------------------------------

	private Set<ARType> resolveImport(ARInvocation sourceCallNode, TypeAnalysisState state, KeyedState<Integer, AnalysisState> flow, AnalysisState flowState) {

		try {
			Import importNode = ((Import) sourceCallNode);
			String fpath = importNode.getImportedFilepath();
			if (Strings.isNullOrEmpty(fpath) || !Files.exists(Paths.get(fpath)))
				return Collections.emptySet();

			ARFile importedFile = null;
			// With the transfer disabled, the file is parsed for the named import only.
			if (!transfer.isEnabled()) {
				importedFile = transfer.parseFile(new ImportRequest(importNode.getImportedFilepath(), importNode.getName()));
			} else if (importNode instanceof ImportAll) {
				importedFile = transfer.parseFile(new PathRequest(importNode.getImportedFilepath()));
			} else if (((LanguageAnalysis) transfer).filter.acceptImportWithoutState(importNode)) {
				importedFile = transfer.parseFile(new PathRequest(fpath));
				return Collections.singleton(importedFile);
			} else {
				// Otherwise a LazyARFile is returned. Its callbacks register the import as a call
				// site and, when the filter accepts the import for the state captured here, invoke
				// the target from a fresh state.
				Consumer<ARType> registerCall = (t) -> registerCallSite(importNode, t);
				Consumer<ARType> propagate = (t) -> {
					if (((LanguageAnalysis) transfer).filter.acceptImport(state, importNode)) {
						invokePossibleTargets((TypeAnalysisState) transfer.createState(), importNode, flowState, flow, Sets.newHashSet(new ARType[] { t }));
					}
				};
				importedFile = new LazyARFile(Paths.get(fpath), transfer, propagate, registerCall, importNode);
			}
			return Collections.singleton(importedFile);
		} catch (InvalidFilepathException e) {
			messageSink.accept("Can't parse import node " + sourceCallNode.toCode());
			return Collections.<ARType>emptySet();
		} catch (UnsupportedFileException e) {
			return Collections.<ARType>emptySet();
		}
	}

	/**
	 * Imports share one cached result per file, keyed by an empty state, while other calls are
	 * cached per substituted input state.
	 */
	private boolean isStateStoredPair(ARInvocation sourceCallNode, KeyedState<ARTypeEntry, AnalysisState> enterFlow, KeyedState<ARTypeEntry, AnalysisState> stored) {
		if(sourceCallNode instanceof Import) {
			return stateStore.hasEntryState(stored); 
		}
		else {
			return stateStore.hasEntryState(enterFlow);
		}
	}

	/**
	 * Starts or reuses the analysis of one target. Returns true only if it queued a flow; it
	 * returns false when the exit was taken straight from a stored equal state, or when an
	 * irrelevant target has no successors.
	 */
	private boolean invokeTarget(TypeAnalysisState iState, ARInvocation sourceCallNode, ARType target, KeyedState<Integer, AnalysisState> flow) {
		// AtomicBoolean lets the forEach lambda below set the flag.
		AtomicBoolean encountered = new AtomicBoolean(false);

		target = unwrapBounded(target);
		
		TypeAnalysisState substitutedState = withArgumentMappings(iState, sourceCallNode, target);

		KeyedState<Integer, AnalysisState> targetState = new KeyedState<Integer, AnalysisState>(target.getAnalysisRoot().getId(), substitutedState);

		// A non-method target the transfer deems irrelevant is skipped, and iState, not the
		// substituted state, goes to the call's successors.
		if (!(target instanceof ARMethod) && !transfer.isInvocationRelevant(substitutedState, target.getARFile(), sourceCallNode)) {
			AnalysisState flowState = flow.state;
			sourceCallNode.getSuccessors().forEach(successor -> {
				KeyedState<Integer, AnalysisState> successorFlow = new KeyedState<Integer, AnalysisState>(successor.getId(), flowState);
				worklist.add(successorFlow);
				encountered.set(true);
				recordState(iState, successorFlow);
			});
		} else {
			// force propagation at import
			if (sourceCallNode instanceof Import) {
				// Imports enter the file under an empty state, so every import site of one file
				// shares one root flow.
				targetState = new KeyedState<Integer, AnalysisState>(target.getAnalysisRoot().getId(), transfer.createState());
			}

			// The same input was already analysed, so the call's out-data is cleared and the exit
			// is propagated at once, with prioritise set for imports.
			if (stateStore.hasNodeState(targetState) && stateStore.getNodeState(targetState).equals(substitutedState)) {
				sourceCallNode.getOutDataPorts().forEach(out -> out.getConnections().forEach(con -> con.clearData()));
				propagateExit(sourceCallNode instanceof Import, flow.state, substitutedState, target);
			} else {
				recordState(substitutedState, targetState);
				// A new input enters the callee ahead of other queued work.
				worklist.prioritize(targetState);
				encountered.set(true);
			}

		}
		return encountered.get();
	}

	/**
	 * Strips every BoundedMethod layer, whereas unbound strips only one.
	 */
	private static ARType unwrapBounded(ARType target) {
		while (target instanceof BoundedMethod) {
			target = ((BoundedMethod) target).getInvoked();
		}
		return target;
	}

	/**
	 * Adds the callee's parameter bindings to a clone of state. A file target returns state
	 * itself, uncloned, and a non-method invocation returns an unchanged clone. For a method call,
	 * a non-empty receiver set is prepended: f(a, b) on receiver r passes [types(r), types(a),
	 * types(b)] to resolveInvocation.
	 */
	private TypeAnalysisState withArgumentMappings(TypeAnalysisState state, ARInvocation sourceCallNode, ARType target) {
		if (target instanceof ARFile)
			return state;

		TypeAnalysisState addedState = state.clone();
		if (sourceCallNode instanceof MethodInvocation) {

			List<Set<ARType>> argTypes = argumentTypes(sourceCallNode);
			Set<ARType> receiverTypes = receiverTypes((MethodInvocation) sourceCallNode, target);

			if (receiverTypes != null && !receiverTypes.isEmpty())
				argTypes.add(0, receiverTypes);

			List<InvocationTarget> mappings = transfer.resolveInvocation((ARMethod) target, (MethodInvocation) sourceCallNode, argTypes);

			mappings.forEach(m -> addedState.addMapping(m.type, m.name, m.values));
		}
		return addedState;
	}

	/**
	 * Picks the receiver types: the owning class for a constructor, the data on in-port 1 for an
	 * instance call through a member expression, and otherwise what boundedCallees finds, which
	 * may be null.
	 */
	private Set<ARType> receiverTypes(MethodInvocation sourceCallNode, ARType target) {
		Set<ARType> receiverTypes;
		if (target instanceof ARMethod && ((ARMethod) target).isConstructor()) {
			receiverTypes = constructorClass(target);
		}

		else if (isInstanceCallOnMember(sourceCallNode, target)) {
			receiverTypes = sourceCallNode.getInDataPorts().get(1).getConnection().getData();
		} else {
			receiverTypes = boundedCallees(sourceCallNode, target);
		}
		return receiverTypes;
	}

	/**
	 * Collects the bounding types of BoundedMethods among the callee port's targets that wrap the
	 * same method, plus the method's own parent for an instance method. Returns null when the
	 * target is not a method, or when nothing is bound and the method is not an instance method.
	 */
	private Set<ARType> boundedCallees(MethodInvocation sourceCallNode, ARType target) {
		
		Set<BoundedMethod> boundedMethods = new HashSet<BoundedMethod>();
		ARMethod invoked = null;
		if (target instanceof ARMethod) {
			invoked = unbound((ARMethod) target);
			boundedMethods = boundedMethodsFor(sourceCallNode, invoked);
		}

		Set<ARType> receiverTypes = null;

		if (!boundedMethods.isEmpty() || invoked != null && invoked.isInstanceMethod()) {
			receiverTypes = boundedMethods.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());

			if (invoked != null && invoked.isInstanceMethod()) {
				receiverTypes.add(invoked.getParent());
			}
		}
		return receiverTypes;
	}

	/**
	 * True only for a non-static, unbound class method called through a member expression.
	 */
	private static boolean isInstanceCallOnMember(MethodInvocation sourceCallNode, ARType target) {
		if (target instanceof ARMethod && ((ARMethod) target).isClassMethod() && sourceCallNode.getTarget() instanceof MemberExpression
				&& !(target instanceof BoundedMethod) && !((ARMethod) target).isStatic()) {
			return true;
		}
		return false;
	}

	/**
	 * A constructor whose parent is not a class is reported and gets an empty set, so no receiver
	 * is prepended.
	 */
	private Set<ARType> constructorClass(ARType target) {
		Set<ARType> constructorClass;
		ARType parent = target.getParent();
		if (parent instanceof ARClass) {
			constructorClass = Collections.singleton(parent);
		} else {
			messageSink.accept("Error can not fine Class of constructor: ARMethod" + target.toCode());
			constructorClass = Sets.newHashSet();
		}
		return constructorClass;
	}

	/**
	 * Re-expands the callee port as possibleTargets does and keeps the BoundedMethods that wrap
	 * invoked.
	 */
	private Set<BoundedMethod> boundedMethodsFor(MethodInvocation mi, ARMethod invoked) {
		return mi.getInDataPorts().get(0)
				.getConnection().getData()
				.stream()
				.map(this::possibleTargets)
				.reduce(new HashSet<ARType>(), Sets::union)
				.stream()
				.filter(t -> t instanceof BoundedMethod)
				.map(t -> (BoundedMethod) t)
				.filter(bm -> bm.getInvoked().equals(invoked))
				.collect(Collectors.toSet());
	}

	/**
	 * Strips a single BoundedMethod layer.
	 */
	private static ARMethod unbound(ARMethod method) {
		if (method instanceof BoundedMethod) {
			return ((BoundedMethod) method).getInvoked();
		}
		return method;
	}
}
