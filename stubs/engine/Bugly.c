/* Stand-in for the crash reporter's native library (libBugly.so). The served crash-report
 * package ships it for Android devices only; TrumanApplication loads it by name, and nothing
 * in it is called, so an empty library is all the app needs on this host. */
