package unnamed;

/**
 * File name endings the .NET analyzer tells apart: assemblies, native libraries, and the empty
 * "_._" placeholder that NuGet packages put in a framework folder with nothing to reference.
 */
public enum FileExtension {
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    DYLIB_EXTENSION(".dylib"),
    UNDERSCORE_EXTENSION("_._");

    public final String value;

    FileExtension(String value) {
        this.value = value;
    }
}
