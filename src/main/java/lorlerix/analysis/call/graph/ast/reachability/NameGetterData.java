package lorlerix.analysis.call.graph.ast.reachability;

import java.io.IOException;

import org.apache.commons.text.similarity.LevenshteinDistance;

import unnamed.DependencyException;
import unnamed.FuzzyMatcher;

/**
 * Replaces the whitespace-insensitive equality with fuzzy matching based on Levenshtein distance.
 */
public class NameGetterData extends NameGetter {
	
	public NameGetterData(String key,String sourcePath,String type,String projectRoot) throws IOException, DependencyException {
		super(key,sourcePath,type,projectRoot);
	}
	
	
	@Override
	protected final boolean matchesSource(String keyPart,String elementPart){
		
		double threshold = 0.1d;
		
		FuzzyMatcher m = new FuzzyMatcher();
		
		String key = keyPart.replaceAll("\r|\n|\t| ", "");
		String part =elementPart.replaceAll("\r|\n|\t| ", "");
		
		LevenshteinDistance alg = new LevenshteinDistance();
		// Distance is taken on the raw strings, whitespace included, while the ratios below use
		// the stripped ones.
		Integer he = alg.apply(keyPart,elementPart);
		
		// Any of the three tests is enough; the ratio test needs the distance to be small relative
		// to both stripped strings.
		if ((m.distanceRatio(key, he) <= threshold && m.distanceRatio(part, he) <= threshold)||m.similarEnough(key,part,alg)|| m.closeEnough(keyPart, elementPart,alg)){
			return true;
		}
		return false;
	}
	
}
