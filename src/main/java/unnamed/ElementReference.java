/*
 * Holds the file, class and member of a vulnerable element and decides whether an AR type is that
 * element. Equality and hashing use only filePath, className and member, so references that differ
 * in versionMatcher or in their recorded results compare equal.
 */
package unnamed;

import java.util.Objects;

import com.google.common.base.Strings;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A vulnerable element: the file, class and member that name it, matched against AR types. While a
 * Python element is resolved against its library's sources, the same class records what was found.
 * A member may be a path of nested names, innermost first and joined with '#' (meth#Klass).
 */
public final class ElementReference {
    public boolean hasFile;
    public boolean hasClass;
    public String filePath;
    public String className;
    public String member;
    private VersionMatcher versionMatcher;

    public boolean found;
    public boolean typeAccessible;
    public boolean syntaxError;
    public boolean parseFailed;
    public String path;
    public String typeName;
    public String matchedName;
    public String errorMessage;

    public ElementReference() {
    }

    public ElementReference(String filePath, String className, String member) {
        this(filePath, className, member, null);
    }

    public ElementReference(String filePath, String className, String member, VersionMatcher versionMatcher) {
        this.filePath = filePath;
        this.className = className;
        this.member = member;
        this.versionMatcher = versionMatcher;
        // Both flags are fixed here; the no-argument constructor leaves them false and every
        // reference field null.
        this.hasFile = !Strings.isNullOrEmpty(filePath);
        this.hasClass = !Strings.isNullOrEmpty(className);
    }

    public boolean matches(ARType type) {
        // The file check comes first and applies to every case below it.
        if (hasFile && !fileMatches(type)) {
            return false;
        }
        if (hasClass) {
            ARType cls = type.getARClass();
            if (cls == null || !className.equals(cls.getName())) {
                return false;
            }
            // a property is matched by its accessors
            return Strings.isNullOrEmpty(member) ? cls == type : member.equals(type.getName())
                    || ("get_" + member).equals(type.getName()) || ("set_" + member).equals(type.getName());
        }
        // Without class or member, only a file matches, and only the named file when hasFile
        // holds.
        if (Strings.isNullOrEmpty(member)) {
            return type instanceof ARFile;
        }
        ARType current = type;
        // For "meth#Klass", the type must be named meth and its parent Klass, and that parent's
        // parent must be an ARFile; member "f" matches only an f whose parent is a file.
        for (String name : member.split("#")) {
            if (current == null || current instanceof ARFile || !name.equals(current.getName())) {
                return false;
            }
            current = current.getParent();
        }
        return current instanceof ARFile;
    }

    private boolean fileMatches(ARType type) {
        ARFile file = type.getARFile();
        if (file == null || file.getFilepath() == null) {
            return false;
        }
        if (versionMatcher != null) {
            // A version matcher, when given, takes the place of exact path comparison.
            return versionMatcher.matches(filePath, file.getFilepath());
        }
        // Both paths are made canonical, so an I/O failure here surfaces as UncheckedIOException.
        return CommandResolver.canonicalize(filePath).equals(CommandResolver.canonicalize(file.getFilepath()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementReference)) return false;
        ElementReference other = (ElementReference) o;
        return Objects.equals(filePath, other.filePath) && Objects.equals(className, other.className)
                && Objects.equals(member, other.member);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filePath, className, member);
    }
}
