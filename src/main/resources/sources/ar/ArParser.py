"""Turns one Python source file into its abstract representation (AR), printed as JSON.

usage: ArParser.py -f <file.py> [-i <imports.json>]

imports.json maps module names to their files or package folders; the file's own folder and the
folders above it are searched too. The JSON field names are those of the Java AR classes
(org.lorlerix.analysis.ar.nodes); node_type and literalType choose the class. Control flow is
flattened: the statements of every block run in order, in the function, class or file that holds
them. A syntax error ends the run with exit code 1 and "SyntaxError: ..." on stderr.
"""
import argparse
import ast
import json
import os
import sys

SCOPES = (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)


def position(node):
    return {"line": getattr(node, "lineno", 0), "column": getattr(node, "col_offset", 0)}


class ModuleResolver:
    def __init__(self, source, imports):
        self.source = os.path.abspath(source)
        self.imports = imports
        self.roots = []
        folder = os.path.dirname(self.source)
        while True:
            self.roots.append(folder)
            parent = os.path.dirname(folder)
            if parent == folder:
                break
            folder = parent

    @staticmethod
    def _module_file(base):
        if os.path.isfile(base + ".py"):
            return base + ".py"
        if os.path.isdir(base):
            init = os.path.join(base, "__init__.py")
            return init if os.path.isfile(init) else None
        return None

    def _from_imports(self, name):
        parts = name.split(".")
        for i in range(len(parts), 0, -1):
            path = self.imports.get(".".join(parts[:i]))
            if path is None:
                continue
            if path.endswith(".py"):
                return path if i == len(parts) else None
            return self._module_file(os.path.join(path, *parts[i:]))
        return None

    def resolve(self, name, level=0):
        """The file of a module (a package's __init__.py), or None."""
        if level:
            base = os.path.dirname(self.source)
            for _ in range(level - 1):
                base = os.path.dirname(base)
            return self._module_file(os.path.join(base, *name.split("."))) if name else \
                self._module_file(base)
        found = self._from_imports(name)
        if found:
            return found
        for root in self.roots:
            found = self._module_file(os.path.join(root, *name.split(".")))
            if found:
                return found
        return None

    def join(self, module, name, level):
        return (module + "." + name) if module else name


