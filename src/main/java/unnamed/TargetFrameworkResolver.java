/*
 * Determines a .NET project's target framework by running a helper project with dotnet run and
 * matching its printed output against the TargetFramework monikers. The helper runs as
 * DotnetCoreResolver first and then as DotnetFrameworkResolver, and output with no match falls
 * back to NETCOREAPP3_0.
 */
package unnamed;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class TargetFrameworkResolver {
    public static final TargetFramework DEFAULT_FRAMEWORK = TargetFramework.NETCOREAPP3_0;

    public static TargetFramework resolveFramework(String resolverPath, String projectPath) {
        String path = resolverPath + "/DotnetCoreResolver";
        // Any exception from the first helper triggers the second; a failure in the second
        // propagates to the caller.
        try {
            DotnetRunner dotnetRunner = new DotnetRunner(path, projectPath);
            return parseFramework(dotnetRunner.run());
        } catch (Exception e) {
            //try .NET Framework resolver
            path = resolverPath + "/DotnetFrameworkResolver";
            DotnetRunner dotnetRunner = new DotnetRunner(path, projectPath);
            return parseFramework(dotnetRunner.run());
        }
    }

    private static TargetFramework parseFramework(String frameworkName) {
        TargetFramework fw = DEFAULT_FRAMEWORK;
        // Null or empty output keeps the default.
        if (!Strings.isNullOrEmpty(frameworkName)) {
            Set<TargetFramework> resolved =
                    Stream.of(TargetFramework.all()).filter(x -> x.frameworkName.equals(frameworkName))
                            .collect(Collectors.toSet());
            // Monikers are distinct, so at most one constant matches; for example, output "net472"
            // selects NET4_7_2. Output is compared exactly, so extra text means no match and the
            // default is used.
            if (!resolved.isEmpty()) fw = resolved.iterator().next();
        }
        return fw;
    }
}
