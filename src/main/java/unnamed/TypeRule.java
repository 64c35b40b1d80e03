package unnamed;

import com.ibm.wala.analysis.reflection.ClassNewInstanceContextInterpreter;
import com.ibm.wala.analysis.reflection.JavaTypeContext;
import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextSelector;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.util.intset.EmptyIntSet;
import com.ibm.wala.util.intset.IntSet;
import com.ibm.wala.util.intset.IntSetUtil;

/**
 * Context selector that turns a call of Class.newInstance() on a constant, concrete class into a
 * type context for that class.
 */
public final class TypeRule implements ContextSelector {

   private final static IntSet receiverParameter = IntSetUtil.make(new int[1]);

   @Override
   public final Context getCalleeTarget(CGNode node, CallSiteReference site, IMethod callee, InstanceKey[] args) {
      Object receiver;
      IClass type;
      // Returns null (no match) unless the callee is Class.newInstance() and args[0] is a constant
      // class that is neither abstract nor an interface; args must hold at least one element.
      if (!callee.getReference().equals(ClassNewInstanceContextInterpreter.CLASS_NEW_INSTANCE_REF) || !((receiver = args[0]) instanceof ConstantKey && ((ConstantKey) receiver).getValue() instanceof IClass) || (type = (IClass)((ConstantKey)args[0]).getValue()).isAbstract() || type.isInterface()){
         return null;
      } else {
         return new JavaTypeContext( new PointType(type) ) ;
      }
   }

   @Override
   public final IntSet getRelevantParameters(CGNode node, CallSiteReference site) {
      // Calls of Class.newInstance() get the shared single-entry state; every other node falls back to the
      // default set.
      if (ClassNewInstanceContextInterpreter.CLASS_NEW_INSTANCE_REF.equals(site.getDeclaredTarget())) {
         return receiverParameter;
      } else {
         return EmptyIntSet.instance;
      }
   }
}
