#!/bin/sh
# Stand-in for the application's service.sh, which is not part of this project.
echo "service.sh stand-in: $*"
