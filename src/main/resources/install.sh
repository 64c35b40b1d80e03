#!/bin/sh
# Prepares the virtualenv of the Python tools (sources/ar, sources/imprecise_analysis).
# usage: sh install.sh <python> <pip>
# The tools use the Python 3 standard library only, so nothing is installed; this checks that the
# interpreter is a Python 3.
PYTHON="${1:-python3}"
"$PYTHON" -c 'import sys; sys.exit(0 if sys.version_info >= (3, 6) else 1)' || {
    echo "The Python tools need Python 3.6 or later: $PYTHON" >&2
    exit 1
}
echo "Python tools ready: standard library only"
