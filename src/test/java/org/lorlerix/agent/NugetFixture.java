package org.lorlerix.agent;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A folder of .NET projects and a home folder with a NuGet cache: sdk/App.csproj references two
 * cached packages, legacy/Legacy.csproj references log4net's dll and has a packages.config with
 * log4net and Dapper (whose .nupkg is in the solution's packages folder), bad/Bad.csproj is
 * malformed and sdk/bin/Copy.csproj lies in build output.
 */
public final class NugetFixture {
    public final Path home;
    public final Path projects;

    public NugetFixture(Path root) throws Exception {
        home = root.resolve("home");
        projects = root.resolve("proj");
        write(home.resolve(".nuget/packages/newtonsoft.json/13.0.1/newtonsoft.json.13.0.1.nupkg"), "newtonsoft");
        write(home.resolve(".nuget/packages/serilog/2.10.0/serilog.2.10.0.nupkg"), "serilog");
        write(projects.resolve("packages/log4net.2.0.12/lib/log4net.dll"), "log4net dll");
        write(projects.resolve("packages/Dapper.2.0.90/Dapper.2.0.90.nupkg"), "dapper");
        String app = "<Project Sdk=\"Microsoft.NET.Sdk\"><ItemGroup>"
                + "<PackageReference Include=\"Newtonsoft.Json\" Version=\"13.0.1\" />"
                + "<PackageReference Include=\"Serilog\"><Version>2.10.0</Version></PackageReference>"
                + "</ItemGroup></Project>";
        write(projects.resolve("sdk/App.csproj"), app);
        write(projects.resolve("sdk/bin/Copy.csproj"), app);
        write(projects.resolve("legacy/Legacy.csproj"), "<?xml version=\"1.0\"?>"
                + "<Project xmlns=\"http://schemas.microsoft.com/developer/msbuild/2003\"><ItemGroup>"
                + "<Reference Include=\"log4net, Version=2.0.12, Culture=neutral\">"
                + "<HintPath>..\\packages\\log4net.2.0.12\\lib\\log4net.dll</HintPath></Reference>"
                + "<Reference Include=\"System.Xml\" /></ItemGroup></Project>");
        write(projects.resolve("legacy/packages.config"), "<packages>"
                + "<package id=\"log4net\" version=\"2.0.12\" targetFramework=\"net48\" />"
                + "<package id=\"Dapper\" version=\"2.0.90\" targetFramework=\"net48\" /></packages>");
        write(projects.resolve("bad/Bad.csproj"), "<Project><ItemGroup><PackageReference Include=\"Broken\"");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