class Converter:
    def __init__(self, resolver):
        self.resolver = resolver

    # ---- nodes
    @staticmethod
    def ident(name, node):
        return {"node_type": "IDENTIFIER", "name": name, "position": position(node)}

    @staticmethod
    def member(obj, name, node):
        return {"node_type": "MEMBER_EXPRESSION", "object": obj, "member": name, "position": position(node)}

    @staticmethod
    def assign(lhs, rhs, node, kind="ASSIGNMENT"):
        return {"node_type": kind, "lhs": lhs, "rhs": rhs, "position": position(node)}

    @staticmethod
    def composite(node):
        return {"node_type": "COMPOSITE", "expressions": [], "position": position(node)}

    @staticmethod
    def literal(value, node):
        if value is None or value is Ellipsis:
            kind, value = "NONE", None
        elif isinstance(value, bool):
            kind = "BOOL"
        elif isinstance(value, int):
            kind = "INT"
        elif isinstance(value, float):
            kind = "FLOAT"
        elif isinstance(value, complex):
            kind, value = "FLOAT", value.real
        elif isinstance(value, bytes):
            kind, value = "BYTES", value.decode("latin-1")
        else:
            kind, value = "STR", str(value)
        result = {"node_type": "LITERAL", "literalType": kind, "position": position(node)}
        if value is not None:
            result["value"] = value
        return result

    @staticmethod
    def is_call(node):
        return node.get("node_type") == "METHOD_INVOCATION"

    def import_node(self, name, path, node, kind="IMPORT"):
        return {"node_type": kind, "name": name, "filepath": path, "position": position(node)}

    # ---- expressions
    def expr(self, e, pre):
        """The AR of an expression; calls it holds that the AR cannot carry go to pre."""
        if isinstance(e, ast.Name):
            return self.ident(e.id, e)
        if isinstance(e, ast.Attribute):
            return self.member(self.expr(e.value, pre), e.attr, e)
        if isinstance(e, ast.Call):
            args = []
            for a in e.args:
                if isinstance(a, ast.Starred):
                    args.append({"node_type": "UNPACK_ARG", "expression": self.expr(a.value, pre),
                                 "position": position(a)})
                else:
                    args.append(self.expr(a, pre))
            args.extend(self.expr(k.value, pre) for k in e.keywords)
            return {"node_type": "METHOD_INVOCATION", "target": self.expr(e.func, pre),
                    "arguments": args, "position": position(e)}
        if isinstance(e, ast.Constant):
            return self.literal(e.value, e)
        if isinstance(e, ast.Await):
            return self.expr(e.value, pre)
        if isinstance(e, ast.NamedExpr):
            value = self.expr(e.value, pre)
            pre.append(self.assign(self.ident(e.target.id, e.target), value, e))
            return self.ident(e.target.id, e.target)
        if isinstance(e, ast.Lambda):
            return self.composite(e)
        for child in ast.iter_child_nodes(e):
            if isinstance(child, ast.expr):
                converted = self.expr(child, pre)
                if self.is_call(converted):
                    pre.append(converted)
            elif isinstance(child, ast.comprehension):
                for part in [child.iter] + list(child.ifs):
                    converted = self.expr(part, pre)
                    if self.is_call(converted):
                        pre.append(converted)
        return self.composite(e)

    def target(self, t, rhs, node, out):
        """Assigns rhs to an assignment target; each name of a tuple target gets the whole value."""
        if isinstance(t, ast.Name):
            out.append(self.assign(self.ident(t.id, t), rhs, node))
        elif isinstance(t, ast.Attribute):
            out.append(self.assign(self.member(self.expr(t.value, out), t.attr, t), rhs, node))
        elif isinstance(t, (ast.Tuple, ast.List)):
            for elt in t.elts:
                self.target(elt, json.loads(json.dumps(rhs)), node, out)
        elif isinstance(t, ast.Starred):
            self.target(t.value, rhs, node, out)
        elif self.is_call(rhs):
            out.append(rhs)

    def value_statement(self, e, out):
        converted = self.expr(e, out)
        if self.is_call(converted):
            out.append(converted)

    # ---- statements
    def body(self, statements, out, decls):
        for s in statements:
            self.statement(s, out, decls)

    def statement(self, s, out, decls):
        if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
            for d in s.decorator_list:
                self.value_statement(d, out)
            decls.append(self.function(s))
        elif isinstance(s, ast.ClassDef):
            for d in s.decorator_list:
                self.value_statement(d, out)
            decls.append(self.klass(s, out))
        elif isinstance(s, ast.Return):
            value = self.expr(s.value, out) if s.value is not None else self.literal(None, s)
            out.append({"node_type": "RETURN", "expression": value, "position": position(s)})
        elif isinstance(s, ast.Assign):
            rhs = self.expr(s.value, out)
            for t in s.targets:
                self.target(t, rhs, s, out)
        elif isinstance(s, ast.AnnAssign):
            if s.value is not None:
                self.target(s.target, self.expr(s.value, out), s, out)
        elif isinstance(s, ast.AugAssign):
            self.value_statement(s.value, out)
        elif isinstance(s, ast.Expr):
            self.value_statement(s.value, out)
        elif isinstance(s, ast.Import):
            for alias in s.names:
                self.import_module(alias, s, out)
        elif isinstance(s, ast.ImportFrom):
            self.import_from(s, out)
        elif isinstance(s, (ast.For, ast.AsyncFor)):
            self.target(s.target, self.expr(s.iter, out), s, out)
            self.body(s.body, out, decls)
            self.body(s.orelse, out, decls)
        elif isinstance(s, (ast.While, ast.If)):
            self.value_statement(s.test, out)
            self.body(s.body, out, decls)
            self.body(s.orelse, out, decls)
        elif isinstance(s, (ast.With, ast.AsyncWith)):
            for item in s.items:
                context = self.expr(item.context_expr, out)
                if item.optional_vars is not None:
                    self.target(item.optional_vars, context, s, out)
                elif self.is_call(context):
                    out.append(context)
            self.body(s.body, out, decls)
        elif isinstance(s, ast.Try) or type(s).__name__ == "TryStar":
            self.body(s.body, out, decls)
            for handler in s.handlers:
                self.body(handler.body, out, decls)
            self.body(s.orelse, out, decls)
            self.body(s.finalbody, out, decls)
        elif type(s).__name__ == "Match":
            self.value_statement(s.subject, out)
            for case in s.cases:
                self.body(case.body, out, decls)
        elif isinstance(s, ast.Raise):
            if s.exc is not None:
                self.value_statement(s.exc, out)
        elif isinstance(s, ast.Assert):
            self.value_statement(s.test, out)

    def import_module(self, alias, s, out):
        parts = alias.name.split(".")
        if alias.asname:
            path = self.resolver.resolve(alias.name)
            if path:
                out.append(self.assign(self.ident(alias.asname, s), self.import_node(alias.name, path, s), s))
            return
        lhs = None
        for i in range(1, len(parts) + 1):
            name = ".".join(parts[:i])
            path = self.resolver.resolve(name)
            if not path:
                return
            lhs = self.ident(parts[0], s) if lhs is None else self.member(lhs, parts[i - 1], s)
            out.append(self.assign(lhs, self.import_node(name, path, s), s))
            lhs = json.loads(json.dumps(lhs))

    def import_from(self, s, out):
        module = s.module or ""
        base = self.resolver.resolve(module, s.level)
        for alias in s.names:
            if alias.name == "*":
                if base:
                    out.append(self.import_node(module, base, s, "IMPORT_ALL"))
                continue
            bound = alias.asname or alias.name
            submodule = self.resolver.resolve(self.resolver.join(module, alias.name, s.level), s.level) \
                if (module or s.level) else None
            if submodule and (not base or os.path.basename(base) == "__init__.py"):
                value = self.import_node(alias.name, submodule, s)
            elif base:
                value = self.member(self.import_node(module, base, s), alias.name, s)
            else:
                continue
            out.append(self.assign(self.ident(bound, s), value, s))

    # ---- types
    def function(self, f):
        cfg, decls = [], []
        a = f.args
        positional = list(getattr(a, "posonlyargs", [])) + list(a.args)
        for arg, default in zip(positional[len(positional) - len(a.defaults):], a.defaults):
            cfg.append(self.assign(self.ident(arg.arg, arg), self.expr(default, cfg), default, "DEFAULT_ASSIGNMENT"))
        for arg, default in zip(a.kwonlyargs, a.kw_defaults):
            if default is not None:
                cfg.append(self.assign(self.ident(arg.arg, arg), self.expr(default, cfg), default,
                                       "DEFAULT_ASSIGNMENT"))
        self.body(f.body, cfg, decls)
        static = any(isinstance(d, ast.Name) and d.id == "staticmethod" for d in f.decorator_list)
        result = {"node_type": "METHOD", "name": f.name,
                  "parameters": [p.arg for p in positional + list(a.kwonlyargs)],
                  "isStatic": static, "cfg": cfg, "declarations": decls, "position": position(f)}
        if a.vararg is not None:
            result["varargs"] = a.vararg.arg
        if a.kwarg is not None:
            result["kwargs"] = a.kwarg.arg
        return result

    def klass(self, c, out):
        cfg, decls = [], []
        supers = [self.expr(b, out) for b in c.bases]
        self.body(c.body, cfg, decls)
        return {"node_type": "CLASS", "name": c.name, "superClassExpressions": supers, "cfg": cfg,
                "declarations": decls, "position": position(c)}

    def file(self, tree, path):
        cfg, decls = [], []
        self.body(tree.body, cfg, decls)
        return {"node_type": "FILE", "name": os.path.basename(path), "filepath": path, "cfg": cfg,
                "declarations": decls, "position": {"line": 1, "column": 0}}


def main(argv):
    parser = argparse.ArgumentParser(description="Python file to AR JSON")
    parser.add_argument("-f", "--file", required=True)
    parser.add_argument("-i", "--imports")
    args = parser.parse_args(argv)
    path = os.path.abspath(args.file)
    imports = {}
    if args.imports and os.path.isfile(args.imports):
        with open(args.imports, encoding="utf-8") as f:
            imports = json.load(f)
    with open(path, "rb") as f:
        source = f.read()
    try:
        tree = ast.parse(source, filename=path)
    except SyntaxError as e:
        sys.stderr.write("SyntaxError: %s (%s, line %s)\n" % (e.msg, path, e.lineno))
        return 1
    converter = Converter(ModuleResolver(path, imports))
    json.dump(converter.file(tree, path), sys.stdout)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
