/*
 * Parses one JavaScript file and collects the function nodes that a key selects, in one of three
 * modes. LINE takes functions whose line span contains the key as a line number. METHOD takes
 * functions whose name equals the key. DATA takes functions whose body source equals the key or
 * passes matchesSource. find resets the match set, walks the tree with this visitor, and then
 * calls toElements. toElements thins the matches by how their line ranges nest and turns them into
 * Element values that carry name, lines, body source and the file's path relative to the project
 * root.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.DependencyException;
import unnamed.JsAstParser;
import unnamed.ParserWarmup;

public class NameGetter implements NodeVisitor {
	
	
	
	public NameGetter(String key,String sourcePath,String type,String projectRoot) throws IOException, DependencyException {
		
		File file = new File(sourcePath);
		rootAst = JsAstParser.parseFile(file.getCanonicalPath(), file.getName());		
		this.key = key;
		// type must be the exact name of a Type constant, otherwise valueOf throws
		// IllegalArgumentException.
		this.type = Type.valueOf(type);
		
		
		// Both paths become normalized URIs so that relativize can strip the root; for example,
		// root /proj (an existing directory) and file /proj/sub/app.js give sub/app.js.
		relativePath =  new File(projectRoot).toURI().normalize().relativize(new File(sourcePath).toURI().normalize()).getPath().toString();
	}

	private final Type type;
	private final AstRoot rootAst;
	/**
	 * Read according to type: a decimal line number for LINE, a function name for METHOD, body
	 * source for DATA.
	 */
	private String key = null;
	/**
	 * Filled by visit during find; it is null until find runs.
	 */
	private Set<FunctionNode> matchedFunctions;
	private String relativePath;

	
	
	
	public Set<Element> find(){
		matchedFunctions = new HashSet<>();
		new ParserWarmup();// created for its side effects only
		rootAst.visit(this);
		return toElements(matchedFunctions);
	}
	
	
	
	
	
	/**
	 * When a later match lies inside the line range of a kept one, the kept one is swapped for the
	 * inner one. For example, if 1–20 is kept and 5–8 arrives, only 5–8 remains. When the new
	 * match instead encloses a kept one, it is not added. Returns null rather than an empty set
	 * when nothing matched.
	 */
	private Set<Element> toElements(Set<FunctionNode> functions){
		Set<Element> elements = null;
		Set<FunctionNode> filtered = new HashSet<>();
		boolean add = false;
		FunctionNode toRemove;
		for (FunctionNode func : functions){
			if (filtered.size() == 0){
				filtered.add(func);
				continue;
			}
			add = true;
			toRemove = null;
			for (FunctionNode addedFunc : filtered){
				if (func.getBaseLineno() >= addedFunc.getBaseLineno() &&  func.getEndLineno() <= addedFunc.getEndLineno()){
					toRemove = addedFunc;
					break;
				}
				else{
					if (addedFunc.getBaseLineno() >= func.getBaseLineno() && addedFunc.getEndLineno() <= func.getEndLineno()){
						add = false;
					}
				}
			}
			
			if (add){
				filtered.add(func);
			}
			
			if (toRemove != null){
				filtered.remove(toRemove);
				filtered.add(func);
			}
		}
		
		if (filtered.size() > 0)
		{
			elements = new HashSet<>();
			for (FunctionNode func : filtered){
				// The body source fills both source arguments of Element.
				elements.add(new Element(func.getName(),func.getBaseLineno(),func.getEndLineno(),func.getBody().toSource(),
										func.getBody().toSource(),relativePath));
			}
		}
		
		return elements;
		
	}
	
	

	
	
	@Override
	public boolean visit(AstNode node) {
		
        if (node instanceof FunctionNode) {
        	FunctionNode function = (FunctionNode) node;
        	if (type.equals(Type.LINE)){
        		int start = function.getBaseLineno();
        		int end = function.getEndLineno();
        		// In LINE mode the key must parse as an integer, or NumberFormatException is
        		// thrown during the walk. With key "12", functions spanning 10–15 and 11–13 both
        		// match, and toElements then keeps the inner one.
        		Integer line = new Integer(key);
        		if (start <= line && end >= line){
        			matchedFunctions.add(function);
        		}
        	}
        	else if (type.equals(Type.METHOD)){
        		// Exact name comparison; every function with that name matches.
        		if (function.getName().equals(key)){
        			matchedFunctions.add(function);
        		}
        	}
        	else if (type.equals(Type.DATA)){
        		
        		String bodySource = function.getBody().toSource();
        		// A DATA key of at most 10 characters therefore never matches any function.
        		if (key.length() > 10 ){// short keys are not compared
        			if (bodySource.equals(key)){
	        			matchedFunctions.add(function);
	        		}
	        		
	        		// An overridable, looser test; a function that passes both checks is stored
	        		// once because the set holds it.
	        		if (matchesSource(key,bodySource)){
	        			matchedFunctions.add(function);
	        		}
        		}
	        	
        	}
        }

        return true;
	}


	protected boolean matchesSource(String keyPart,String elementPart) {
		
		// Carriage returns, newlines, tabs and spaces are removed from both sides, so "a = 1;" and
		// "a=1;" compare equal.
		if (keyPart.replaceAll("\r|\n|\t| ", "").equals(elementPart.replaceAll("\r|\n|\t| ", ""))){
			return true;
		}
		return false;
		
	}
}
