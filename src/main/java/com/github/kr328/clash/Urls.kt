package com.github.kr328.clash

/** The panel API; set from the version/config file's baseUrl (CheckUpdateCallback) or BASEURLKET. */
var BASEURL = ""

/** The panel's web pages (register link); set with BASEURL. */
var BASEWebURL = ""

/** The version/config file that gives baseUrl; a run points it at its server with -Djcbb.versionUrl. */
var VERSIONURL: String = System.getProperty("jcbb.versionUrl", "http://127.0.0.1:8080/app/version.json")
