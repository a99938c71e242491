#!/bin/sh
# Stand-in for the vnc OEM's scripts/install.sh, which is not part of this project.
echo "scripts/install.sh stand-in: $1"
