@echo off
rem Sample shortcut script; the director deletes it from the target after the install.
