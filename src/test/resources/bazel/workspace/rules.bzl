# Offline stand-ins of the repository rules the workspace uses; only pinned_coursier_fetch fetches
# anything: its BUILD file (jvm_import targets) and the jar files that BUILD file names.
def _empty(ctx):
    ctx.file("BUILD", "")

maven_jar = repository_rule(implementation = _empty, attrs = {"artifact": attr.string(), "sha1": attr.string()})

go_repository = repository_rule(implementation = _empty, attrs = {"importpath": attr.string(), "version": attr.string()})

JVM_IMPORT = """def _impl(ctx):
    return []

jvm_import = rule(implementation = _impl, attrs = {"jars": attr.string_list(), "deps": attr.label_list()})
"""

def _coursier(ctx):
    build = ctx.read(ctx.attr.build_file)
    for part in build.split("\""):
        if part.endswith(".jar"):
            ctx.file(part, "jar " + part)
    ctx.file("jvm_import.bzl", JVM_IMPORT)
    ctx.file("BUILD", build)

pinned_coursier_fetch = repository_rule(implementation = _coursier, attrs = {"artifacts": attr.string_list(), "build_file": attr.label()})
