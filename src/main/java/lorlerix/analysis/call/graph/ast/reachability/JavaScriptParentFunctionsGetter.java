/*
 * Finds the names of functions whose bodies use a given identifier in one JavaScript file. The
 * constructor parses the file once, and findParents resets the result set and walks that tree with
 * this object as visitor. For each Name node equal to the child name, visit passes the enclosing
 * function's body source to NameGetter in DATA mode. NameGetter parses the same file again and
 * returns the functions whose body matches that source. Their names, except the child's own, go
 * into the shared set.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.AstParser;
import unnamed.DependencyException;
import unnamed.ParserWarmup;

public class JavaScriptParentFunctionsGetter implements NodeVisitor{

	
	
	
	private final AstRoot ast;
	
	/**
	 * Compared for exact equality with the identifier of every Name node in the tree.
	 */
	private final String childFunction;
	
	/**
	 * Replaced by each findParents call and filled by visit; it is null until findParents has run.
	 */
	private Set<String> names;
	
	/**
	 * Its parent directory is used as NameGetter's project root.
	 */
	private final String sourcePath;
	
	
	public JavaScriptParentFunctionsGetter(String childFunction, String sourcePath) {
		ast = AstParser.parse(sourcePath);
		this.childFunction = childFunction;
		this.sourcePath = sourcePath;
	}


	public Set<String> findParents() {
		names = new HashSet<String>();
		new ParserWarmup();// created for its side effects only
		// Rhino calls visit for every node, and visit always returns true, so nested nodes are
		// reached as well.
		ast.visit(this);
		return names;
	}
	
	
	
	@Override
	public boolean visit(AstNode node) {
        if (node instanceof Name) {
           if (((Name) node).getIdentifier().equals(childFunction)){   //TODO handle member functions and strings also
	           // A use at top level has no enclosing function, so it adds nothing.
	           FunctionNode enclosingFunction = node.getEnclosingFunction();
	           if (enclosingFunction != null){
	        	   try {
					// DATA mode selects functions by body source, so this finds the functions in a
					// fresh parse whose body equals this one, either exactly or after whitespace
					// is removed.
					NameGetter nameGetter = new NameGetter(enclosingFunction.getBody().toSource(),sourcePath,"DATA",
							new File(sourcePath).getParent());
					
					Set<Element> functions;
					// find returns null rather than an empty set when nothing matched, which is
					// why null is checked.
					if ((functions = nameGetter.find())!= null && functions.size() > 0){
						// Drops the child's own name, for instance when the identifier is used
						// inside its own body.
						List<String> otherNames = functions.stream().filter(x -> {
									if (!x.getName().equals(childFunction))
												return true;
									return false;})
								.map(x -> x.getName())
								.collect(Collectors.toList());
						
						// Names from several uses build up across the walk, and the set removes
						// duplicates.
						names.addAll(otherNames);
					}
					
	        	   } catch (IOException|DependencyException e) {
	        	}
	           }	
           }
        }
        return true;
	}

}
