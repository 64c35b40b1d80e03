package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers calls to clone by building a synthetic body: allocate a copy, then copy fields or array
 * contents.
 */
public class CloneArraycopySummarizer implements NodeResolver {

    private static Symbol cloneName = Symbol.of("clone");
    private static final Signature cloneDescriptor = Signature.parse("()Ljava/lang/Object;");
    public static final MethodReference cloneRef = MethodReference.create(ConstantValue.OBJECT, cloneName, cloneDescriptor);

    private static final ConstantValue systemClass = ConstantValue.create(ClassTable.BOOTSTRAP, ClassName.fromString("Lcom/ibm/wala/model/java/lang/System"));
    private static final Symbol arraycopyName = Symbol.of("arraycopy");
    private static final Signature arraycopyDescriptor = Signature.parse("(Ljava/lang/Object;Ljava/lang/Object;)V");
    private static final MethodReference arraycopyRef = MethodReference.create(systemClass, arraycopyName, arraycopyDescriptor);
    private static final CallGraphEdge arraycopyCall = CallGraphEdge.create(3, arraycopyRef, DispatchKind.STATIC);



    /**
     * Caches one built result per method reference, so repeated resolves reuse the same
     * instructions.
     */
    private final Map<ConstantValue, ProgramInstruction> entries = new LinkedHashMap<>();
    private final InstructionFactory factory;

    public CloneArraycopySummarizer() {
        Language language = Languages.DEFAULT;
        factory = Language.FACTORY;
    }

    @Override
    public final ProgramInstruction resolve(CallGraphNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        assert canResolve(node);

        // canResolve guarantees this lookup is non-null, so later calls on method assume a result.
        final GraphMethod method = ScopeLookup.find(node.getContext());

        ProgramInstruction result;
        result = entries.get(method.getReference());
        // The first request for a method builds and stores its body; later requests return the
        // stored one.
        if (result == null) {
            Instruction[] instructions = buildStatements(method);
            result = new ResolvedNode(
                    node.getMethod(),
                    new InstructionSource(instructions, node.getMethod(), node.getContext()),
                    instructions,
                    DefaultOptions.get(),
                    null);
            entries.put(method.getReference(), result);
        }
        return result;


    }

    @Override
    public final BaseResult resolveBase(CallGraphNode node) {
        return resolve(node);
    }

    @Override
    public final boolean canResolve(CallGraphNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        // Only nodes whose method reference equals cloneRef are handled; everything else is
        // rejected.
        if (!node.getMethod().getReference().equals(cloneRef)) {
            return false;
        }
        CallingContext context = node.getContext();
        return ScopeLookup.find(context) != null;
    }

    @Override
    public final Iterator<Successor> successors(CallGraphNode node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }
        assert canResolve(node);
        CallingContext context = node.getContext();
        final GraphMethod method = ScopeLookup.find(context);
        // Lists one successor, the looked-up method reference at index 0, matching the allocation
        // in buildStatements.
        return new SingletonIterator<>(Successor.create(0, method.getReference()));
    }

    @Override
    public final Iterator<CallGraphEdge> calls(CallGraphNode node) {
        assert canResolve(node);
        // Every handled node reports the same single arraycopy call edge.
        return new SingletonIterator<>(arraycopyCall);
    }



    private Instruction[] buildStatements(GraphMethod method) {
        assert method != null;

        // Registers 0 and 1 are not allocated here; register 1 is read below as the clone source.
        int nextRegister = 2;

        // r2 receives the new object
        final int thisRegister = nextRegister++;
        List<Instruction> instrList = new ArrayList<>();

        Successor thisSuccessor = Successor.create(0, method.getReference());
        AllocationInstruction clone;
        if (method.isArrayClass()) {
            final int nullRegister = nextRegister++;
            // Stores the source array length into register 3, which later sizes every dimension of
            // the new array.
            instrList.add(factory.arrayLength(instrList.size(), 3, 1));


            // Each dimension uses register 3, so a 2-dimensional array gets sizes {r3, r3}.
            int[] indices = new int[((ArrayClass) method).getDimensions()];
            Arrays.fill(indices, 3);

            // r2 = new array of the same type and length
            clone = factory.newArray(instrList.size(), thisRegister, thisSuccessor, indices);
        } else {
            // r2 = new object of the same type
            clone = factory.newObject(instrList.size(),thisRegister, thisSuccessor);
        }
        instrList.add(clone);


        // replace arraycopy with simple reference copy for objects
        // arraycopy(src, clone)

        final int cloneRegister = nextRegister++;
        // Non-array types copy each declared field up the superclass chain, one get then one put
        // per field.
        if (!method.getReference().typeName.isArray()) {
            for (GraphMethod m = method; m != null; m = m.getSuperclass()) {
                // need instance field getter and then setters
                for (FieldInfo field : m.getDeclaredFields()) {
                    // A fresh register per field keeps the values apart; three fields use three
                    // new registers.
                    final int thisFieldRegister = nextRegister++;
                    instrList.add(factory.getField(instrList.size(), thisFieldRegister, 1, field.getFieldReference()));
                    instrList.add(factory.putField(instrList.size(), thisRegister, thisFieldRegister, field.getFieldReference()));
                }
            }
        } else {
            // Arrays instead pass source register 1 and the new register to the arraycopy call.
            instrList.add(factory.invoke(instrList.size(), new int[]{1, thisRegister}, cloneRegister, arraycopyCall, null));

        }

        // Returns register 2, the freshly allocated copy.
        instrList.add(factory.returnValue(instrList.size(), 2, false));
        Instruction[] instructions = new Instruction[instrList.size()];
        Iterator<Instruction> iter = instrList.iterator();
        for (int i = 0; i < instructions.length; i++) {
            instructions[i] = iter.next();
        }
        return instructions;
    }


    @Override
    public final boolean accepts(CallGraphNode node, GraphMethod method) {
        // Always false, so this resolver never claims a method through this check.
        return false;
    }

    @Override
    public final ResultWrapper wrap(CallGraphNode node) {
        return new ResultWrapper(resolve(node));
    }
}
