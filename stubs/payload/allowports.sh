#!/bin/sh
# Stand-in for the application's allowports.sh, which is not part of this project.
echo "allowports.sh stand-in: $*"
