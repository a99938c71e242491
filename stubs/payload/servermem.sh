#!/bin/sh
# Stand-in for the server launcher template servermem.sh: the server application it starts is not part of this project.
echo "servermem.sh stand-in: $*"
