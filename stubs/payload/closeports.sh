#!/bin/sh
# Stand-in for the application's closeports.sh, which is not part of this project.
echo "closeports.sh stand-in: $*"
