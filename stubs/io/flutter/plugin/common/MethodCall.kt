// Stand-in for the Flutter embedding, which no registry serves: only the members this app calls.
package io.flutter.plugin.common

class MethodCall(val method: String)
