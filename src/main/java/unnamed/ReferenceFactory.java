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
	private final AnalysisOptions options;
	private final IClassHierarchy classHierarchy;
	private final ClassBasedInstanceKeys classBasedKeys;

    public ReferenceFactory(AnalysisOptions options, IClassHierarchy classHierarchy) {
		this.options = options;
		this.classHierarchy = classHierarchy;
		classBasedKeys = new ClassBasedInstanceKeys(options, classHierarchy);
	}

	@Override
	public final InstanceKey getInstanceKeyForAllocation(CGNode node, NewSiteReference allocation) {
		// An unresolvable allocation yields null, and the caller gets no reference for it.
		IClass target = options.getClassTargetSelector().getAllocatedTarget(node, allocation);
		if (target == null) {
			return null;
		}

		CGNode decoratedNode = node;
		// Nodes in receiver-instance and caller contexts are swapped for a recursive node when one exists; otherwise the
		// original node stays.
		if (node.getContext().isA(ReceiverInstanceContext.class) || node.getContext().isA(CallerContext.class)) {
			CGNode recursiveNode = ContainerContextSelector.findNodeRecursiveMatchingContext(node.getMethod(), node.getContext());
			if (recursiveNode != null) decoratedNode = recursiveNode;
		}

		if (target.isArrayClass()) {
			IR ir = node.getIR();
			// Assumes this site is allocated in the IR; if not, the index is -1 and the lookup throws.
			Integer instructionIndex = ir.getNewInstructionIndex(allocation);
			SSANewInstruction newInstruction = (SSANewInstruction)ir.getInstructions()[instructionIndex];
			int lengthValue = newInstruction.getUse(0);
			// the array length of this allocation must be the constant 0
			if (ir.getSymbolTable().isIntegerConstant(lengthValue) && ir.getSymbolTable().getIntValue(lengthValue) == 0) {
				if (options.getHandleZeroLengthArray()) {
					// With zero-length arrays not handled, such a target still gets a DirectReference, the
					// same as every non-array target.
					return new ZeroLengthArrayInNode(decoratedNode, allocation, target);
				} else {
					return new NormalAllocationInNode(decoratedNode, allocation, target);
				}
			}
		}
		return new NormalAllocationInNode(decoratedNode, allocation, target);
	}

	@Override
	public final InstanceKey getInstanceKeyForMultiNewArray(CGNode node, NewSiteReference allocation, int index) {
		// The resolved target must be an ArrayClass, or the cast throws ClassCastException.
		ArrayClass target = (ArrayClass)options.getClassTargetSelector().getAllocatedTarget(node, allocation);
		if (target == null) {
			return null;
		}
		// Unlike getInstanceKeyForAllocation, the node is used as given, with no recursive node.
		return new MultiNewArrayInNode(node, allocation, target, index);
	}

	@Override
	public final <T> InstanceKey getInstanceKeyForConstant(TypeReference type, T ref) {
		// The class is resolved the same way in both branches; the flag only decides whether the
		// ref key is kept in the reference.
		if (options.getUseConstantSpecificKeys()) {
			IClass target = classHierarchy.lookupClass(type);
			return new ConstantKey<T>(ref, target);
		} else {
			IClass target = classHierarchy.lookupClass(type);
			return new ConcreteTypeKey(target);
		}
	}

	@Override
	public final InstanceKey getInstanceKeyForPEI(CGNode node, ProgramCounter instruction, TypeReference type) {
		return classBasedKeys.getInstanceKeyForPEI(node, instruction, type);
	}

	@Override
	public final InstanceKey getInstanceKeyForMetadataObject(Object key, TypeReference type) {
		return classBasedKeys.getInstanceKeyForMetadataObject(key, type);
	}
}
