package unnamed;

import java.util.Set;
import java.util.function.Function;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.LazyARFile;

/**
 * Builds call graph references, choosing the reference kind from the resolved target and the
 * BuilderConfig flags.
 */
public final class ReferenceFactory implements GraphReferenceFactory {
	private final BuilderConfig config;
	private final RuntimeResolver resolver;
	private final ReferenceBuilder builder;

    public ReferenceFactory(BuilderConfig builderConfig, RuntimeResolver runtimeResolver) {
		config = builderConfig;
		resolver = runtimeResolver;
		builder = new ReferenceBuilder(builderConfig, runtimeResolver);
	}

	@Override
	public final GraphReference create(CallGraphNode node, Successor next) {
		// An unresolvable successor yields null, and the caller gets no reference for it.
		GraphMethod target = config.targetResolver.resolve(node, next);
		if (target == null) {
			return null;
		}

		CallGraphNode decoratedNode = node;
		// Proxy and stub methods are swapped for an adapter node when one exists; otherwise the
		// original node stays.
		if (node.getMethod() instanceof ProxyMethod || node.getMethod() instanceof StubMethod) {
			CallGraphNode adapter = NodeAdapters.adapt(node.getContext(), node.getMethod());
			if (adapter != null) decoratedNode = adapter;
		}

		if (target.isDynamic()) {
			ProgramInstruction insn = node.getInstruction();
			// Assumes this successor was recorded on the instruction; if not, unboxing the null
			// index throws NullPointerException.
			Integer successorIndex = insn.successorIndices.get(next);
			StackFrame lastFrame = (StackFrame)insn.frames[successorIndex];
			int stackTop = lastFrame.valueAt(0);
			// the frame leading to this successor must hold a known stack value of kind 0
			if (insn.stackTypes.containsKey(stackTop) && (Integer)insn.stackTypes.get(stackTop) == 0) {
				if (config.dynamicReferences) {
					// With dynamicReferences off, such a target still gets a DirectReference, the
					// same as every non-dynamic target.
					return new DynamicReference(decoratedNode, next, target);
				} else {
					return new DirectReference(decoratedNode, next, target);
				}
			}
		}
		return new DirectReference(decoratedNode, next, target);
	}

	@Override
	public final GraphReference createIndexed(CallGraphNode node, Successor next, int index) {
		// The resolved target must be an IndexedMethod, or the cast throws ClassCastException.
		IndexedMethod target = (IndexedMethod)config.targetResolver.resolve(node, next);
		if (target == null) {
			return null;
		}
		// Unlike create, the node is used as given, with no adapter for proxy or stub methods.
		return new IndexedReference(node, next, target, index);
	}

	@Override
	public final <T> GraphReference createGeneric(ConstantValue type, T ref) {
		// The class is resolved the same way in both branches; the flag only decides whether the
		// ref key is kept in the reference.
		if (config.keepReferenceKeys) {
			GraphClass target = resolver.resolveClass(type);
			return new KeyedClassReference<T>(ref, target);
		} else {
			GraphClass target = resolver.resolveClass(type);
			return new ClassReference(target);
		}
	}

	@Override
	public final GraphReference createWith(CallGraphNode node, KeyType parentKeyType, ConstantValue lastKeyExpression) {
		return builder.buildWith(node, parentKeyType, lastKeyExpression);
	}

	@Override
	public final GraphReference createFromObject(Object key, ConstantValue lastKeyExpression) {
		return builder.buildFromObject(key, lastKeyExpression);
	}
}
