rem Stand-in for the Windows server launcher template servermem.bat: the server application it starts is not part of this project.
echo servermem.bat stand-in: %*
