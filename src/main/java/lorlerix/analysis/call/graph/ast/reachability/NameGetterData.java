/*
 * Loosens NameGetter's DATA-mode matching. The overridden matchesSource accepts a function body
 * when the Levenshtein distance between the raw key and the raw body is small relative to both
 * whitespace-stripped strings. It also accepts the body when FuzzyMatcher's similarEnough or
 * closeEnough test passes.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.IOException;

import org.apache.commons.text.similarity.LevenshteinDistance;

import unnamed.DependencyException;
import unnamed.FuzzyMatcher;

public class NameGetterData extends NameGetter {
	
	public NameGetterData(String key,String sourcePath,String type,String projectRoot) throws IOException, DependencyException {
		super(key,sourcePath,type,projectRoot);
	}
	
	
	@Override
	protected final boolean matchesSource(String keyPart,String elementPart){
		
		// Upper bound that both distanceRatio results must stay within.
		double threshold = 0.1d;
		
		FuzzyMatcher matcher = new FuzzyMatcher();
		
		String strippedKey = keyPart.replaceAll("\r|\n|\t| ", "");
		String strippedPart =elementPart.replaceAll("\r|\n|\t| ", "");
		
		LevenshteinDistance levenshtein = new LevenshteinDistance();
		// The distance is taken on the unstripped strings, while distanceRatio receives the
		// stripped ones.
		Integer distance = levenshtein.apply(keyPart,elementPart);
		
		if ((matcher.distanceRatio(strippedKey, distance) <= threshold && matcher.distanceRatio(strippedPart, distance) <= threshold)||matcher.similarEnough(strippedKey,strippedPart,levenshtein)|| matcher.closeEnough(keyPart, elementPart,levenshtein)){
			return true;
		}
		return false;
	}
	
}
