@echo off
rem Sample post-install script; the director deletes it from the target after the install.
