/*
 * Holds a JavaScript snippet as a raw string: a self-invoking function that returns a success
 * result whose action asks to launch an external process, with one command per platform.
 */
package com.welvavex.unity.cityworks.scripts

object WachsExerciseScript {

    val script: String = """(function() {
  var output = {
    "result": "success",
    "action": {
      "name": "LAUNCH_EXTERNAL_PROCESS",
      "data": {
        "command": {
          "windows": "Controller.exe",
          "mac": "/Applications/TextEdit.app/",
          "ios": "command.app",
          "android": "com.org.package.Command"
        },
        "type": "WACHS_CONTROLLER",
        "args": {},
      }
    }
  };
  return output;
})()"""
}
