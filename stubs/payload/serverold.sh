#!/bin/sh
# Stand-in for the server launcher template serverold.sh: the server application it starts is not part of this project.
echo "serverold.sh stand-in: $*"
