#!/bin/sh
# Stand-in for the host program RapidMiner Studio: the installation's batch runner.
#
# Usage: ai-studio-batch.sh //Repository/folder/process
# Runs that repository process in its own JVM with the stand-in's engine and prints how it went:
# the outputs on success (exit code 0), or a line with the exception and the failing operator
# (exit code 1).
#
# The installation folder is $RAPIDMINER_HOME, else the folder above this script. An optional
# file etc/studio.env in it (shell assignments) may set:
#   STUDIO_CLASSPATH      the stand-in's class path (its classes and the libraries they use);
#                         default: the folder holding the installation (the class folder it is
#                         built into) and the jars in lib/ of the installation
#   RAPIDMINER_USER_HOME  the user folder whose repositories are mounted; default: the stand-in's
#                         own default (~/.RapidMiner)
#   JAVA                  the java command; default: $JAVA_HOME/bin/java, else java on the PATH

STUDIO_HOME="${RAPIDMINER_HOME:-$(cd "$(dirname "$0")/.." && pwd)}"
if [ -f "$STUDIO_HOME/etc/studio.env" ]; then
    . "$STUDIO_HOME/etc/studio.env"
fi
CP="${STUDIO_CLASSPATH:-$STUDIO_HOME/..:$STUDIO_HOME/lib/*}"
if [ -z "$JAVA" ]; then
    if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
fi

exec "$JAVA" ${RAPIDMINER_USER_HOME:+"-Drapidminer.user-home=$RAPIDMINER_USER_HOME"} \
    "-Drapidminer.home=$STUDIO_HOME" -cp "$CP" com.rapidminer.BatchProcessRunner "$@"
