"""Writes the import graph of a Python project and of its libraries as .dot files.

usage: DotsExporter.py -d <project folder> -e <dots folder> -s <site_packages.json>

site_packages.json maps each library module to its installed folder or file. One graph is
written per source root (the project, each library module), in the form jdeps writes:

    digraph "proj" {
        "proj/app.py" -> "vulnlib/core.py (vulnlib)";
    }

A file is named by its path from the folder holding its root, and the graph (root) of an imported
file follows it in parentheses; a library's files also stand alone under their full paths. The module map used to resolve imports (project modules and
libraries) is written to <dots folder>/../data/imports.json for the AR tool. Files with syntax
errors are reported and left out.
"""
import argparse
import ast
import json
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__)))))
from sources.ar.ArParser import ModuleResolver  # noqa: E402

SKIPPED = {"venv", ".venv", "site-packages", "__pycache__", "node_modules"}


def python_files(root):
    if os.path.isfile(root):
        return [root] if root.endswith(".py") else []
    found = []
    for folder, dirs, files in os.walk(root):
        dirs[:] = sorted(d for d in dirs if d not in SKIPPED and not d.startswith("."))
        found.extend(os.path.join(folder, f) for f in sorted(files) if f.endswith(".py"))
    return found


def module_name(path, root):
    relative = os.path.relpath(path, root)[:-3].replace(os.sep, ".")
    return relative[:-len(".__init__")] if relative.endswith(".__init__") else relative


def imported_modules(tree):
    """(module, level) pairs of every import, with each from-import's names as submodules too."""
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                yield alias.name, 0
        elif isinstance(node, ast.ImportFrom):
            module = node.module or ""
            yield module, node.level
            for alias in node.names:
                if alias.name != "*":
                    yield (module + "." + alias.name) if module else alias.name, node.level


class Root:
    def __init__(self, name, path):
        self.name = name
        self.path = os.path.abspath(path)
        self.base = os.path.dirname(self.path)
        self.files = python_files(self.path)
        self.dot_name = name.replace(os.sep, "_")

    def label(self, file):
        return os.path.relpath(file, self.base)


def main(argv):
    parser = argparse.ArgumentParser(description="Python import graph as dot files")
    parser.add_argument("-d", "--directory", required=True)
    parser.add_argument("-e", "--export", required=True)
    parser.add_argument("-s", "--site-packages", required=True)
    args = parser.parse_args(argv)

    with open(args.site_packages, encoding="utf-8") as f:
        site_packages = json.load(f)
    project = Root(os.path.basename(os.path.abspath(args.directory)), args.directory)
    roots = [project] + [Root(name, path) for name, path in sorted(site_packages.items())
                         if os.path.exists(path)]

    imports = {}
    for file in project.files:
        imports.setdefault(module_name(file, project.path), file)
    for root in roots[1:]:
        imports[root.name] = root.path
    data = os.path.join(args.export, os.pardir, "data")
    os.makedirs(args.export, exist_ok=True)
    os.makedirs(data, exist_ok=True)
    with open(os.path.join(data, "imports.json"), "w", encoding="utf-8") as f:
        json.dump(imports, f, indent=2)

    owner = {}
    for root in roots:
        for file in root.files:
            owner.setdefault(os.path.abspath(file), root)

    for root in roots:
        # a library's files also stand as nodes under their full paths, the names its elements
        # are resolved to
        lines = ['    "%s";' % file for file in root.files] if root is not project else []
        for file in root.files:
            try:
                with open(file, "rb") as f:
                    tree = ast.parse(f.read(), filename=file)
            except (SyntaxError, ValueError) as e:
                print("skipped %s: SyntaxError: %s" % (file, getattr(e, "msg", e)))
                continue
            resolver = ModuleResolver(file, imports)
            targets = set()
            for module, level in imported_modules(tree):
                target = resolver.resolve(module, level) if (module or level) else None
                if target and os.path.abspath(target) in owner and os.path.abspath(target) != file:
                    targets.add(os.path.abspath(target))
            for target in sorted(targets):
                lines.append('    "%s" -> "%s (%s)";' % (root.label(file), owner[target].label(target),
                                                         owner[target].dot_name))
        with open(os.path.join(args.export, root.dot_name + ".dot"), "w", encoding="utf-8") as f:
            f.write('digraph "%s" {\n' % root.name)
            f.write("".join(line + "\n" for line in lines))
            f.write("}\n")
    print("wrote %d graphs to %s" % (len(roots), os.path.abspath(args.export)))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
