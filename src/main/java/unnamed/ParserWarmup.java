package unnamed;

/**
 * Created before a tree is visited, for its side effects only; it has none left.
 */
public class ParserWarmup {
}
