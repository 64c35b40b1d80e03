/*
 * Supplies synthetic IR for Object's clone when the node's context names a concrete class, so
 * analysis sees a body copying the receiver into a fresh object of that class. getIR builds
 * instructions with buildStatements on the first request per class, wraps them in an induced
 * control-flow graph and caches the result. getDU, getCFG, getNumberOfStatements and both field
 * iterators derive from that cached IR. Array classes get a length read, a new array and a call to
 * a modeled arraycopy; other classes get a get/put pair per instance field up the superclass
 * chain. Callers check understands before the other methods.
 */
package unnamed;

import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.cfg.InducedCFG;
import com.ibm.wala.classLoader.ArrayClass;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.ContextUtil;
import com.ibm.wala.ipa.callgraph.propagation.SSAContextInterpreter;
import com.ibm.wala.ipa.summaries.SyntheticIR;
import com.ibm.wala.shrike.shrikeBT.IInvokeInstruction;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.IRView;
import com.ibm.wala.ssa.ISSABasicBlock;
import com.ibm.wala.ssa.SSAFieldAccessInstruction;
import com.ibm.wala.ssa.SSAGetInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.SSAInstructionFactory;
import com.ibm.wala.ssa.SSANewInstruction;
import com.ibm.wala.ssa.SSAOptions;
import com.ibm.wala.ssa.SSAPutInstruction;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.Descriptor;
import com.ibm.wala.types.FieldReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.NonNullSingletonIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloneArraycopySummarizer implements SSAContextInterpreter {

    private static Atom cloneName = Atom.findOrCreateUnicodeAtom("clone");
    private static final Descriptor cloneDescriptor = Descriptor.findOrCreateUTF8("()Ljava/lang/Object;");
    /**
     * Declared on Object, so only nodes whose method reference is Object's own clone match in
     * understands.
     */
    public static final MethodReference cloneRef = MethodReference.findOrCreate(TypeReference.JavaLangObject, cloneName, cloneDescriptor);

    private static final TypeReference systemClass = TypeReference.findOrCreate(ClassLoaderReference.Primordial, TypeName.string2TypeName("Lcom/ibm/wala/model/java/lang/System"));
    private static final Atom arraycopyName = Atom.findOrCreateUnicodeAtom("arraycopy");
    private static final Descriptor arraycopyDescriptor = Descriptor.findOrCreateUTF8("(Ljava/lang/Object;Ljava/lang/Object;)V");
    private static final MethodReference arraycopyRef = MethodReference.findOrCreate(systemClass, arraycopyName, arraycopyDescriptor);
    /**
     * Static call with program counter 3; it appears in array bodies and is what iterateCallSites
     * reports.
     */
    private static final CallSiteReference arraycopyCall = CallSiteReference.make(3, arraycopyRef, IInvokeInstruction.Dispatch.STATIC);



    /**
     * Caches one built result per class reference, so repeated resolves reuse the same
     * instructions.
     */
    private final Map<TypeReference, IR> entries = new LinkedHashMap<>();
    private final SSAInstructionFactory factory;

    public CloneArraycopySummarizer() {
        factory = Language.JAVA.instructionFactory();
    }

    @Override
    public final IR getIR(CGNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        assert understands(node);

        // understands guarantees this lookup is non-null, so later calls on concreteClass assume a result.
        final IClass concreteClass = ContextUtil.getConcreteClassFromContext(node.getContext());

        IR result;
        result = entries.get(concreteClass.getReference());
        // The first request for a class builds and stores its body; later requests return the
        // stored one.
        if (result == null) {
            SSAInstruction[] instructions = buildStatements(concreteClass);
            // The stored IR keeps the method and context of the first node that asked for this
            // class; later nodes with the same class reuse it unchanged.
            result = new SyntheticIR(
                    node.getMethod(), node.getContext(),
                    new InducedCFG(instructions, node.getMethod(), node.getContext()),
                    instructions,
                    SSAOptions.defaultOptions(),
                    null);
            entries.put(concreteClass.getReference(), result);
        }
        return result;


    }

    @Override
    public final IRView getIRView(CGNode node) {
        return getIR(node);
    }

    @Override
    public final boolean understands(CGNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        if (!node.getMethod().getReference().equals(cloneRef)) {
            return false;
        }
        // Both must hold: the method is cloneRef and the context yields a concrete class, which
        // getIR and iterateNewSites depend on.
        return ContextUtil.getConcreteClassFromContext(node.getContext()) != null;
    }

    @Override
    public final Iterator<NewSiteReference> iterateNewSites(CGNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        assert understands(node);
        final IClass concreteClass = ContextUtil.getConcreteClassFromContext(node.getContext());
        // Lists one successor, the looked-up class reference at index 0, matching the allocation
        // in buildStatements.
        return new NonNullSingletonIterator<>(NewSiteReference.make(0, concreteClass.getReference()));
    }

    @Override
    public final Iterator<CallSiteReference> iterateCallSites(CGNode node) {
        // Reports arraycopyCall for every understood node, array class or not.
        assert understands(node);
        return new NonNullSingletonIterator<>(arraycopyCall);
    }



    private SSAInstruction[] buildStatements(IClass concreteClass) {
        assert concreteClass != null;

        // Value 1 is the receiver being cloned, so new values start at 2.
        int nextRegister = 2;

        // r2 receives the new object
        final int thisRegister = nextRegister++;
        // Each instruction takes instrList.size() as its index, so indices match positions in the
        // final array InducedCFG reads.
        List<SSAInstruction> instrList = new ArrayList<>();

        NewSiteReference newSite = NewSiteReference.make(0, concreteClass.getReference());
        SSANewInstruction clone;
        if (concreteClass.isArrayClass()) {
            // Incrementing reserves value 3, which the array-length instruction writes from value
            // 1.
            final int nullRegister = nextRegister++;
            instrList.add(factory.ArrayLengthInstruction(instrList.size(), 3, 1));


            // Every dimension uses value 3, the outer length; a two-dimensional class passes {3,
            // 3}.
            int[] indices = new int[((ArrayClass) concreteClass).getDimensionality()];
            Arrays.fill(indices, 3);

            // r2 = new array of the same type and length
            clone = factory.NewInstruction(instrList.size(), thisRegister, newSite, indices);
        } else {
            // r2 = new object of the same type
            clone = factory.NewInstruction(instrList.size(),thisRegister, newSite);
        }
        instrList.add(clone);


        // replace arraycopy with simple reference copy for objects
        // arraycopy(src, clone)

        final int cloneRegister = nextRegister++;
        if (!concreteClass.getReference().getName().isArrayType()) {
            // Subclass fields come first: for B extends A, B declaring y and A declaring x, the
            // body is new, get y into 4, put y, get x into 5, put x, return.
            for (IClass c = concreteClass; c != null; c = c.getSuperclass()) {
                // need instance field getter and then setters
                for (IField field : c.getDeclaredInstanceFields()) {
                    final int thisFieldRegister = nextRegister++;
                    // Reads the field from value 1 into a fresh value, then writes it to the same
                    // field of value 2.
                    instrList.add(factory.GetInstruction(instrList.size(), thisFieldRegister, 1, field.getReference()));
                    instrList.add(factory.PutInstruction(instrList.size(), thisRegister, thisFieldRegister, field.getReference()));
                }
            }
        } else {
            // Passes the source (1) and the new array (2), giving array bodies four instructions:
            // length, new, invoke, return.
            instrList.add(factory.InvokeInstruction(instrList.size(), new int[]{1, thisRegister}, cloneRegister, arraycopyCall, null));

        }

        // Returns value 2, the new object; false marks it as not primitive.
        instrList.add(factory.ReturnInstruction(instrList.size(), 2, false));
        SSAInstruction[] instructions = new SSAInstruction[instrList.size()];
        Iterator<SSAInstruction> iter = instrList.iterator();
        for (int i = 0; i < instructions.length; i++) {
            instructions[i] = iter.next();
        }
        return instructions;
    }


    @Override
    public final boolean recordFactoryType(CGNode node, IClass klass) {
        // Always false, so this resolver never claims a class through this check.
        return false;
    }

    @Override
    public final DefUse getDU(CGNode node) {
        // A new DefUse is built on every call over the cached IR.
        return new DefUse(getIR(node));
    }

    @Override
    public final int getNumberOfStatements(CGNode node) {
        // Four for array classes, otherwise two plus two per instance field along the superclass
        // chain.
        return getIR(node).getInstructions().length;
    }

    @Override
    public final ControlFlowGraph<SSAInstruction, ISSABasicBlock> getCFG(CGNode node) {
        return getIR(node).getControlFlowGraph();
    }

    @Override
    public final Iterator<FieldReference> iterateFieldsRead(CGNode node) {
        return fields(node, SSAGetInstruction.class);
    }

    @Override
    public final Iterator<FieldReference> iterateFieldsWritten(CGNode node) {
        return fields(node, SSAPutInstruction.class);
    }

    /**
     * The fields that the built body's instructions of the given kind access.
     */
    private Iterator<FieldReference> fields(CGNode node, Class<? extends SSAFieldAccessInstruction> kind) {
        // Array bodies hold no field accesses, so both iterators are empty for array classes.
        List<FieldReference> fields = new ArrayList<>();
        for (SSAInstruction instruction : getIR(node).getInstructions()) {
            if (kind.isInstance(instruction)) {
                fields.add(((SSAFieldAccessInstruction) instruction).getDeclaredField());
            }
        }
        return fields.iterator();
    }
}
