/*
 * Checks the order in which Main.analysisLanguage picks a language: a named language wins, then
 * the resolvers' language, then the kind of app file. A file matching none of these gives null.
 */
package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.lorlerix.config.enums.ViaLanguage;

class AnalysisLanguageTest {

    @Test
    void iaLanguageComesFirstThenTheResolversThenTheAppFileKind() {
        assertEquals(ViaLanguage.PYTHON, Main.analysisLanguage("Python", "app.jar", ViaLanguage.DOTNET));
        assertEquals(ViaLanguage.DOTNET, Main.analysisLanguage("", "app.jar", ViaLanguage.DOTNET));
        // With no name and no resolver language, .war gives Java, .dll .NET, requirements.txt
        // Python and package.json JavaScript.
        assertEquals(ViaLanguage.JAVA, Main.analysisLanguage("", "dist/app.war", null));
        assertEquals(ViaLanguage.DOTNET, Main.analysisLanguage("", "bin/App.dll", null));
        assertEquals(ViaLanguage.PYTHON, Main.analysisLanguage("", "proj/requirements.txt", null));
        assertEquals(ViaLanguage.JAVA_SCRIPT, Main.analysisLanguage("", "web/package.json", null));
        assertNull(Main.analysisLanguage("", "notes.txt", null));
    }
}
