/*
 * Runs nm --extern-only on a file in a fixed working directory and sorts symbols by their nm type
 * letter into two public sets. The sets are never cleared, so repeated calls accumulate symbols
 * from several files.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class SymbolLister extends CommandRunner {
    public Set<String>
            externalSymbols = new HashSet<String>(),
            definedSymbols = new HashSet<String>();

    public SymbolLister(String workingDirectory) {
        super("nm", new File(workingDirectory));
    }

    public final void readSymbols(String path) {
        //First list the external symbols
        String list = execute("--extern-only " + path);

        //Then parse the return value and populate externalSymbols and definedSymbols
        StringTokenizer st = new StringTokenizer(list);
        // Each flag marks that the next whitespace-separated token is a symbol name following a U
        // or T letter. For example, output "U printf 0000000000000000 T main" puts printf in
        // externalSymbols and main in definedSymbols.
        boolean extractingUndef = false;
        boolean extractingDefined = false;
        while (st.hasMoreTokens()) {
            final String temp = st.nextToken();
            // The flag is consumed before the letter tests below, so a symbol literally named U or
            // T is stored and also arms the next token.
            if (extractingUndef == true) {
                externalSymbols.add(temp);
                extractingUndef = false;
            }
            if (extractingDefined == true) {
                definedSymbols.add(temp);
                extractingDefined = false;
            }
            if (temp.equals("U")) {
                //The next token will be an undefined symbol
                extractingUndef = true;
            }
            // Any other type letter, such as D or B, is ignored, and so is the symbol after it.
            if (temp.equals("T")) {
                //The next token will be a defined symbol (T stands for 'Text')
                extractingDefined = true;
            }
        }
    }

}
