/*
 * Enumerates three languages; getAll gives each caller its own array copy.
 */
package unnamed;

public enum Language {
   Python,
   DotNet,
   C;

   public static Language[] getAll() {
      return values().clone();
   }
}
