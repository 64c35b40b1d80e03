package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;

/**
 * Finds a method node in the call graph by its full name.
 */
public final class NodeLookup {

    /**
     * find the class node in the class hierarchy.
     */
    public static IClass findNode(IClassHierarchy classHierarchy, String fullName) {
        return classHierarchy.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Application, "L" + fullName.replace('.', '/')));
    }

    /** The first method named member declared by the class; null without one. */
    public static IMethod findMethod(IClassHierarchy classHierarchy, String className, String member) {
        IClass cls = findNode(classHierarchy, className);
        return cls == null || member == null ? null : cls.getDeclaredMethods().stream()
                .filter(m -> m.getName().equals(Atom.findOrCreateUnicodeAtom(member))).findFirst().orElse(null);
    }

}
