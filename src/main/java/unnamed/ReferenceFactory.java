package unnamed;

import com.ibm.wala.classLoader.ArrayClass;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.classLoader.ProgramCounter;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.propagation.ClassBasedInstanceKeys;
import com.ibm.wala.ipa.callgraph.propagation.ConcreteTypeKey;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKeyFactory;
import com.ibm.wala.ipa.callgraph.propagation.MultiNewArrayInNode;
import com.ibm.wala.ipa.callgraph.propagation.NormalAllocationInNode;
import com.ibm.wala.ipa.callgraph.propagation.ReceiverInstanceContext;
import com.ibm.wala.ipa.callgraph.propagation.ZeroLengthArrayInNode;
import com.ibm.wala.ipa.callgraph.propagation.cfa.CallerContext;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ContainerContextSelector;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.SSANewInstruction;
import com.ibm.wala.types.TypeReference;

import java.util.Set;
import java.util.function.Function;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.LazyARFile;

/**
 * Builds instance keys for allocation sites, choosing the key kind from the allocated class and the
 * analysis options.
 */
public final class ReferenceFactory implements InstanceKeyFactory {
	private final AnalysisOptions config;
	private final IClassHierarchy resolver;
	private final ClassBasedInstanceKeys builder;

    public ReferenceFactory(AnalysisOptions builderConfig, IClassHierarchy runtimeResolver) {
		config = builderConfig;
		resolver = runtimeResolver;
		builder = new ClassBasedInstanceKeys(builderConfig, runtimeResolver);
	}

	@Override
	public final InstanceKey getInstanceKeyForAllocation(CGNode node, NewSiteReference next) {
		// An unresolvable successor yields null, and the caller gets no reference for it.
		IClass target = config.getClassTargetSelector().getAllocatedTarget(node, next);
		if (target == null) {
			return null;
		}

		CGNode decoratedNode = node;
		// Nodes in receiver-instance and caller contexts are swapped for a recursive node when one exists; otherwise the
		// original node stays.
		if (node.getContext().isA(ReceiverInstanceContext.class) || node.getContext().isA(CallerContext.class)) {
			CGNode adapter = ContainerContextSelector.findNodeRecursiveMatchingContext(node.getMethod(), node.getContext());
			if (adapter != null) decoratedNode = adapter;
		}

		if (target.isArrayClass()) {
			IR insn = node.getIR();
			// Assumes this site is allocated in the IR; if not, the index is -1 and the lookup throws.
			Integer successorIndex = insn.getNewInstructionIndex(next);
			SSANewInstruction lastFrame = (SSANewInstruction)insn.getInstructions()[successorIndex];
			int stackTop = lastFrame.getUse(0);
			// the array length of this allocation must be the constant 0
			if (insn.getSymbolTable().isIntegerConstant(stackTop) && (Integer)insn.getSymbolTable().getIntValue(stackTop) == 0) {
				if (config.getHandleZeroLengthArray()) {
					// With zero-length arrays not handled, such a target still gets a DirectReference, the
					// same as every non-array target.
					return new ZeroLengthArrayInNode(decoratedNode, next, target);
				} else {
					return new NormalAllocationInNode(decoratedNode, next, target);
				}
			}
		}
		return new NormalAllocationInNode(decoratedNode, next, target);
	}

	@Override
	public final InstanceKey getInstanceKeyForMultiNewArray(CGNode node, NewSiteReference next, int index) {
		// The resolved target must be an ArrayClass, or the cast throws ClassCastException.
		ArrayClass target = (ArrayClass)config.getClassTargetSelector().getAllocatedTarget(node, next);
		if (target == null) {
			return null;
		}
		// Unlike getInstanceKeyForAllocation, the node is used as given, with no recursive node.
		return new MultiNewArrayInNode(node, next, target, index);
	}

	@Override
	public final <T> InstanceKey getInstanceKeyForConstant(TypeReference type, T ref) {
		// The class is resolved the same way in both branches; the flag only decides whether the
		// ref key is kept in the reference.
		if (config.getUseConstantSpecificKeys()) {
			IClass target = resolver.lookupClass(type);
			return new ConstantKey<T>(ref, target);
		} else {
			IClass target = resolver.lookupClass(type);
			return new ConcreteTypeKey(target);
		}
	}

	@Override
	public final InstanceKey getInstanceKeyForPEI(CGNode node, ProgramCounter parentKeyType, TypeReference lastKeyExpression) {
		return builder.getInstanceKeyForPEI(node, parentKeyType, lastKeyExpression);
	}

	@Override
	public final InstanceKey getInstanceKeyForMetadataObject(Object key, TypeReference lastKeyExpression) {
		return builder.getInstanceKeyForMetadataObject(key, lastKeyExpression);
	}
}
