#!/bin/sh
# Stand-in for the application's startvoice.sh, which is not part of this project.
echo "startvoice.sh stand-in: $*"
